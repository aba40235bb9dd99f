/*
 * Runs at the start of Channel.unpause and cancels it, leaving the channel paused, when the
 * playback controller says to block that channel. The null checks skip the guard until the client
 * and its playback exist.
 */
package dev.kevin.menumusic.mixin;

import com.mojang.blaze3d.audio.Channel;

import dev.kevin.menumusic.MenuMusicClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Channel.class)
public abstract class ChannelPauseGuardMixin {
	@Inject(method = "unpause", at = @At("HEAD"), cancellable = true)
	private void menuMusic$keepPaused(CallbackInfo callback) {
		var mod = MenuMusicClient.get();
		if (mod != null
				&& mod.playback() != null
				&& mod.playback().shouldBlockUnpause((Channel) (Object) this)) {
			callback.cancel();
		}
	}
}
