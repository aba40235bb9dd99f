// Stand-in for Minecraft's ChannelAccess: a small fixed pool of streaming channels and their handles.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class ChannelAccess {
    static final int STREAMING_CHANNELS = 8;
    private final List<ChannelHandle> handles = new ArrayList<>();

    /** A handle on a new channel, or null when the pool is full or no source can be made. */
    ChannelHandle createHandle() {
        handles.removeIf(ChannelHandle::isStopped);
        if (handles.size() >= STREAMING_CHANNELS) return null;
        Channel channel = Channel.create();
        if (channel == null) return null;
        ChannelHandle handle = new ChannelHandle(channel);
        handles.add(handle);
        return handle;
    }

    void executeOnChannels(Consumer<Channel> action) {
        handles.stream().filter(handle -> !handle.isStopped()).forEach(handle -> handle.execute(action));
    }

    public static class ChannelHandle {
        private Channel channel;
        private boolean stopped;

        ChannelHandle(Channel channel) {
            this.channel = channel;
        }

        public boolean isStopped() {
            return stopped;
        }

        /** Runs the action on the channel; the stand-in's sound work runs on the calling thread. */
        public void execute(Consumer<Channel> action) {
            if (channel != null) action.accept(channel);
        }

        void release() {
            stopped = true;
            if (channel != null) channel.destroy();
            channel = null;
        }
    }
}
