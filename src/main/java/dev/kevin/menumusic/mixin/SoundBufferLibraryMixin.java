/*
 * Intercepts SoundBufferLibrary.getStream so identifiers known to ExternalAudioRegistry are
 * streamed from files on disk; any other identifier falls through to the normal lookup. The
 * returned future opens the file, decodes it with JOrbisAudioStream, discards audio up to the
 * track's saved start position and wraps the result. The wrapper marks the track ended when data
 * runs out or a read fails, and so does a failure while opening or skipping.
 */
package dev.kevin.menumusic.mixin;

import dev.kevin.menumusic.MenuMusicClient;
import dev.kevin.menumusic.audio.ExternalAudioRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SoundBufferLibrary.class)
public abstract class SoundBufferLibraryMixin {
	@Inject(method = "getStream", at = @At("HEAD"), cancellable = true)
	private void menuMusic$externalStream(
			Identifier id,
			boolean loop,
			CallbackInfoReturnable<CompletableFuture<AudioStream>> cir
	) {
		var track = ExternalAudioRegistry.find(id).orElse(null);
		if (track == null) {
			return;
		}

		// Decoding and skipping run off the calling thread. On an IOException the file is closed, the
		// track is marked ended and the future completes exceptionally.
		cir.setReturnValue(CompletableFuture.supplyAsync(() -> {
			var path = track.path();
			InputStream input = null;
			try {
				input = Files.newInputStream(path);
				AudioStream stream = new JOrbisAudioStream(input);
				skipToPosition(stream, track);
				return new TrackedAudioStream(stream, track);
			} catch (IOException error) {
				if (input != null) {
					try {
						input.close();
					} catch (IOException closeError) {
						error.addSuppressed(closeError);
					}
				}
				track.markEnded();
				MenuMusicClient.LOGGER.warn("Could not decode song {}", path, error);
				throw new CompletionException(error);
			}
		}));
	}

	// Discards decoded bytes until the saved start position is reached.
	private static void skipToPosition(AudioStream stream, ExternalAudioRegistry.Track track) throws IOException {
		var seconds = track.startSeconds();
		if (seconds <= 0.0D) {
			return;
		}
		// The byte count is seconds times frames per second times bytes per frame. At 44100 Hz
		// with 4-byte frames, 2.5 seconds gives 441000 bytes.
		var remaining = Math.round(
				seconds
						* stream.getFormat().getFrameRate()
						* stream.getFormat().getFrameSize()
		);
		while (remaining > 0) {
			// Each read asks for at most 1 MiB, which keeps the int cast in range and each buffer
			// bounded.
			var request = (int) Math.min(remaining, 1048576L);
			var count = stream.read(request).remaining();
			// A saved position past the end of the audio ends the track here rather than looping
			// on empty reads.
			if (count <= 0) {
				track.markEnded();
				break;
			}
			remaining -= count;
		}
		MenuMusicClient.LOGGER.info("Restored song position at {} seconds", Math.round(seconds));
	}

	/**
	 * Passes format, reads and close through to the decoded stream, and reports end of data and
	 * read errors to the track.
	 */
	private record TrackedAudioStream(AudioStream delegate, ExternalAudioRegistry.Track track)
			implements AudioStream {
		@Override
		public AudioFormat getFormat() {
			return delegate.getFormat();
		}

		@Override
		public ByteBuffer read(int capacity) throws IOException {
			try {
				var data = delegate.read(capacity);
				// An empty buffer is the end of the stream.
				if (!data.hasRemaining()) {
					track.markEnded();
				}
				return data;
			} catch (IOException error) {
				track.markEnded();
				throw error;
			}
		}

		@Override
		public void close() throws IOException {
			delegate.close();
		}
	}
}
