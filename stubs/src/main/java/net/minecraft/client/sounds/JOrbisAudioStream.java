// Stand-in for Minecraft's JOrbisAudioStream: decodes an Ogg Vorbis stream with jorbis into 16-bit PCM.
package net.minecraft.client.sounds;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;

public final class JOrbisAudioStream implements AudioStream {
    private final InputStream input;
    private final SyncState sync = new SyncState();
    private final StreamState stream = new StreamState();
    private final Page page = new Page();
    private final Packet packet = new Packet();
    private final Info info = new Info();
    private final DspState dsp = new DspState();
    private final Block block = new Block(dsp);
    private final AudioFormat format;
    private boolean streamStarted;
    /** The granule position of the last page, once read: the stream's length in frames. */
    private long endFrame = Long.MAX_VALUE;
    private long framesRead;

    public JOrbisAudioStream(InputStream input) throws IOException {
        this.input = input;
        Comment comment = new Comment();
        sync.init();
        info.init();
        comment.init();
        for (int header = 0; header < 3; header++) {
            if (!nextPacket() || info.synthesis_headerin(comment, packet) < 0) throw new IOException("Not an Ogg Vorbis stream");
        }
        dsp.synthesis_init(info);
        block.init(dsp);
        format = new AudioFormat(info.rate, 16, info.channels, true, false);
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public ByteBuffer read(int capacity) throws IOException {
        ByteBuffer out = ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
        int frameSize = info.channels * 2;
        float[][][] pcm = new float[1][][];
        int[] offsets = new int[info.channels];
        while (out.remaining() >= frameSize && framesRead < endFrame) {
            int available = dsp.synthesis_pcmout(pcm, offsets);
            if (available > 0) {
                int frames = (int) Math.min(Math.min(available, out.remaining() / frameSize), endFrame - framesRead);
                for (int frame = 0; frame < frames; frame++) {
                    for (int channel = 0; channel < info.channels; channel++) {
                        float sample = pcm[0][channel][offsets[channel] + frame];
                        out.putShort((short) Math.max(-32768, Math.min(32767, Math.round(sample * 32767f))));
                    }
                }
                dsp.synthesis_read(frames);
                framesRead += frames;
            } else if (!nextPacket()) {
                break;
            } else if (block.synthesis(packet) == 0) {
                dsp.synthesis_blockin(block);
            }
        }
        return out.flip();
    }

    private boolean nextPacket() throws IOException {
        while (!streamStarted || stream.packetout(packet) != 1) {
            if (!nextPage()) return false;
        }
        return true;
    }

    private boolean nextPage() throws IOException {
        while (sync.pageout(page) != 1) {
            int offset = sync.buffer(4096);
            int count = input.read(sync.data, offset, 4096);
            if (count <= 0) return false;
            sync.wrote(count);
        }
        if (!streamStarted) stream.init(page.serialno());
        streamStarted = true;
        stream.pagein(page);
        // Decoding gives a few hundred frames past the end; the last page's granule position says where it is.
        if (page.eos() != 0) endFrame = page.granulepos();
        return true;
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
