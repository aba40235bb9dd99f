/*
 * Tracks the position within one list of tracks in sequential or shuffled mode, and keeps a
 * history of played indices for stepping back. reset must be called with each new list, because
 * the shuffle permutation, the history and both positions all hold indices into it. Every method
 * is synchronized on the instance.
 */
package dev.kevin.menumusic.playlist;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Random;

/** Owns the playlist-position logic, independent of Minecraft and audio decoding. */
public final class PlaylistOrder {
  private List<Path> tracks = List.of();
  private List<Integer> shuffled = List.of();
  private final List<Integer> history = new ArrayList<>();
  private int sequentialIndex = -1;
  private int shufflePosition = -1;

  public synchronized void reset(List<Path> newTracks) {
    tracks = List.copyOf(newTracks);
    shuffled = List.of();
    history.clear();
    sequentialIndex = -1;
    shufflePosition = -1;
  }

  public synchronized Optional<Path> next(boolean shuffle, boolean repeat, Random random) {
    if (tracks.isEmpty()) {
      return Optional.empty();
    }

    if (!shuffle) {
      // With three tracks at index 2 the candidate is 3; repeat wraps it to 0, otherwise nothing
      // plays.
      var candidate = sequentialIndex + 1;
      if (candidate >= tracks.size()) {
        if (!repeat) {
          return Optional.empty();
        }
        candidate = 0;
      }
      sequentialIndex = candidate;
      history.add(candidate);
      return Optional.of(tracks.get(candidate));
    }

    // A new permutation is built when none matches the list or the current one is used up; without
    // repeat, a used-up permutation ends playback instead of starting another.
    if (shuffled.size() != tracks.size() || shufflePosition + 1 >= shuffled.size()) {
      if (!repeat && !shuffled.isEmpty()) {
        return Optional.empty();
      }
      var indices = new ArrayList<Integer>();
      for (var index = 0; index < tracks.size(); index++) {
        indices.add(index);
      }
      Collections.shuffle(indices, random);
      // With more than one track, this swap keeps the track that just played from opening the new
      // round.
      if (!history.isEmpty() && indices.size() > 1 && indices.getFirst().equals(history.getLast())) {
        Collections.swap(indices, 0, 1);
      }
      shuffled = indices;
      shufflePosition = -1;
    }
    var selected = shuffled.get(++shufflePosition);
    history.add(selected);
    return Optional.of(tracks.get(selected));
  }

  public synchronized Optional<Path> previous() {
    if (history.size() < 2 || tracks.isEmpty()) {
      return Optional.empty();
    }
    // Drops the current track; the shuffle position is left unchanged.
    history.removeLast();
    var previous = history.getLast();
    sequentialIndex = previous;
    return Optional.of(tracks.get(previous));
  }

  public synchronized boolean select(Path track) {
    var selected = tracks.indexOf(track);
    if (selected < 0) {
      return false;
    }
    sequentialIndex = selected;
    // Clearing the permutation makes the next shuffled call build a fresh one.
    shuffled = List.of();
    shufflePosition = -1;
    history.add(selected);
    return true;
  }
}
