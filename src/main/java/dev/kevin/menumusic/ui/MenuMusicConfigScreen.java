/*
 * Builds a settings screen whose toggles and sliders write straight into the live MenuMusicConfig
 * object and notify the mod after each change. It also holds playback controls, a reload button,
 * and links to the song browser and instructions. A status line shows song count, current song and
 * muffle state, and is refreshed after every change and on every tick. The config is written to
 * disk only in onClose, when leaving through Done or Escape.
 */
package dev.kevin.menumusic.ui;

import dev.kevin.menumusic.MenuMusicClient;
import dev.kevin.menumusic.audio.PlaybackController;
import dev.kevin.menumusic.config.MenuMusicConfig;

import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Compact two-column settings UI. */
public final class MenuMusicConfigScreen extends Screen {
    private final Screen parent;
    /**
     * Stays null until init creates it, which is why updateStatus checks for null before writing.
     */
    private StringWidget status;

    public MenuMusicConfigScreen(Screen parent) {
        super(Component.translatable("menu_music.screen.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        MenuMusicClient mod = MenuMusicClient.get();
        MenuMusicConfig config = mod.configManager().get();
        int center = this.width / 2;
        int left = center - 205;
        int right = center + 5;
        // Rows are 24 px apart, and each row pairs a left and a right widget 200 px wide at
        // center-205 and center+5, leaving a 10 px gap.
        int y = 24;

        this.addRenderableWidget(new StringWidget(center - 100, 2, 200, 20, this.title, this.font));

        // Each setter lambda captures the config object fetched above and mutates it in place, so
        // nothing is copied back when the screen closes.
        addToggle(left, y, "menu_music.option.enabled", config.enabled, v -> config.enabled = v);
        addToggle(right, y, "menu_music.option.menus", config.playInMenus, v -> config.playInMenus = v);
        y += 24;
        addToggle(left, y, "menu_music.option.in_game", config.playInGame, v -> config.playInGame = v);
        addToggle(right, y, "menu_music.option.shuffle", config.shuffle, v -> config.shuffle = v);
        y += 24;
        addToggle(left, y, "menu_music.option.repeat", config.repeatPlaylist, v -> config.repeatPlaylist = v);
        addRenderableWidget(new PercentSlider(right, y, 200, "menu_music.option.volume", config.volumePercent, v -> config.volumePercent = v));
        y += 24;
        addRenderableWidget(new PercentSlider(left, y, 200, "menu_music.option.muffle", config.mufflePercent, v -> config.mufflePercent = v));
        addRenderableWidget(new FadeSlider(right, y, 200, "menu_music.option.fade", config.fadeSeconds, v -> config.fadeSeconds = v));
        y += 24;
        addRenderableWidget(new FadeSlider(left, y, 200, "menu_music.option.crossfade", config.crossfadeSeconds, v -> config.crossfadeSeconds = v));
        addToggle(right, y, "menu_music.option.vanilla_when_paused", config.vanillaMusicWhilePaused, v -> config.vanillaMusicWhilePaused = v);
        // The larger 26 px step separates the playback row from the option grid.
        y += 26;

        PlaybackController playback = mod.playback();
        this.addRenderableWidget(Button.builder(Component.literal("⏮ Previous"), button -> playback.previous(this.minecraft))
                .bounds(center - 205, y, 130, 20).build());
        // The label is chosen once, when init runs, from the paused state at that moment; clicking
        // toggles playback but does not relabel this button.
        this.addRenderableWidget(Button.builder(Component.literal(playback.isUserPaused() ? "▶ Play" : "⏯ Play / Pause"), button -> playback.togglePause(this.minecraft))
                .bounds(center - 65, y, 130, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("Next ⏭"), button -> playback.next(this.minecraft))
                .bounds(center + 75, y, 130, 20).build());
        y += 26;

        // Reload disables itself until the asynchronous reload finishes. The completion is passed
        // to minecraft.execute so the widget changes run on the client thread. The returned song
        // list is ignored, and updateStatus reads the count from the playlist manager again.
        this.addRenderableWidget(Button.builder(Component.translatable("menu_music.button.reload"), button -> {
            button.active = false;
            mod.playlistManager().reloadAsync().thenAccept(songs -> this.minecraft.execute(() -> {
                button.active = true;
                updateStatus();
            }));
        }).bounds(center - 205, y, 95, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("menu_music.button.songs"), button -> this.minecraft.gui.setScreen(new SongBrowserScreen(this)))
                .bounds(center - 102, y, 95, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("menu_music.button.open_folder"), button -> net.minecraft.util.Util.getPlatform().openPath(mod.playlistManager().musicDirectory()))
                .bounds(center + 1, y, 95, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("menu_music.button.instructions"), button -> this.minecraft.gui.setScreen(new InstructionsScreen(this)))
                .bounds(center + 104, y, 95, 20).build());
        y += 26;

        // The status text takes 280 px at the left of the last row, with Done to its right at
        // center+85.
        this.status = this.addRenderableWidget(new StringWidget(center - 205, y, 280, 20, Component.empty(), this.font));
        updateStatus();
        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(center + 85, y, 120, 20).build());
    }

    /**
     * Creates a 200 px on/off cycle button starting at initial; each click passes the new value to
     * the setter and then runs changed.
     */
    private void addToggle(int x, int y, String key, boolean initial, Consumer<Boolean> setter) {
        this.addRenderableWidget(CycleButton.onOffBuilder(initial)
                .create(x, y, 200, 20, Component.translatable(key), (button, value) -> { setter.accept(value); changed(); }));
    }

    /**
     * Notifies the mod first, so the status line reflects the new config.
     */
    private void changed() { MenuMusicClient.get().onConfigChanged(); updateStatus(); }

    /**
     * The status has the form "12 song(s) • name • muffle", built from the playlist size and the
     * playback controller's current song name and muffle status.
     */
    private void updateStatus() {
        if (status == null) return;
        MenuMusicClient mod = MenuMusicClient.get();
        status.setMessage(Component.literal(mod.playlistManager().songs().size() + " song(s) • " + mod.playback().currentSongName() + " • " + mod.playback().muffleStatus()));
    }

    /**
     * Refreshing every tick keeps the status current when playback moves to another song without
     * any screen event.
     */
    @Override
    public void tick() { super.tick(); updateStatus(); }

    /**
     * Slider for a whole percentage from 0 to 100 mapped onto a slider value from 0 to 1. For
     * example, 75 starts the slider at 0.75, and a slider value of 0.754 is stored as round(75.4)
     * = 75.
     */
    private final class PercentSlider extends AbstractSliderButton {
        private final String key;
        private final IntConsumer setter;
        private PercentSlider(int x, int y, int width, String key, int initial, IntConsumer setter) {
            super(x, y, width, 20, Component.empty(), initial / 100.0);
            this.key = key;
            this.setter = setter;
            updateMessage();
        }
        @Override protected void updateMessage() { this.setMessage(Component.translatable(key).append(": " + Math.round(this.value * 100.0) + "%")); }
        @Override protected void applyValue() { setter.accept((int) Math.round(this.value * 100.0)); changed(); }
    }

    /**
     * Slider for a duration from 0 to 10 seconds, stored to one decimal place. A start of 2.5 s
     * sets the value to 0.25. On apply, a value of 0.2537 becomes round(25.37) / 10 = 2.5 s. The
     * label uses Locale.ROOT so the decimal separator is always a point.
     */
    private final class FadeSlider extends AbstractSliderButton {
        private final String key;
        private final DoubleConsumer setter;
        private FadeSlider(int x, int y, int width, String key, double initial, DoubleConsumer setter) {
            super(x, y, width, 20, Component.empty(), initial / 10.0);
            this.key = key;
            this.setter = setter;
            updateMessage();
        }
        @Override protected void updateMessage() { this.setMessage(Component.translatable(key).append(": " + String.format(java.util.Locale.ROOT, "%.1f s", this.value * 10.0))); }
        @Override protected void applyValue() { setter.accept(Math.round(this.value * 100.0) / 10.0); changed(); }
    }

    /**
     * Saves the config before returning to the parent, so every change made on this screen is
     * written together here.
     */
    @Override public void onClose() { MenuMusicClient.get().configManager().save(); this.minecraft.gui.setScreen(parent); }
}
