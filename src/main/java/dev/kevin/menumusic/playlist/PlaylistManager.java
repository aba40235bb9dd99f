/*
 * Finds Ogg files under a music directory, measures their durations and groups them into
 * playlists, then hands the active playlist to a PlaylistOrder that decides what plays next.
 * reloadAsync runs the scan on one daemon thread and fills the duration map. rebuildPlaylists then
 * publishes new immutable lists and maps through atomic references, so readers see either the old
 * set or the new one. Rebuilds and playlist switches are synchronized, and each one resets the
 * order, because its positions index into the previous list.
 */
package dev.kevin.menumusic.playlist;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;

/** Owns the scanning, metadata and playback order of every Menu Music playlist. */
public final class PlaylistManager implements AutoCloseable {
  public static final String ALL_SONGS = "All Songs";
  private static final byte[] OGG_MAGIC = {'O', 'g', 'g', 'S'};

  private final Path musicDirectory;
  private final Logger logger;
  /**
   * A single daemon worker, so reloads run one at a time and never keep the JVM alive.
   */
  private final ExecutorService scanner =
      Executors.newSingleThreadExecutor(
          task -> {
            var thread = new Thread(task, "Menu Music Scanner");
            thread.setDaemon(true);
            return thread;
          });

  private final AtomicReference<List<Path>> allSongs = new AtomicReference<>(List.of());
  private final AtomicReference<Map<String, List<Path>>> playlists =
      new AtomicReference<>(Map.of(ALL_SONGS, List.of()));
  private final AtomicReference<Map<Path, Double>> durations =
      new AtomicReference<>(Map.of());

  private final PlaylistOrder order = new PlaylistOrder();
  private final Random random = new Random();

  /**
   * Holds a key of playlists; songs() falls back to every song when the key is absent.
   */
  private volatile String activePlaylist = ALL_SONGS;

  public PlaylistManager(Path musicDirectory, Logger logger) {
    this.musicDirectory = musicDirectory;
    this.logger = logger;
    try {
      Files.createDirectories(musicDirectory);
    } catch (IOException error) {
      logger.error("Could not create music directory {}", musicDirectory, error);
    }
  }

  public CompletableFuture<List<Path>> reloadAsync() {
    return CompletableFuture.supplyAsync(() -> scan(musicDirectory, logger), scanner)
        .thenApply(
            found -> {
              var discoveredDurations = new HashMap<Path, Double>();
              for (var song : found) {
                // A file whose duration cannot be read is stored as 0.0.
                discoveredDurations.put(song, OggMetadata.durationSeconds(song, logger));
              }
              durations.set(Map.copyOf(discoveredDurations));
              rebuildPlaylists(found);
              logger.info(
                  "Loaded {} Menu Music song(s) across {} folder playlist(s) from {}",
                  found.size(),
                  Math.max(0, playlistNames().size() - 1),
                  musicDirectory);
              return found;
            });
  }

  public static List<Path> scan(Path directory, Logger logger) {
    try {
      Files.createDirectories(directory);
      try (var entries = Files.walk(directory)) {
        return entries
            .filter(Files::isRegularFile)
            .filter(PlaylistManager::isOggName)
            .sorted(
                Comparator.comparing(
                    path -> directory.relativize(path).toString(),
                    String.CASE_INSENSITIVE_ORDER))
            .filter(path -> hasOggHeader(path, logger))
            .toList();
      }
    } catch (IOException | UncheckedIOException error) {
      // UncheckedIOException covers errors raised while the walk stream is read; either way the
      // result is an empty list.
      logger.error("Could not scan music directory {}", directory, error);
      return List.of();
    }
  }

