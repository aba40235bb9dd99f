// Stand-in for Minecraft's MusicManager: vanilla music starts on its own a few seconds after it last stopped.
package net.minecraft.client.sounds;

import org.slf4j.LoggerFactory;

public final class MusicManager {
    private static final int DELAY_TICKS = 100;
    private int delay = DELAY_TICKS;
    private boolean playing;

    public void tick() {
        if (!playing && --delay <= 0) {
            playing = true;
            LoggerFactory.getLogger("MusicManager").info("Vanilla music starts");
        }
    }

    public void stopPlaying() {
        playing = false;
        delay = DELAY_TICKS;
    }

    public boolean isPlaying() {
        return playing;
    }
}
