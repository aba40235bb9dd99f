/*
 * Reads the private Channel inside a ChannelAccess.ChannelHandle, reaching the underlying audio
 * channel from a sound handle.
 */
package dev.kevin.menumusic.mixin;

import com.mojang.blaze3d.audio.Channel;

import net.minecraft.client.sounds.ChannelAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChannelAccess.ChannelHandle.class)
public interface ChannelHandleAccessor {
	@Accessor("channel")
	Channel menuMusic$getChannel();
}
