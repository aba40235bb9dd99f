/*
 * Sets up the menu music mod when the client starts: it loads the config from the mod's config
 * folder, scans the music folder in the background, and connects the playback controller to client
 * ticks, key mappings, HUD and screen rendering, and shutdown. Each end of client tick runs the
 * join greeting, the edge-detected keyboard shortcuts and the drained mouse-bound clicks, and then
 * the controller's own tick. A static instance lets other code reach the managers and call
 * selectPlaylist or onConfigChanged, which both save the config before acting. Shortcuts act only
 * with no screen open, on the title screen or on the pause screen.
 */
package dev.kevin.menumusic;

import com.mojang.blaze3d.platform.InputConstants;

import dev.kevin.menumusic.audio.PlaybackController;
import dev.kevin.menumusic.config.ConfigManager;
import dev.kevin.menumusic.playlist.PlaylistManager;
import dev.kevin.menumusic.ui.MenuMusicConfigScreen;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MenuMusicClient implements ClientModInitializer {
    public static final String MOD_ID = "menu_music";
    public static final Logger LOGGER = LoggerFactory.getLogger("Menu Music");

    /**
     * Set at the start of onInitializeClient, so get() returns null before that runs.
     */
    private static MenuMusicClient instance;

    private ConfigManager configManager;
    private PlaylistManager playlistManager;
    private PlaybackController playbackController;

    private KeyMapping playPauseKey;
    private KeyMapping nextTrackKey;
    private KeyMapping previousTrackKey;
    private KeyMapping openMenuKey;
    private KeyMapping nextPlaylistKey;

    // Keyboard state from the previous tick, so each shortcut fires once per key press.
    private boolean playPauseWasDown;
    private boolean nextTrackWasDown;
    private boolean previousTrackWasDown;
    private boolean openMenuWasDown;
    private boolean nextPlaylistWasDown;
    /**
     * True once the greeting was handled for the current connection; it is reset whenever there is
     * no connection, so the next server join greets again.
     */
    private boolean connectionJoinHandled;

    @Override
    public void onInitializeClient() {
        instance = this;

        Path root = FabricLoader.getInstance().getConfigDir().resolve(MOD_ID);
        configManager = new ConfigManager(root.resolve("config.json"));
        configManager.load();

        playlistManager = new PlaylistManager(root.resolve("music"), LOGGER);
        playbackController = new PlaybackController(configManager, playlistManager);
        // After the background reload finishes, restores the saved playlist and writes back the
        // name the manager actually holds, so the config matches the manager even when the saved
        // name is not accepted.
        playlistManager.reloadAsync().thenRun(() -> {
            playlistManager.setActivePlaylist(configManager.get().activePlaylist);
            configManager.get().activePlaylist = playlistManager.activePlaylist();
            configManager.save();
        });

        // All five mappings share this category; their defaults P, N, B, M and L match the
        // controls line of the join greeting.
        KeyMapping.Category category = KeyMapping.Category.register(
                Identifier.fromNamespaceAndPath(MOD_ID, "music_controls")
        );
        playPauseKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.menu_music.play_pause",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_P,
                category
        ));
        nextTrackKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.menu_music.next_track",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_N,
                category
        ));
        previousTrackKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.menu_music.previous_track",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_B,
                category
        ));
        openMenuKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.menu_music.open_menu",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_M,
                category
        ));
        nextPlaylistKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.menu_music.next_playlist",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_L,
                category
        ));

        ClientTickEvents.END_CLIENT_TICK.register(this::onEndTick);
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(MOD_ID, "now_playing"), this::renderHud);
        // Adds a draw hook to every screen once it is initialised, so the overlay also shows over
        // the title and other screens; renderHud skips drawing while a screen is open, so the box
        // is not drawn twice.
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) ->
                ScreenEvents.afterExtract(screen).register((currentScreen, graphics, mouseX, mouseY, tickDelta) ->
                        renderOverlay(graphics)
                )
        );
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> playbackController.close());

        LOGGER.info("Menu Music initialized. Put OGG files in {}", playlistManager.musicDirectory());
    }

    private void onEndTick(Minecraft client) {
        handleJoinMessage(client);

        // Read straight from the window, so these flags stay false for mouse-bound mappings, which
        // are handled by handleMouseBinding below.
        boolean playPauseDown = isKeyboardDown(client, playPauseKey);
        boolean nextDown = isKeyboardDown(client, nextTrackKey);
        boolean previousDown = isKeyboardDown(client, previousTrackKey);
        boolean openMenuDown = isKeyboardDown(client, openMenuKey);
        boolean nextPlaylistDown = isKeyboardDown(client, nextPlaylistKey);
        boolean shortcutsAllowed = shortcutsAllowed(client);

        // Fires only on the tick where the key goes from up to down, so holding P across many
        // ticks toggles once.
        if (shortcutsAllowed && playPauseDown && !playPauseWasDown) {
            playbackController.togglePause(client);
        }
        if (shortcutsAllowed && nextDown && !nextTrackWasDown) {
            playbackController.next(client);
        }
        if (shortcutsAllowed && previousDown && !previousTrackWasDown) {
            playbackController.previous(client);
        }
        if (shortcutsAllowed && openMenuDown && !openMenuWasDown) {
            openSettings(client);
        }
        if (shortcutsAllowed && nextPlaylistDown && !nextPlaylistWasDown) {
            nextPlaylist(client);
        }

        // Stored even when shortcuts are not allowed, so a key still held when a screen closes
        // does not fire on the first allowed tick.
        playPauseWasDown = playPauseDown;
        nextTrackWasDown = nextDown;
        previousTrackWasDown = previousDown;
        openMenuWasDown = openMenuDown;
        nextPlaylistWasDown = nextPlaylistDown;

        // Runs every tick so queued clicks never pile up; for keyboard-bound mappings the clicks
        // are only thrown away.
        handleMouseBinding(playPauseKey, shortcutsAllowed, () -> playbackController.togglePause(client));
        handleMouseBinding(nextTrackKey, shortcutsAllowed, () -> playbackController.next(client));
        handleMouseBinding(previousTrackKey, shortcutsAllowed, () -> playbackController.previous(client));
        handleMouseBinding(openMenuKey, shortcutsAllowed, () -> openSettings(client));
        handleMouseBinding(nextPlaylistKey, shortcutsAllowed, () -> nextPlaylist(client));
        playbackController.tick(client);
    }

    /**
     * Shortcuts work in game without a screen, on the title screen and on the pause screen.
     */
    private boolean shortcutsAllowed(Minecraft client) {
        return client.gui.screen() == null
                || client.gui.screen() instanceof TitleScreen
                || client.gui.screen() instanceof PauseScreen;
    }

    /**
     * Shows the greeting once per multiplayer connection, and only after a level is loaded.
     */
    private void handleJoinMessage(Minecraft client) {
        if (client.getConnection() == null) {
            connectionJoinHandled = false;
            return;
        }
        // Waits for a level so the greeting arrives once the world is there; the flag stops it
        // from repeating every tick.
        if (connectionJoinHandled || client.level == null) return;
        connectionJoinHandled = true;
        // No greeting in singleplayer worlds.
        if (client.hasSingleplayerServer()) return;

        // Falls back to "unknown" when the mod container cannot be found.
        String version = FabricLoader.getInstance()
                .getModContainer(MOD_ID)
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
        client.gui.hud.getChat().addClientSystemMessage(Component.literal("[Menu Music " + version + "] ")
                .withStyle(ChatFormatting.AQUA)
                .append(Component.literal("Thank you for using Menu Music!").withStyle(ChatFormatting.WHITE)));
        client.gui.hud.getChat().addClientSystemMessage(
                Component.literal("Patch notes: stable folder playlists, delayed start retries, per-song volume, crossfade, restart memory, search, and favorites.")
                        .withStyle(ChatFormatting.GRAY)
        );
        client.gui.hud.getChat().addClientSystemMessage(
                Component.literal("Controls: M settings | P play/pause | N next | B previous | L playlist")
                        .withStyle(ChatFormatting.YELLOW)
        );
        client.gui.hud.getChat().addClientSystemMessage(
                Component.literal("This message is client-only; other players cannot see it.")
                        .withStyle(ChatFormatting.DARK_GRAY)
        );
    }

    /**
     * Drains queued clicks of a mapping; the action runs only for mouse-bound mappings while
     * shortcuts are allowed.
     */
    private void handleMouseBinding(KeyMapping mapping, boolean shortcutsAllowed, Runnable action) {
        // Keyboard-bound mappings act only through the edge detection in onEndTick; their clicks
        // are drained here without running the action.
        boolean mouseBinding = KeyMappingHelper.getBoundKeyOf(mapping).getType() == InputConstants.Type.MOUSE;
        while (mapping.consumeClick()) {
            if (mouseBinding && shortcutsAllowed) action.run();
        }
    }

    private void openSettings(Minecraft client) {
        if (!shortcutsAllowed(client)) return;
        // The current screen, which is null in game or the title or pause screen, becomes the
        // parent of the settings screen.
        client.gui.setScreen(new MenuMusicConfigScreen(client.gui.screen()));
    }

    /**
     * Cycles through the names in list order and wraps from the last to the first; with fewer than
     * two playlists there is nothing to switch to.
     */
    private void nextPlaylist(Minecraft client) {
        List<String> playlistNames = playlistManager.playlistNames();
        if (playlistNames.size() < 2) return;
        int currentIndex = playlistNames.indexOf(playlistManager.activePlaylist());
        // For names [a, b, c] with c active, index 2 gives (2 + 1) % 3 = 0, so a; an active name
        // missing from the list gives -1, clamped to 0, so b is picked.
        String nextName = playlistNames.get((Math.max(0, currentIndex) + 1) % playlistNames.size());
        selectPlaylist(nextName);
    }

    private void renderHud(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        // Screens draw the box through the hook added in onInitializeClient, so the HUD draws it
        // only with no screen open.
        if (Minecraft.getInstance().gui.screen() != null) return;
        renderOverlay(graphics);
    }

    /**
     * Draws a 32-pixel-high box in the bottom right corner, 6 pixels from the right and bottom
     * edges, holding the controller's title and the current song.
     */
    private void renderOverlay(GuiGraphicsExtractor graphics) {
        if (!playbackController.shouldShowOverlay()) return;
        Font font = Minecraft.getInstance().font;

        String title = playbackController.overlayTitle();
        String song = font.plainSubstrByWidth(playbackController.currentSongName(), 190);
        // The wider of the two texts plus 16 padding, kept within 110 to 210; title 80 and song
        // 150 give 166, while title 40 and song 60 give 76, raised to 110.
        int width = Math.max(110, Math.min(210, Math.max(font.width(title), font.width(song)) + 16));
        int x = graphics.guiWidth() - width - 6;
        int y = graphics.guiHeight() - 38;

        graphics.fill(x, y, x + width, y + 32, 0xB0000000);
        graphics.text(font, title, x + 8, y + 5, 0xFF55FFFF, false);
        graphics.text(font, song, x + 8, y + 18, 0xFFFFFFFF, false);
    }

    /**
     * Returns false for mouse-bound mappings, whose presses arrive as clicks instead.
     */
    private boolean isKeyboardDown(Minecraft client, KeyMapping mapping) {
        InputConstants.Key key = KeyMappingHelper.getBoundKeyOf(mapping);
        return key.getType() == InputConstants.Type.KEYSYM
                && InputConstants.isKeyDown(client.getWindow(), key.getValue());
    }

    public static MenuMusicClient get() {
        return instance;
    }

    public ConfigManager configManager() {
        return configManager;
    }

    public PlaylistManager playlistManager() {
        return playlistManager;
    }

    public PlaybackController playback() {
        return playbackController;
    }

    /**
     * Does nothing when the manager rejects the name; otherwise saves the choice and starts the
     * playlist's first song, if it has one.
     */
    public void selectPlaylist(String playlistName) {
        if (!playlistManager.setActivePlaylist(playlistName)) return;
        configManager.get().activePlaylist = playlistManager.activePlaylist();
        configManager.save();
        playlistManager.songs().stream().findFirst().ifPresent(song -> playbackController.play(Minecraft.getInstance(), song));
    }

    public void onConfigChanged() {
        configManager.save();
        Minecraft client = Minecraft.getInstance();
        // Saves the config first; the null check skips only the live update when no client
        // instance exists.
        if (client != null) playbackController.applyLiveSettings(client);
    }
}
