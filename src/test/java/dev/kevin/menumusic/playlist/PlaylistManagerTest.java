/*
 * Tests the folder scan, folder playlists and saved-key lookup of PlaylistManager, and duration
 * reading in OggMetadata, on copies of the bundled 3-second a.ogg in a temporary folder.
 */
package dev.kevin.menumusic.playlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.kevin.menumusic.TestClient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class PlaylistManagerTest {
    @TempDir
    Path dir;

    /**
     * Copies the bundled a.ogg to the given relative name, creating folders as needed, so every
     * test file has real Ogg content whatever its name or extension.
     */
    private Path song(String name) throws IOException {
        Path target = dir.resolve(name);
        Files.createDirectories(target.getParent());
        try (InputStream input = getClass().getClassLoader().getResourceAsStream("songs/a.ogg")) {
            Files.copy(input, target);
        }
        return target;
    }

    @Test
    void scanKeepsOggFilesWithTheOggHeaderSortedByPath() throws Exception {
        Path upper = song("B.OGG");
        Path nested = song("rock/live/c.ogg");
        Path first = song("a.ogg");
        song("a.txt");
        // Kept are .ogg files in either letter case with real Ogg content; dropped are a.txt
        // despite its content, a 3-byte file holding only "Ogg" and an empty .ogg, and the
        // expected order puts a.ogg before B.OGG.
        TestClient.write(dir.resolve("fake.ogg"), "Ogg");
        Files.createFile(dir.resolve("empty.ogg"));
        assertEquals(List.of(first, upper, nested), PlaylistManager.scan(dir, LoggerFactory.getLogger("test")));
    }

    @Test
    void everyFolderIsAPlaylistAndSavedKeysResolve() throws Exception {
        Path loose = song("a.ogg");
        Path rock = song("rock/b.ogg");
        Path live = song("rock/live/c.ogg");
        try (PlaylistManager manager = new PlaylistManager(dir, LoggerFactory.getLogger("test"))) {
            // reloadAsync scans in the background; join waits for it so the queries below see the
            // songs.
            manager.reloadAsync().join();
            assertEquals(List.of("All Songs", "rock", "rock/live"), manager.playlistNames());
            // rock also lists the songs of its subfolder; the loose a.ogg cannot be selected in
            // it, and after the unknown name jazz is refused the active playlist reads All Songs.
            assertTrue(manager.setActivePlaylist("rock"));
            assertEquals(List.of(rock, live), manager.songs());
            assertFalse(manager.select(loose));
            assertFalse(manager.setActivePlaylist("jazz"));
            assertEquals("All Songs", manager.activePlaylist());
            // Keys are paths relative to the music folder; resolve tries the full key first and
            // then a bare file name, and gives empty when neither matches.
            assertEquals("rock/live/c.ogg", manager.key(live));
            assertEquals(Optional.of(live), manager.resolve("rock/live/c.ogg"));
            // A song that moved folders is still found by its file name.
            assertEquals(Optional.of(rock), manager.resolve("b.ogg"));
            assertEquals(Optional.empty(), manager.resolve("gone.ogg"));
            // The scanned a.ogg reports its 3-second duration.
            assertEquals(3.0, manager.duration(loose), 0.01);
        }
    }

    @Test
    void durationComesFromTheSampleRateAndTheLastGranule() throws Exception {
        Path song = song("a.ogg");
        // Three seconds comes from the sample rate and the last granule; text too short for a page
        // and a 4096-byte file with only the OggS marker both give 0 rather than an error.
        assertEquals(3.0, OggMetadata.durationSeconds(song, LoggerFactory.getLogger("test")), 0.001);
        TestClient.write(song, "OggS too short for a page");
        assertEquals(0.0, OggMetadata.durationSeconds(song, LoggerFactory.getLogger("test")));
        byte[] noVorbis = new byte[4096];
        System.arraycopy("OggS".getBytes(), 0, noVorbis, 0, 4);
        Files.write(song, noVorbis);
        assertEquals(0.0, OggMetadata.durationSeconds(song, LoggerFactory.getLogger("test")));
    }
}
