/*
 * Keeps a thread-safe static map from stream identifier to Track, giving each identifier a file
 * path and a start offset. register replaces any earlier entry for the same identifier, and
 * unregister or clear remove entries. Track also records when playback reached its end, in
 * volatile fields, so a mark made on one thread is seen by readers on others.
 */
package dev.kevin.menumusic.audio;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/**
 * Maps sound identifiers to the external audio files and start offsets played for them.
 */
public final class ExternalAudioRegistry {
    public static final class Track {
        private final Path path;
        private final double startSeconds;
        private volatile boolean ended;
        private volatile long endedAtNanos;

        private Track(Path path, double startSeconds) {
            this.path = path;
            this.startSeconds = startSeconds;
        }

        public Path path() {
            return path;
        }

        public double startSeconds() {
            return startSeconds;
        }

        public boolean ended() {
            return ended;
        }

        /**
         * Only the first call records the time; later calls keep the original end time. The time
         * is written before the flag, so a reader that sees ended also sees the time.
         */
        public void markEnded() {
            if (!ended) {
                endedAtNanos = System.nanoTime();
                ended = true;
            }
        }

        /** True once 4.25 seconds have passed since the track ended. */
        public boolean finalBuffersDrained() {
            // Ended at nanos 0 and checked at 3,000,000,000 gives false; checked at 4,250,000,000
            // or later gives true.
            return ended && System.nanoTime() - endedAtNanos >= 4_250_000_000L;
        }
    }

    private static final Map<Identifier, Track> FILES = new ConcurrentHashMap<>();

    private ExternalAudioRegistry() {
    }

    public static void register(Identifier streamPath, Path file, double startSeconds) {
        // Negative offsets are stored as zero, so -2.5 becomes 0.0.
        FILES.put(streamPath, new Track(file, Math.max(0.0, startSeconds)));
    }

    public static Optional<Track> find(Identifier streamPath) {
        return Optional.ofNullable(FILES.get(streamPath));
    }

    public static void unregister(Identifier streamPath) {
        FILES.remove(streamPath);
    }

    public static void clear() {
        FILES.clear();
    }
}
