/*
 * Unit tests of PlaylistOrder: sequential order wraps with repeat and ends without it, shuffle
 * plays every song once per cycle without the same song twice in a row, and previous and select
 * move through the history. next takes the shuffle flag, the repeat flag and the random source.
 */
package dev.kevin.menumusic.playlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PlaylistOrderTest {
    private static final Path A = Path.of("a.ogg");
    private static final Path B = Path.of("b.ogg");
    private static final Path C = Path.of("c.ogg");
    private final PlaylistOrder order = new PlaylistOrder();
    /**
     * Seed 7 makes every shuffle the same on each run.
     */
    private final Random random = new Random(7);

    @Test
    void sequentialWrapsWithRepeatAndEndsWithout() {
        order.reset(List.of(A, B));
        assertEquals(Optional.of(A), order.next(false, true, random));
        assertEquals(Optional.of(B), order.next(false, true, random));
        assertEquals(Optional.of(A), order.next(false, true, random));
        // Without repeat, the call after the last song gives empty instead of wrapping; an empty
        // list gives empty even with repeat.
        assertEquals(Optional.of(B), order.next(false, false, random));
        assertEquals(Optional.empty(), order.next(false, false, random));
        order.reset(List.of());
        assertEquals(Optional.empty(), order.next(false, true, random));
    }

    @Test
    void shufflePlaysEachSongOncePerCycleWithoutRepeatingAcrossCycles() {
        order.reset(List.of(A, B, C));
        Path last = null;
        for (int cycle = 0; cycle < 50; cycle++) {
            Set<Path> played = new HashSet<>();
            for (int song = 0; song < 3; song++) {
                // Fifty cycles of three draws: each cycle holds all three songs, and no draw
                // equals the one before, even across a cycle boundary.
                Path next = order.next(true, true, random).orElseThrow();
                assertNotEquals(last, next);
                played.add(last = next);
            }
            assertEquals(3, played.size());
        }
        // With the cycle just finished, a draw without repeat gives empty.
        assertEquals(Optional.empty(), order.next(true, false, random));
    }

    @Test
    void previousGoesBackThroughHistoryAndSelectMovesTheSequence() {
        order.reset(List.of(A, B, C));
        // With no history previous gives empty; after A and B it steps back to A, and next then
        // continues with B.
        assertEquals(Optional.empty(), order.previous());
        order.next(false, true, random);
        order.next(false, true, random);
        assertEquals(Optional.of(A), order.previous());
        assertEquals(Optional.of(B), order.next(false, true, random));
        // select moves the position to A, so next again gives B; a path not in the list is
        // refused.
        assertTrue(order.select(A));
        assertEquals(Optional.of(B), order.next(false, true, random));
        assertFalse(order.select(Path.of("other.ogg")));
    }
}
