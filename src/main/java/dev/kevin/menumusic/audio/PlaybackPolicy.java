/*
 * Decides whether music may play: never when disabled, paused or with no songs, otherwise by the
 * in-game or menu setting.
 */
package dev.kevin.menumusic.audio;

import dev.kevin.menumusic.config.MenuMusicConfig;

public final class PlaybackPolicy {
    private PlaybackPolicy() {
    }

    public static boolean shouldPlay(MenuMusicConfig config, boolean inGame, boolean userPaused, int songCount) {
        if (!config.enabled || userPaused || songCount <= 0) {
            return false;
        }

        return inGame ? config.playInGame : config.playInMenus;
    }
}
