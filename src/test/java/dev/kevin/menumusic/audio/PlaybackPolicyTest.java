/*
 * Checks PlaybackPolicy.shouldPlay directly on a default config: menus play and a world does not;
 * with the two flags swapped only the world plays, while a set third argument, a song count of
 * zero or a disabled config stop play.
 */
package dev.kevin.menumusic.audio;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.kevin.menumusic.config.MenuMusicConfig;

import org.junit.jupiter.api.Test;

class PlaybackPolicyTest {
    @Test
    void menusAndGameFollowTheirFlagsAndNothingPlaysDisabledPausedOrEmpty() {
        MenuMusicConfig config = new MenuMusicConfig();
        assertTrue(PlaybackPolicy.shouldPlay(config, false, false, 1));
        assertFalse(PlaybackPolicy.shouldPlay(config, true, false, 1));
        config.playInGame = true;
        config.playInMenus = false;
        assertTrue(PlaybackPolicy.shouldPlay(config, true, false, 1));
        assertFalse(PlaybackPolicy.shouldPlay(config, false, false, 1));
        assertFalse(PlaybackPolicy.shouldPlay(config, true, true, 1));
        assertFalse(PlaybackPolicy.shouldPlay(config, true, false, 0));
        config.enabled = false;
        assertFalse(PlaybackPolicy.shouldPlay(config, true, false, 1));
    }
}
