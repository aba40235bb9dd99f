/*
 * Exposes the SoundManager's private SoundEngine so the engine's accessor can be reached from it.
 */
package dev.kevin.menumusic.mixin;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundManager.class)
public interface SoundManagerAccessor {
	@Accessor("soundEngine")
	SoundEngine menuMusic$getSoundEngine();
}
