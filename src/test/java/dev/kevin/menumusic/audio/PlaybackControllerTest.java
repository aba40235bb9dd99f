/*
 * Exercises playback through the booted client: pausing while a world is loaded and resuming or
 * restarting after, crossfades and the final fade-out, retries when the sound engine refuses a
 * start, session save and restore, the OpenAL low-pass filter used for muffle, and a global resume
 * that must leave a user pause alone. Channels are reached through accessor mixins on the sound
 * manager and engine.
 */
package dev.kevin.menumusic.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.platform.InputConstants;

import dev.kevin.menumusic.TestClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.IntStream;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.EXTEfx;

class PlaybackControllerTest {
    @TempDir
    Path dir;

    /**
     * Reads the config file as the mod last saved it.
     */
    private String savedConfig() throws Exception {
        return Files.readString(dir.resolve("config/menu_music/config.json"));
    }

    @Test
    void aLoadedWorldPausesTheMusicAndLeavingResumesOrRestartsIt() {
        try (TestClient test = TestClient.boot(dir, "long.ogg")) {
            test.tickUntil(() -> !test.channels().isEmpty(), 100);
            // Forty ticks of play give the song a position of two seconds, which the restart below
            // restores.
            test.tick(40);
            SoundInstance song = test.newest();
            Channel channel = test.channel(song);
            // With default flags a loaded level pauses the same channel instead of stopping it;
            // clearing the level unpauses it, and newest still returns the same instance, so
            // nothing was restarted.
            test.client.level = new ClientLevel();
            test.tick(1);
            assertTrue(channel.paused());
            test.client.level = null;
            test.tick(1);
            assertFalse(channel.paused());
            assertSame(song, test.newest());

            test.client.level = new ClientLevel();
            test.tick(1);
            // The paused channel is stopped from outside and leaves the engine within 30 ticks; on
            // leaving the world long.ogg starts afresh at the two seconds reached, giving a second
            // "Now playing" line.
            channel.stop();
            test.tick(30);
            assertTrue(test.channels().isEmpty());
            test.client.level = null;
            test.tickUntil(() -> test.log().contains("Restored song position at 2 seconds"), 100);
            assertEquals(2, test.logCount("Now playing long.ogg"));

            // With playInGame set, a loaded level no longer pauses the newest channel.
            test.mod().configManager().get().playInGame = true;
            test.client.level = new ClientLevel();
            test.tick(5);
            assertFalse(test.channel(test.newest()).paused());
        }
    }

    @Test
    void songsCrossfadeNextCrossfadesAndTheLastSongFadesOut() throws Exception {
        TestClient.write(dir.resolve("config/menu_music/config.json"), "{\"crossfadeSeconds\": 1, \"repeatPlaylist\": false}");
        try (TestClient test = TestClient.boot(dir, "a.ogg", "b.ogg", "long.ogg")) {
            test.tickUntil(() -> test.log().contains("Now playing a.ogg"), 100);
            // With a 1 s crossfade, Next keeps both a.ogg and b.ogg on channels while they fade.
            test.press(InputConstants.KEY_N);
            assertEquals(2, test.channels().size());
            assertTrue(test.log().contains("Now playing b.ogg"));
            // b.ogg (2 s) is known to end, so one second before its end long.ogg crossfades in.
            test.tickUntil(() -> test.log().contains("Now playing long.ogg"), 200);
            // newest picks the instance with the highest number in its identifier path, so
            // incoming is long.ogg and outgoing is b.ogg; over 10 ticks one falls and the other
            // rises, and after 20 ticks, the full second, only long.ogg is left at 0.7.
            SoundInstance incoming = test.newest();
            SoundInstance outgoing = test.channels().keySet().stream().filter(song -> song != incoming).findFirst().orElseThrow();
            float falling = outgoing.getVolume();
            float rising = incoming.getVolume();
            test.tick(10);
            assertTrue(outgoing.getVolume() < falling && incoming.getVolume() > rising);
            test.tick(10);
            assertEquals(1, test.channels().size());
            assertEquals(0.7f, incoming.getVolume(), 0.001f);

            // Nothing follows the last song without repeat: Next fades it out over fadeSeconds (1.5 s).
            test.press(InputConstants.KEY_N);
            // A 1.5 s fade is 30 ticks; at least 25 remain after the ticks the press itself used,
            // and the saved resumeSong is empty once nothing plays.
            assertTrue(test.tickUntil(() -> test.channels().isEmpty(), 100) >= 25);
            assertTrue(savedConfig().contains("\"resumeSong\": \"\""));
        }
    }

