/*
 * Checks config loading and saving: a malformed file at start-up is kept as a backup beside saved
 * defaults, a missing file is created with defaults, JSON null is backed up too, and out-of-range
 * or non-finite values are clamped or replaced on load and on save.
 */
package dev.kevin.menumusic.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.kevin.menumusic.TestClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigManagerTest {
    @TempDir
    Path dir;

    @Test
    void startUpBacksUpAMalformedConfigAndSavesDefaults() throws Exception {
        Path file = dir.resolve("config/menu_music/config.json");
        // The JSON stops mid-value, so it cannot be parsed.
        TestClient.write(file, "{\"volumePercent\": ");
        try (TestClient test = TestClient.boot(dir)) {
            assertEquals(70, test.mod().configManager().get().volumePercent);
            try (var files = Files.list(file.getParent())) {
                List<String> names = files.map(path -> path.getFileName().toString()).sorted().toList();
                // The folder then holds the backup, the rewritten config.json and the music
                // folder; sorted by name the backup comes first, since "broken" sorts before
                // "json".
                assertEquals(3, names.size(), names.toString());
                assertTrue(names.get(0).matches("config\\.broken-\\d+\\.json"));
                assertEquals("{\"volumePercent\": ", Files.readString(file.resolveSibling(names.get(0))));
                assertEquals(List.of("config.json", "music"), names.subList(1, 3));
            }
            assertTrue(Files.readString(file).contains("\"volumePercent\": 70"));
        }
    }

    @Test
    void missingFileGivesSavedDefaultsAndAJsonNullIsBackedUp() throws Exception {
        Path file = dir.resolve("config.json");
        ConfigManager manager = new ConfigManager(file);
        manager.load();
        assertTrue(Files.readString(file).contains("\"activePlaylist\": \"All Songs\""));
        // The literal null gives no object and is handled like a broken file: a backup joins
        // config.json, two files in all, and no config.json.tmp is left behind by the save.
        Files.writeString(file, "null");
        manager.load();
        try (var files = Files.list(dir)) {
            assertEquals(2, files.count());
        }
        assertFalse(Files.exists(dir.resolve("config.json.tmp")));
    }

    @Test
    void loadAndSaveClampEveryValue() throws Exception {
        Path file = dir.resolve("config.json");
        // Each value is out of range: the expected results clamp volume to 0–100, muffle to at
        // least 0, fade to at most 10, crossfade to at least 0 and song volumes to 0–150 with null
        // becoming 100; null or blank texts take defaults, and version becomes 7 whatever was
        // stored.
        Files.writeString(file, """
                {"version": 3, "volumePercent": 250, "mufflePercent": -5, "fadeSeconds": 99, "crossfadeSeconds": -1,
                 "favorites": null, "songVolumes": {"a.ogg": 400, "b.ogg": -3, "c.ogg": null}, "activePlaylist": " ",
                 "resumeSong": null, "resumeSeconds": -2}""");
        ConfigManager manager = new ConfigManager(file);
        manager.load();
        MenuMusicConfig config = manager.get();
        assertEquals(7, config.version);
        assertEquals(100, config.volumePercent);
        assertEquals(0, config.mufflePercent);
        assertEquals(10.0, config.fadeSeconds);
        assertEquals(0.0, config.crossfadeSeconds);
        assertTrue(config.favorites.isEmpty());
        Map<String, Integer> volumes = new HashMap<>();
        volumes.put("a.ogg", 150);
        volumes.put("b.ogg", 0);
        volumes.put("c.ogg", 100);
        assertEquals(volumes, config.songVolumes);
        assertEquals("All Songs", config.activePlaylist);
        assertEquals("", config.resumeSong);
        assertEquals(0.0, config.resumeSeconds);

        // Non-finite values are replaced when saving: fade by 1.5, crossfade by 2.0 and the resume
        // position by 0.
        config.fadeSeconds = Double.NaN;
        config.crossfadeSeconds = Double.POSITIVE_INFINITY;
        config.resumeSeconds = Double.NaN;
        manager.save();
        assertEquals(1.5, config.fadeSeconds);
        assertEquals(2.0, config.crossfadeSeconds);
        assertEquals(0.0, config.resumeSeconds);
    }
}
