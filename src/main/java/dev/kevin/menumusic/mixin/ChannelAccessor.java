/*
 * Exposes the private integer source field of an audio Channel to mod code.
 */
package dev.kevin.menumusic.mixin;

import com.mojang.blaze3d.audio.Channel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Channel.class)
public interface ChannelAccessor {
	@Accessor("source")
	int menuMusic$getSource();
}
