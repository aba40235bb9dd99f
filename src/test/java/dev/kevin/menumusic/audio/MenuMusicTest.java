/*
 * With crossfade and repeat both off, checks one song's fade-in to the default 70 % volume, that
 * each song plays to its own end before the next starts, and that playback stops silently after
 * the last song.
 */
package dev.kevin.menumusic.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.kevin.menumusic.TestClient;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MenuMusicTest {
    @TempDir
    Path dir;

    @Test
    void songsFadeInPlayToTheirEndAndStopAtTheEndWithoutRepeat() {
        TestClient.write(dir.resolve("config/menu_music/config.json"), "{\"crossfadeSeconds\": 0, \"repeatPlaylist\": false}");
        try (TestClient test = TestClient.boot(dir, "a.ogg", "b.ogg")) {
            test.tickUntil(() -> test.log().contains("Now playing a.ogg"), 100);
            // fadeSeconds 1.5 reaches volume 70 % in 30 ticks.
            test.tick(15);
            // After 15 of the 30 fade ticks the volume is about half of 0.7, so it must lie
            // between 0.3 and 0.4.
            float halfway = test.channels().keySet().iterator().next().getVolume();
            assertTrue(halfway > 0.3f && halfway < 0.4f, "volume " + halfway);
            test.tick(20);
            assertEquals(0.7f, test.channels().keySet().iterator().next().getVolume(), 0.001f);
            // a.ogg lasts 3 s, 60 ticks; 35 have passed, so b.ogg may start no sooner than about
            // 20 more, with some slack.
            int ticks = test.tickUntil(() -> test.log().contains("Now playing b.ogg"), 200);
            assertTrue(ticks >= 20, "a.ogg (3 s) ended after " + (35 + ticks) + " ticks");
            // b.ogg lasts 2 s, 40 ticks; at least 35 must pass before its channel is gone.
            ticks = test.tickUntil(() -> test.channels().isEmpty(), 200);
            assertTrue(ticks >= 35, "b.ogg (2 s) ended after " + ticks + " ticks");
            // Forty more ticks prove nothing restarts: b.ogg was logged once and the vanilla music
            // manager plays nothing.
            test.tick(40);
            assertTrue(test.channels().isEmpty());
            assertEquals(1, test.logCount("Now playing b.ogg"));
            assertFalse(test.client.getMusicManager().isPlaying());
        }
    }
}
