/*
 * A music-category sound instance with a fixed identifier, backed by one streamed file sound. It
 * does not loop, plays relative to the listener with no attenuation, at pitch 1, and starts with
 * no delay. tick does nothing, so volume and stop state change only through setVolume and
 * markStopped. resolve returns the event built in the constructor whatever manager is passed, so
 * lookup does not go through registered sound events.
 */
package dev.kevin.menumusic.audio;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.valueproviders.ConstantFloat;

public final class MenuMusicSound implements TickableSoundInstance {
    private final Identifier identifier;
    private final Sound sound;
    private final WeighedSoundEvents event;
    /**
     * Volatile, so a write from one thread is seen by readers on other threads.
     */
    private volatile float volume;
    private volatile boolean stopped;

    public MenuMusicSound(Identifier identifier) {
        this.identifier = identifier;
        // Streamed, non-preloaded file sound backing this instance.
        this.sound = new Sound(
                identifier,
                ConstantFloat.of(1.0f),
                ConstantFloat.of(1.0f),
                1,
                Sound.Type.FILE,
                true,
                false,
                16
        );
        this.event = new WeighedSoundEvents(identifier, null);
        event.addSound(sound);
    }

    public void setVolume(float volume) {
        // Clamped to 0..1.5, so 2.0 is stored as 1.5 and -0.3 as 0.
        this.volume = Math.max(0f, Math.min(1.5f, volume));
    }

    public void markStopped() {
        stopped = true;
    }

    @Override
    public void tick() {
        // Volume and stop state are set from outside.
    }

    @Override
    public boolean isStopped() {
        // Once markStopped is called this stays true, because nothing resets the flag.
        return stopped;
    }

    @Override
    public Identifier getIdentifier() {
        return identifier;
    }

    @Override
    public WeighedSoundEvents resolve(SoundManager manager) {
        return event;
    }

    @Override
    public Sound getSound() {
        return sound;
    }

    @Override
    public SoundSource getSource() {
        return SoundSource.MUSIC;
    }

    @Override
    public boolean isLooping() {
        return false;
    }

    @Override
    public boolean isRelative() {
        return true;
    }

    @Override
    public int getDelay() {
        return 0;
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public float getPitch() {
        return 1.0f;
    }

    @Override
    public double getX() {
        return 0.0;
    }

    @Override
    public double getY() {
        return 0.0;
    }

    @Override
    public double getZ() {
        return 0.0;
    }

    @Override
    public SoundInstance.Attenuation getAttenuation() {
        return SoundInstance.Attenuation.NONE;
    }

    @Override
    public boolean canStartSilent() {
        // Allows the sound to start while its volume is still 0.
        return true;
    }
}
