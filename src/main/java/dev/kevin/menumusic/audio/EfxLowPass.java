/*
 * Muffles music by attaching an OpenAL EFX low-pass filter to a channel's source. apply and
 * release pass their work to the channel handle's execute, so every AL call runs inside that
 * callback. Support is probed once, on the first apply; one filter object is created lazily and
 * reused, and the last source is remembered so release can detach the filter before deleting it.
 * status reports the probe result as display text.
 */
package dev.kevin.menumusic.audio;

import com.mojang.blaze3d.audio.Channel;

import dev.kevin.menumusic.MenuMusicClient;
import dev.kevin.menumusic.mixin.ChannelAccessor;

import net.minecraft.client.sounds.ChannelAccess;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.EXTEfx;

/**
 * Optional OpenAL EFX low-pass filter used to muffle the music.
 */
public final class EfxLowPass {
    /**
     * AL filter name; 0 means none has been created yet or it was released.
     */
    private int filter;
    private int source;
    /**
     * The probe runs once; supported also turns false after any EFX error, which keeps apply a
     * no-op from then on.
     */
    private boolean checked;
    private boolean supported;

    public void apply(ChannelAccess.ChannelHandle handle, float amount) {
        if (handle == null) return;

        handle.execute(channel -> applyOnSoundThread(channel, amount));
    }

    private void applyOnSoundThread(Channel channel, float amount) {
        try {
            if (!checked) {
                checked = true;

                long context = ALC10.alcGetCurrentContext();
                long device = context == 0L ? 0L : ALC10.alcGetContextsDevice(context);
                // Needs both a current context and its device; with either missing, support is
                // reported as unavailable.
                supported = device != 0L && ALC10.alcIsExtensionPresent(device, "ALC_EXT_EFX");
                if (!supported) {
                    MenuMusicClient.LOGGER.warn("OpenAL EFX is unavailable; Menu Music muffling is disabled");
                }
            }

            if (!supported) return;

            if (filter == 0) {
                filter = EXTEfx.alGenFilters();
                EXTEfx.alFilteri(filter, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);
            }
            source = ((ChannelAccessor) channel).menuMusic$getSource();

            // Clamps amount to 0..1 and maps it to high-frequency gain from 1.0 down to 0.05;
            // amount 0.5 gives 1 - 0.475 = 0.525, while low frequencies keep full gain.
            float highFrequencyGain = 1.0f - 0.95f * Math.max(0f, Math.min(1f, amount));
            EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAIN, 1.0f);
            EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAINHF, highFrequencyGain);
            // Amounts near zero attach filter 0, meaning none, so the source plays unfiltered.
            AL10.alSourcei(source, EXTEfx.AL_DIRECT_FILTER, amount <= 0.0001f ? 0 : filter);
        } catch (Throwable error) {
            supported = false;
            // Any EFX error turns muffling off for the rest of the session.
            MenuMusicClient.LOGGER.warn("Disabling Menu Music muffling after an OpenAL EFX error", error);
        }
    }

    public void release(ChannelAccess.ChannelHandle handle) {
        if (handle == null) return;

        handle.execute(channel -> {
            try {
                if (source != 0) AL10.alSourcei(source, EXTEfx.AL_DIRECT_FILTER, 0);
                if (filter != 0) EXTEfx.alDeleteFilters(filter);
            } catch (Throwable ignored) {
                // Errors while releasing are ignored.
            } finally {
                // Cleared even when the AL calls fail, so the next apply generates a fresh filter.
                filter = 0;
                source = 0;
            }
        });
    }

    public String status() {
        if (!checked) return "Muffle support: checked when playback starts";
        return supported ? "Muffle support: OpenAL EFX available" : "Muffle support: unavailable on this audio device";
    }
}
