// Stand-in for Minecraft's Channel: one real OpenAL source; the stand-in device pulls 1/20 s of audio from its
// stream each tick while it plays unpaused, and the channel stops when the stream ends or fails.
package com.mojang.blaze3d.audio;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

import org.lwjgl.openal.AL10;

public class Channel {
    private final int source;
    private AudioStream stream;
    private boolean paused;
    private boolean stopped;

    private Channel(int source) {
        this.source = source;
    }

    /** A channel with a new OpenAL source, or null when none can be made. */
    public static Channel create() {
        int source = AL10.alGenSources();
        return AL10.alGetError() == AL10.AL_NO_ERROR ? new Channel(source) : null;
    }

    public void attachBufferStream(AudioStream stream) {
        this.stream = stream;
    }

    public void pause() {
        paused = true;
    }

    public void unpause() {
        paused = false;
    }

    public boolean paused() {
        return paused;
    }

    public void stop() {
        stopped = true;
    }

    public boolean stopped() {
        return stopped;
    }

    public void setVolume(float volume) {
        AL10.alSourcef(source, AL10.AL_GAIN, volume);
    }

    /** Plays one tick: reads 1/20 s of audio from the attached stream. */
    public void updateStream() {
        if (stopped || paused || stream == null) return;
        AudioFormat format = stream.getFormat();
        int bytes = (int) (format.getFrameRate() * format.getFrameSize() / 20);
        try {
            if (!stream.read(bytes).hasRemaining()) stop();
        } catch (IOException error) {
            stop();
        }
    }

    public void destroy() {
        stopped = true;
        try {
            if (stream != null) stream.close();
        } catch (IOException ignored) {
            // The stream is gone either way.
        }
        AL10.alDeleteSources(source);
    }
}