    @Test
    void aStartThatTheEngineRefusesIsRetriedTwiceASecondApart() {
        try (TestClient test = TestClient.boot(dir, "a.ogg")) {
            test.tickUntil(() -> !test.channels().isEmpty(), 100);
            // After 11 ticks of play the sound manager is destroyed, so every start fails: the
            // first attempt and two retries each log a failure, and the song is skipped no sooner
            // than 40 ticks, two one-second waits.
            test.tick(11);
            test.client.getSoundManager().destroy();
            int ticks = test.tickUntil(() -> test.log().contains("Skipping"), 100);
            assertTrue(ticks >= 40, "dropped after " + ticks + " ticks");
            assertEquals(3, test.logCount("Could not start song"));
        }
    }

    @Test
    void theSessionIsSavedAndRestoredPausedAtItsPosition() throws Exception {
        // The saved session names long.ogg at 5 s and paused; boot restores it paused at that
        // position, with the overlay showing "Paused".
        TestClient.write(dir.resolve("config/menu_music/config.json"),
                "{\"resumeSong\": \"long.ogg\", \"resumeSeconds\": 5.0, \"resumePaused\": true}");
        try (TestClient test = TestClient.boot(dir, "a.ogg", "long.ogg")) {
            test.tickUntil(() -> test.log().contains("Restored song position at 5 seconds"), 100);
            assertTrue(test.log().contains("Restored long.ogg at 5 second(s) (paused)"));
            assertTrue(test.channel(test.newest()).paused());
            assertTrue(test.client.render().texts().contains("Paused"));
            test.press(InputConstants.KEY_P);
            test.tick(200);
            // Saved on the 200th tick after the save on unpause: 5 s + 199 ticks.
            assertTrue(savedConfig().contains("\"resumeSeconds\": 14.95"), savedConfig());
            // Pausing again saves at once, so resumePaused is true without any further ticks.
            test.press(InputConstants.KEY_P);
            assertTrue(savedConfig().contains("\"resumePaused\": true"));
        }
        // A saved song that cannot be resolved, with long.ogg deleted as well, is ignored: play
        // starts with a.ogg and nothing is logged as restored.
        TestClient.write(dir.resolve("config/menu_music/config.json"), "{\"resumeSong\": \"gone.ogg\"}");
        Files.delete(TestClient.music(dir).resolve("long.ogg"));
        try (TestClient test = TestClient.boot(dir)) {
            test.tickUntil(() -> test.log().contains("Now playing a.ogg"), 100);
            assertFalse(test.log().contains("Restored"));
        }
    }

    @Test
    void muffleSetsTheLowPassFilterOfTheSongsSource() {
        try (TestClient test = TestClient.boot(dir, "long.ogg")) {
            test.tickUntil(() -> !test.channels().isEmpty(), 100);
            test.tick(1);
            assertEquals("Muffle support: OpenAL EFX available", test.mod().playback().muffleStatus());
            // At 50 % muffle the filter's high-frequency gain becomes 0.525; the filter is found
            // by scanning OpenAL ids 1 to 999 for one with that gain, and at 0 % the same filter
            // goes back to 1.0, which leaves high frequencies unfiltered.
            test.mod().configManager().get().mufflePercent = 50;
            test.mod().onConfigChanged();
            // No OpenAL error may be pending after the config change.
            assertEquals(AL10.AL_NO_ERROR, AL10.alGetError());
            int filter = IntStream.range(1, 1000).filter(id -> EXTEfx.alIsFilter(id)
                    && EXTEfx.alGetFilterf(id, EXTEfx.AL_LOWPASS_GAINHF) == 0.525f).findFirst().orElseThrow();
            test.mod().configManager().get().mufflePercent = 0;
            test.mod().onConfigChanged();
            assertEquals(1.0f, EXTEfx.alGetFilterf(filter, EXTEfx.AL_LOWPASS_GAINHF), 0.001f);
        }
    }

    @Test
    void aResumeOfAllSoundsLeavesMusicPausedByTheUserPaused() {
        try (TestClient test = TestClient.boot(dir, "long.ogg")) {
            test.tickUntil(() -> !test.channels().isEmpty(), 100);
            SoundInstance music = test.newest();
            // The user pauses the music with P; another sound is then played and paused, and a
            // resume of all sounds through the sound manager unpauses only that other sound.
            test.press(InputConstants.KEY_P);
            MenuMusicSound other = new MenuMusicSound(Identifier.fromNamespaceAndPath("test", "other"));
            test.client.getSoundManager().play(other);
            test.channel(other).pause();
            test.client.getSoundManager().resume();
            assertTrue(test.channel(music).paused());
            assertFalse(test.channel(other).paused());
        }
    }
}
