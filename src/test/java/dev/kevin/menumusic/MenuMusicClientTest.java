/*
 * Boots a client in a temporary game directory holding two real songs, a fake .ogg, a text file
 * and a saved active playlist, then checks start-up end to end: the scan count and warning, the
 * key bindings in order, the tick and HUD hooks, and the session written on shutdown.
 */
package dev.kevin.menumusic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.KeyMapping;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MenuMusicClientTest {
    @TempDir
    Path dir;

    @Test
    void startUpScansSongsAppliesSavedPlaylistAndHooksTheClient() throws Exception {
        Path music = TestClient.music(dir);
        // fake.ogg has the right extension but no Ogg content, so the scan logs it as broken;
        // notes.txt is not counted although its text begins with OggS.
        TestClient.write(music.resolve("fake.ogg"), "renamed text");
        TestClient.write(music.resolve("notes.txt"), "OggS, but not a song");
        TestClient.write(dir.resolve("config/menu_music/config.json"), "{\"activePlaylist\": \"rock\"}");
        // "rock/b.ogg=b.ogg" puts the b.ogg resource under rock, so the songs form one folder
        // playlist, rock, which matches the saved activePlaylist.
        try (TestClient test = TestClient.boot(dir, "a.ogg", "rock/b.ogg=b.ogg")) {
            assertTrue(test.log().contains("Loaded 2 Menu Music song(s) across 1 folder playlist(s)"));
            assertTrue(test.log().contains("Ignoring broken or non-OGG file: " + music.resolve("fake.ogg")));
            // Bindings are compared by their bound key in registration order: P, N, B, M, L.
            assertEquals(List.of(InputConstants.KEY_P, InputConstants.KEY_N, InputConstants.KEY_B, InputConstants.KEY_M,
                    InputConstants.KEY_L), KeyMapping.ALL.stream().map(mapping -> mapping.boundKey().getValue()).toList());
            // The tick hook starts the saved playlist's song, and the HUD hook draws it.
            test.tickUntil(() -> test.log().contains("Now playing b.ogg"), 100);
            assertTrue(test.client.render().texts().contains("Now Playing"));
        }
        // The shutdown hook saves the session.
        assertTrue(Files.readString(dir.resolve("config/menu_music/config.json")).contains("\"resumeSong\": \"rock/b.ogg\""));
    }
}
