// Stand-in for Minecraft's AudioStream: decoded PCM, read in pieces.
package net.minecraft.client.sounds;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

public interface AudioStream extends Closeable {
    AudioFormat getFormat();

    /** Up to {@code capacity} bytes of whole frames; an empty buffer at the end of the stream. */
    ByteBuffer read(int capacity) throws IOException;
}
