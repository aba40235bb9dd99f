// Stand-in for Minecraft's SoundBufferLibrary: opens a sound's .ogg from the class path's assets and decodes it
// off the calling thread.
package net.minecraft.client.sounds;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.resources.Identifier;

public final class SoundBufferLibrary {
    /** Looping is not supported by the stand-in: no caller here asks for it. */
    public CompletableFuture<AudioStream> getStream(Identifier id, boolean looping) {
        return CompletableFuture.supplyAsync(() -> {
            InputStream input = ClassLoader.getSystemResourceAsStream("assets/" + id.getNamespace() + "/" + id.getPath());
            try {
                if (input == null) throw new FileNotFoundException("No sound file " + id);
                return new JOrbisAudioStream(input);
            } catch (IOException error) {
                throw new CompletionException(error);
            }
        });
    }
}