  public static boolean isOggName(Path path) {
    return path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".ogg");
  }

  private static boolean hasOggHeader(Path path, Logger logger) {
    try (var input = Files.newInputStream(path)) {
      // readNBytes returns fewer bytes for a file under four bytes long, so such a file fails the
      // comparison.
      var header = input.readNBytes(OGG_MAGIC.length);
      if (Arrays.equals(header, OGG_MAGIC)) {
        return true;
      }
      logger.warn("Ignoring broken or non-OGG file: {}", path);
    } catch (IOException error) {
      logger.warn("Ignoring unreadable song {}: {}", path, error.getMessage());
    }
    return false;
  }

  private synchronized void rebuildPlaylists(List<Path> found) {
    var built = new LinkedHashMap<String, List<Path>>();
    built.put(ALL_SONGS, List.copyOf(found));

    // Every folder between a song and the music directory becomes a playlist: music/a/b/x.ogg
    // yields "a" and "a/b", both containing x.ogg, while songs in the directory root add none.
    var folders =
        found.stream()
            .flatMap(song -> ancestorsInsideMusicFolder(song.getParent()).stream())
            .distinct()
            .sorted(Comparator.comparing(this::playlistName, String.CASE_INSENSITIVE_ORDER))
            .toList();

    for (var folder : folders) {
      built.put(
          playlistName(folder),
          found.stream().filter(song -> song.startsWith(folder)).toList());
    }

    allSongs.set(List.copyOf(found));
    playlists.set(Collections.unmodifiableMap(new LinkedHashMap<>(built)));

    // A playlist that vanished on reload drops back to All Songs, and the order is reset in every
    // case because its indices point into the old list.
    if (!built.containsKey(activePlaylist)) {
      activePlaylist = ALL_SONGS;
    }
    order.reset(built.get(activePlaylist));
  }

  private List<Path> ancestorsInsideMusicFolder(Path folder) {
    var ancestors = new ArrayList<Path>();
    for (var current = folder;
        current != null && current.startsWith(musicDirectory);
        current = current.getParent()) {
      // The music directory itself is excluded, and the startsWith test ends the walk for folders
      // outside it.
      if (current.equals(musicDirectory)) {
        break;
      }
      ancestors.add(current);
    }
    return ancestors;
  }

  private String playlistName(Path folder) {
    return musicDirectory.relativize(folder).toString().replace('\\', '/');
  }

  public Optional<Path> next(boolean shuffle, boolean repeat) {
    return order.next(shuffle, repeat, random);
  }

  public Optional<Path> previous() {
    return order.previous();
  }

  public boolean select(Path track) {
    // Only a track in the active playlist can be selected.
    return songs().contains(track) && order.select(track);
  }

  public List<Path> songs() {
    return playlists.get().getOrDefault(activePlaylist, allSongs.get());
  }

  public List<Path> allSongs() {
    return allSongs.get();
  }

  public List<String> playlistNames() {
    return List.copyOf(playlists.get().keySet());
  }

  /**
   * An unknown name still switches to All Songs and restarts the order, but returns false.
   */
  public synchronized boolean setActivePlaylist(String name) {
    if (!playlists.get().containsKey(name)) {
      activePlaylist = ALL_SONGS;
      order.reset(songs());
      return false;
    }
    activePlaylist = name;
    order.reset(songs());
    return true;
  }

  public String activePlaylist() {
    return activePlaylist;
  }

  public Path musicDirectory() {
    return musicDirectory;
  }

  /**
   * relativize throws IllegalArgumentException when the two paths cannot be related, so the bare
   * file name is used instead.
   */
  public String key(Path song) {
    try {
      return musicDirectory.relativize(song).toString().replace('\\', '/');
    } catch (IllegalArgumentException error) {
      return song.getFileName().toString();
    }
  }

  public double duration(Path song) {
    return durations.get().getOrDefault(song, 0.0D);
  }

  /**
   * An exact relative key wins. Otherwise the first song with that file name in sorted order
   * matches, which picks one of several same-named files in different folders.
   */
  public Optional<Path> resolve(String savedKey) {
    if (savedKey == null || savedKey.isBlank()) {
      return Optional.empty();
    }
    var exact = allSongs.get().stream().filter(song -> key(song).equals(savedKey)).findFirst();
    if (exact.isPresent()) {
      return exact;
    }
    return allSongs.get().stream()
        .filter(song -> song.getFileName().toString().equals(savedKey))
        .findFirst();
  }

  @Override
  public void close() {
    // Interrupts a scan in progress; the executor then rejects any further reloadAsync call.
    scanner.shutdownNow();
  }
}
