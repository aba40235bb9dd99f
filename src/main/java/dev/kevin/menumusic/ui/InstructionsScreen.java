/*
 * Shows two pages of translated instruction lines, one about adding songs and one about making
 * playlists, with buttons to switch pages, open the music folder and go back. The only state is
 * the page index. init reads it to pick which lines to show and which navigation button to enable.
 * changePage sets it and rebuilds the widgets so init lays the screen out again.
 */
package dev.kevin.menumusic.ui;

import dev.kevin.menumusic.MenuMusicClient;

import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Paged, top-to-bottom instructions. */
public final class InstructionsScreen extends Screen {
    private final Screen parent;
    /**
     * Current page, 0 or 1; only changePage writes it, and only with those two literal values.
     */
    private int page;

    public InstructionsScreen(Screen parent) {
        super(Component.translatable("menu_music.instructions.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int center = this.width / 2;
        // Page 0 shows the song instructions and any other value shows the playlist instructions.
        List<Component> lines = page == 0 ? addingSongs() : makingPlaylists();
        // The page counter is built from page + 1 over a fixed total of 2, so page 0 reads "(1 /
        // 2)"; the total must match the number of line lists chosen above.
        this.addRenderableWidget(new StringWidget(center - 205, 4, 410, 20, this.title.copy().append(" (" + (page + 1) + " / 2)"), this.font));

        // Lines stack 18 px apart starting at y 32, so the eight lines of either page span y 32 to
        // 176.
        int y = 32;
        for (Component line : lines) {
            this.addRenderableWidget(new StringWidget(center - 205, y, 410, 18, line, this.font));
            y += 18;
        }

        int navigationY = this.height - 54;
        // Previous always jumps to page 0 and Next always to page 1 instead of stepping, which is
        // enough for two pages; the active flags below disable whichever button would leave the
        // page unchanged.
        Button previous = this.addRenderableWidget(Button.builder(Component.translatable("menu_music.instructions.previous"), button -> changePage(0))
                .bounds(center - 200, navigationY, 120, 20).build());
        previous.active = page > 0;
        Button next = this.addRenderableWidget(Button.builder(Component.translatable("menu_music.instructions.next"), button -> changePage(1))
                .bounds(center + 80, navigationY, 120, 20).build());
        next.active = page < 1;

        // Opens the playlist manager's music directory with the platform's file opener, the same
        // action the settings and song browser screens offer.
        this.addRenderableWidget(Button.builder(Component.translatable("menu_music.button.open_folder"),
                button -> net.minecraft.util.Util.getPlatform().openPath(MenuMusicClient.get().playlistManager().musicDirectory()))
                .bounds(center - 200, this.height - 30, 190, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> onClose())
                .bounds(center + 10, this.height - 30, 190, 20).build());
    }

    /**
     * rebuildWidgets clears every widget and runs init again, so the new page's lines and button
     * states replace the old ones.
     */
    private void changePage(int newPage) {
        page = newPage;
        rebuildWidgets();
    }

    private List<Component> addingSongs() {
        return List.of(
                Component.translatable("menu_music.instructions.add.heading"),
                Component.translatable("menu_music.instructions.add.1"),
                Component.translatable("menu_music.instructions.add.2"),
                Component.translatable("menu_music.instructions.add.3"),
                Component.translatable("menu_music.instructions.add.4"),
                Component.translatable("menu_music.instructions.add.5"),
                Component.translatable("menu_music.instructions.add.6"),
                Component.translatable("menu_music.instructions.add.warning")
        );
    }

    private List<Component> makingPlaylists() {
        return List.of(
                Component.translatable("menu_music.instructions.playlists.heading"),
                Component.translatable("menu_music.instructions.playlists.1"),
                Component.translatable("menu_music.instructions.playlists.2"),
                Component.translatable("menu_music.instructions.playlists.3"),
                Component.translatable("menu_music.instructions.playlists.4"),
                Component.translatable("menu_music.instructions.playlists.5"),
                Component.translatable("menu_music.instructions.playlists.6"),
                Component.translatable("menu_music.instructions.playlists.7")
        );
    }

    /**
     * Returns to the screen that opened this one instead of closing all menus.
     */
    @Override
    public void onClose() { this.minecraft.gui.setScreen(parent); }
}
