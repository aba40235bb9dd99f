// Stand-in for Minecraft's SoundManager: resolves instances and hands them to its SoundEngine.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final SoundEngine soundEngine = new SoundEngine();

    public SoundEngine.PlayResult play(SoundInstance instance) {
        return instance.resolve(this) == null ? SoundEngine.PlayResult.NOT_STARTED : soundEngine.play(instance);
    }

    public void stop(SoundInstance instance) {
        soundEngine.stop(instance);
    }

    public boolean isActive(SoundInstance instance) {
        return soundEngine.isActive(instance);
    }

    public void resume() {
        soundEngine.resume();
    }

    public void destroy() {
        soundEngine.destroy();
    }

    public void tick() {
        soundEngine.tick();
    }
}
