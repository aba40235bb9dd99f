// Stand-in for Minecraft's SoundEngine: opens OpenAL Soft through LWJGL, gives each playing instance a channel
// with the stream of its sound, and each tick plays the channels, applies the instances' volume and ends the
// channels that stopped.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundEngine {
    private static final Logger LOGGER = LoggerFactory.getLogger("SoundEngine");
    /** The OpenAL device and context are opened once per process. */
    private static long device;
    private final SoundBufferLibrary soundBuffers = new SoundBufferLibrary();
    private final ChannelAccess channelAccess = new ChannelAccess();
    private final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new HashMap<>();
    private final Queue<Runnable> soundTasks = new ConcurrentLinkedQueue<>();
    private boolean loaded;

    public SoundEngine() {
        loaded = openDevice();
    }

    private static synchronized boolean openDevice() {
        if (device != 0L) return true;
        try {
            long opened = ALC10.alcOpenDevice((ByteBuffer) null);
            if (opened == 0L) {
                LOGGER.error("No OpenAL device could be opened; sound is off (set ALSOFT_DRIVERS=null without a sound card)");
                return false;
            }
            long context = ALC10.alcCreateContext(opened, (IntBuffer) null);
            ALC10.alcMakeContextCurrent(context);
            AL.createCapabilities(ALC.createCapabilities(opened));
            device = opened;
            LOGGER.info("Sound engine started on {}", ALC10.alcGetString(opened, ALC10.ALC_DEVICE_SPECIFIER));
            return true;
        } catch (Throwable error) {
            LOGGER.error("Could not start OpenAL", error);
            return false;
        }
    }

    public enum PlayResult {
        STARTED, NOT_STARTED
    }

    /**
     * Unlike the game's engine, this stub ignores pitch, position, attenuation and category
     * volumes, applying only the instance's own volume. It also always streams the sound's file,
     * where the game loads a sound that is not marked to stream as one whole buffer.
     */
    public PlayResult play(SoundInstance instance) {
        if (!loaded) return PlayResult.NOT_STARTED;
        ChannelAccess.ChannelHandle handle = channelAccess.createHandle();
        if (handle == null) return PlayResult.NOT_STARTED;
        instanceToChannel.put(instance, handle);
        handle.execute(channel -> channel.setVolume(instance.getVolume()));
        Sound sound = instance.getSound();
        soundBuffers.getStream(sound.getPath(), instance.isLooping()).whenComplete((stream, error) -> soundTasks.add(() ->
                handle.execute(channel -> {
                    if (stream != null) channel.attachBufferStream(stream);
                    else channel.stop();
                })));
        return PlayResult.STARTED;
    }

    public void stop(SoundInstance instance) {
        ChannelAccess.ChannelHandle handle = instanceToChannel.remove(instance);
        if (handle != null) handle.release();
    }

    public boolean isActive(SoundInstance instance) {
        return instanceToChannel.containsKey(instance);
    }

    /** Unpauses every channel, as the game does when it resumes its sounds. */
    public void resume() {
        channelAccess.executeOnChannels(Channel::unpause);
    }

    public void tick() {
        for (Runnable task; (task = soundTasks.poll()) != null; ) task.run();
        Iterator<Map.Entry<SoundInstance, ChannelAccess.ChannelHandle>> entries = instanceToChannel.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<SoundInstance, ChannelAccess.ChannelHandle> entry = entries.next();
            boolean[] stopped = {false};
            entry.getValue().execute(channel -> {
                channel.setVolume(entry.getKey().getVolume());
                channel.updateStream();
                stopped[0] = channel.stopped();
            });
            if (stopped[0]) {
                entry.getValue().release();
                entries.remove();
            }
        }
    }

    /** Stops every channel and turns the engine off; nothing plays after this. */
    public void destroy() {
        // The game's engine also shuts down its OpenAL library when destroyed. This stub leaves
        // the device and context open, and a later engine reuses them through the static device.
        instanceToChannel.values().forEach(ChannelAccess.ChannelHandle::release);
        instanceToChannel.clear();
        loaded = false;
    }
}
