/*
 * Drives the booted client through key presses and ticks to check shortcut handling, the
 * now-playing overlay's timing, the chat greeting on server joins, and folder playlist cycling
 * with its saved choice. Each test boots its own TestClient in a temporary directory and reads
 * results from the log, the rendered texts, the chat and the config file.
 */
package dev.kevin.menumusic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import dev.kevin.menumusic.ui.MenuMusicConfigScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShortcutsAndOverlayTest {
    @TempDir
    Path dir;

    @Test
    void shortcutsActOncePerPressOnlyWhereAllowedAndMouseBindingsThroughClicks() {
        try (TestClient test = TestClient.boot(dir, "a.ogg", "long.ogg")) {
            test.tickUntil(() -> test.log().contains("Now playing a.ogg"), 100);
            // N is held down for five ticks rather than pressed once; Next acts on the press, so
            // long.ogg is logged once, not five times.
            test.client.getWindow().keysDown().add(InputConstants.KEY_N);
            test.tick(5);
            test.client.getWindow().keysDown().clear();
            assertEquals(1, test.logCount("Now playing long.ogg"));

            // M opens the config screen, and while that screen is open N does nothing, so a.ogg
            // has still started only once.
            test.press(InputConstants.KEY_M);
            assertInstanceOf(MenuMusicConfigScreen.class, test.client.gui.screen());
            test.press(InputConstants.KEY_N);
            assertEquals(1, test.logCount("Now playing a.ogg"));

            // A pause screen lets the shortcut through: with long.ogg playing, Next wraps round to
            // a.ogg for its second start.
            test.client.gui.setScreen(new PauseScreen());
            test.press(InputConstants.KEY_N);
            assertEquals(2, test.logCount("Now playing a.ogg"));

            // Index 1 of KeyMapping.ALL is the Next binding, by the order checked in the start-up
            // test; once it is bound to mouse button 3 the N key no longer acts, and a click on
            // that button fires on the next tick.
            KeyMapping next = KeyMapping.ALL.get(1);
            InputConstants.Key mouse = InputConstants.Type.MOUSE.getOrCreate(3);
            next.setKey(mouse);
            test.press(InputConstants.KEY_N);
            assertEquals(1, test.logCount("Now playing long.ogg"));
            KeyMapping.click(mouse);
            test.tick(1);
            assertEquals(2, test.logCount("Now playing long.ogg"));
        }
    }

    @Test
    void theOverlayShowsTheSongForFiveSecondsOnceWithOrWithoutAScreen() {
        try (TestClient test = TestClient.boot(dir, "long.ogg")) {
            test.tickUntil(() -> test.log().contains("Now playing long.ogg"), 100);
            // Right after a start the overlay draws "Now Playing" and the song name without its
            // extension; 100 ticks later it is gone, and P brings it back as "Paused".
            assertEquals(List.of("Now Playing", "long"), test.texts());
            test.tick(100);
            assertEquals(List.of(), test.texts());
            test.press(InputConstants.KEY_P);
            assertEquals(List.of("Paused", "long"), test.texts());

            // With playInGame set, a level loaded and no screen, P resumes in game and the overlay
            // shows again: the press takes 2 ticks, 97 more keep it, and the 100th tick clears it.
            test.mod().configManager().get().playInGame = true;
            test.client.level = new ClientLevel();
            test.client.gui.setScreen(null);
            test.press(InputConstants.KEY_P);
            assertEquals(List.of("Now Playing", "long"), test.texts());
            test.tick(97);
            assertEquals(List.of("Now Playing", "long"), test.texts());
            test.tick(1);
            assertEquals(List.of(), test.texts());
        }
    }

    @Test
    void aServerJoinGreetsOncePerConnectionAndASingleplayerWorldNever() {
        try (TestClient test = TestClient.boot(dir)) {
            ChatComponent chat = test.client.gui.hud.getChat();
            test.client.setConnection(new ClientPacketListener(), false);
            test.tick(2);
            // A connection alone greets nothing; the greeting waits until a level is present as
            // well, then adds four chat lines.
            assertTrue(chat.messages().isEmpty());
            test.client.level = new ClientLevel();
            test.tick(2);
            assertEquals(4, chat.messages().size());
            assertEquals("[Menu Music 1.0.0] Thank you for using Menu Music!", chat.messages().get(0).getString());
            // Clearing the connection for a tick ends it, so the next one counts as new; the level
            // set above stays in place throughout.
            test.client.setConnection(null, false);
            test.tick(1);
            // A connection opened with the second argument true adds no lines.
            test.client.setConnection(new ClientPacketListener(), true);
            test.tick(2);
            assertEquals(4, chat.messages().size());
            test.client.setConnection(null, false);
            test.tick(1);
            // A fresh connection opened with false greets again with the same four lines, making
            // eight.
            test.client.setConnection(new ClientPacketListener(), false);
            test.tick(1);
            assertEquals(8, chat.messages().size());
        }
    }

    @Test
    void everyFolderIsAPlaylistThatLCyclesAndTheChoiceIsSaved() throws Exception {
        Path config = dir.resolve("config/menu_music/config.json");
        try (TestClient test = TestClient.boot(dir, "a.ogg", "rock/b.ogg=b.ogg", "rock/live/long.ogg=long.ogg")) {
            // Playlists are All Songs followed by each folder named by its path relative to the
            // music folder, nested folders included.
            assertEquals(List.of("All Songs", "rock", "rock/live"), test.mod().playlistManager().playlistNames());
            test.tickUntil(() -> test.log().contains("Now playing a.ogg"), 100);
            // L steps All Songs, rock, rock/live, then wraps; switching to rock starts b.ogg at
            // once.
            test.press(InputConstants.KEY_L);
            assertEquals("rock", test.mod().playlistManager().activePlaylist());
            assertTrue(test.log().contains("Now playing b.ogg"));
            test.press(InputConstants.KEY_L);
            // The rock/live playlist holds only long.ogg, compared as a path relative to the music
            // folder.
            assertEquals(List.of(Path.of("rock/live/long.ogg")), test.mod().playlistManager().songs().stream()
                    .map(TestClient.music(dir)::relativize).toList());
            // Two more presses wrap past All Songs back to rock, and the choice is already in the
            // file while the client is still running.
            test.press(InputConstants.KEY_L);
            test.press(InputConstants.KEY_L);
            assertTrue(Files.readString(config).contains("\"activePlaylist\": \"rock\""));
        }
        // A saved playlist with no matching folder, jazz, falls back to All Songs, and that
        // fallback ends up saved.
        TestClient.write(config, "{\"activePlaylist\": \"jazz\"}");
        try (TestClient test = TestClient.boot(dir)) {
            test.tickUntil(() -> "All Songs".equals(test.mod().configManager().get().activePlaylist), 100);
        }
        assertTrue(Files.readString(config).contains("\"activePlaylist\": \"All Songs\""));
    }
}
