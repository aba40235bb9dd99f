/*
 * Plays songs from files on disk as Minecraft sounds, driven once per client tick by tick. tick
 * asks PlaybackPolicy whether music may play, then starts, fades, crossfades, pauses or resumes,
 * and hands each real start to start, which registers the file under a fresh sound id and fetches
 * the engine's channel handle. Starts and crossfades are first queued, then retried on later
 * ticks, with twenty ticks between tries and at most three tries. Two slots, current and outgoing,
 * each with its own sound, path, handle, gain and filter, hold the incoming and departing songs
 * during a crossfade. The song and position are copied into the config and saved every 200 ticks
 * so a later launch can resume them.
 */
package dev.kevin.menumusic.audio;

import com.mojang.blaze3d.audio.Channel;

import dev.kevin.menumusic.MenuMusicClient;
import dev.kevin.menumusic.config.ConfigManager;
import dev.kevin.menumusic.config.MenuMusicConfig;
import dev.kevin.menumusic.mixin.ChannelHandleAccessor;
import dev.kevin.menumusic.mixin.SoundEngineAccessor;
import dev.kevin.menumusic.mixin.SoundManagerAccessor;
import dev.kevin.menumusic.playlist.PlaylistManager;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.Identifier;

public final class PlaybackController implements AutoCloseable {
    private final ConfigManager configManager;
    private final PlaylistManager playlist;
    /**
     * Numbers each new sound id, track_1, track_2 and so on, so a registry entry left by one song
     * never shares a key with the next.
     */
    private final AtomicLong streamIds = new AtomicLong();
    /**
     * Each slot owns one filter; a crossfade moves this one into outgoingFilter and gives the new
     * song a fresh instance.
     */
    private EfxLowPass currentFilter = new EfxLowPass();
    private EfxLowPass outgoingFilter;
    private MenuMusicSound current;
    private Path currentPath;
    private Path queuedPath;
    /**
     * volatile so a thread calling shouldBlockUnpause sees the latest handle.
     */
    private volatile ChannelAccess.ChannelHandle currentHandle;
    private float currentGain;
    /**
     * Reset to -1 on every start so tick's change check applies the muffle again for the new
     * sound.
     */
    private float lastMuffle = -1f;
    private MenuMusicSound outgoing;
    private Path outgoingPath;
    private volatile ChannelAccess.ChannelHandle outgoingHandle;
    private float outgoingGain;
    private float outgoingStartGain;
    private int crossfadeTicksTotal;
    private int crossfadeTicksRemaining;
    private boolean fadingOut;
    private volatile boolean userPaused;
    private volatile boolean policyPaused;
    /**
     * Compared by reference only, to notice that the world or the server connection object has
     * been replaced.
     */
    private Object lastLevelIdentity;
    private Object lastConnectionIdentity;
    private boolean sawFirstTick;
    private int transitionGraceTicks;
    private Path transitionPinnedPath;
    private int age;
    /**
     * Position in the song in ticks at 20 per second, so 1200 ticks is 60 seconds; restarts and
     * saved sessions resume from it.
     */
    private long playbackTicks;
    private int overlayTicks;
    private boolean restoreAttempted;
    private int sessionSaveTicks;
    /**
     * A start waiting to be tried, with the offset to resume from and whether it should begin
     * paused.
     */
    private Path pendingStartPath;
    private long pendingStartResumeTicks;
    private boolean pendingStartPaused;
    private int startRetryTicks, startFailureCount;
    private Path pendingCrossfadePath;
    private int crossfadeRetryTicks, crossfadeFailureCount;

    public PlaybackController(ConfigManager configManager, PlaylistManager playlist) {
        this.configManager = configManager;
        this.playlist = playlist;
    }

    /**
     * The order matters: world changes are noted first, then a saved session is restored once,
     * then pause states, then starts, fades, crossfade scheduling and the end-of-song check.
     */
    public void tick(Minecraft client) {
        if (overlayTicks > 0) overlayTicks--;
        MenuMusicConfig config = configManager.get();
        boolean inGame = client.level != null;
        Object levelIdentity = client.level;
        Object connectionIdentity = client.getConnection();
        // Pin the active song for a while after a world or connection change so it can be resumed.
        if (sawFirstTick && (levelIdentity != lastLevelIdentity
                || connectionIdentity != lastConnectionIdentity)) {
            transitionGraceTicks = 400; transitionPinnedPath = currentPath != null ? currentPath : queuedPath;
        }
        lastLevelIdentity = levelIdentity; lastConnectionIdentity = connectionIdentity; sawFirstTick = true;
        if (transitionGraceTicks > 0 && --transitionGraceTicks == 0) {
            transitionPinnedPath = null;
        }
        // false is passed for userPaused so eligibility reflects only config and world state; the
        // user's pause is handled separately below.
        boolean eligible = PlaybackPolicy.shouldPlay(config, inGame, false, playlist.songs().size());
        boolean shouldPlay = eligible && !userPaused;
        if (config.shouldSuppressVanillaMusic(userPaused)) client.getMusicManager().stopPlaying();
        // Tried once, before any playlist pick, so the saved song wins over playlist.next;
        // restoreSession returns true whenever the saved song resolves, even if its first start
        // failed and was left queued.
        if (current == null && eligible
                && !restoreAttempted && !playlist.songs().isEmpty()) {
            restoreAttempted = true;
            if (restoreSession(client)) return;
        }
        // Runs even while paused, so the saved paused flag and position keep being written.
        maybePersistSession();
        if (userPaused) {
            enforcePausedState();
            return;
        }
        if (!eligible) {
            // Marked policy-paused only when a song exists, so becoming eligible later resumes
            // that song rather than restarting an empty slot.
            policyPaused = current != null;
            enforcePausedState();
            return;
        }
        if (policyPaused) {
            policyPaused = false;
            // A live channel is just unpaused; age is reset so the ten-tick guard before the
            // end-of-song check starts over.
            if (currentHandle != null && !currentHandle.isStopped()) {
                currentHandle.execute(Channel::unpause);
                if (outgoingHandle != null && !outgoingHandle.isStopped()) outgoingHandle.execute(Channel::unpause);
                age = 0;
            } else {
                // The channel died while paused, so the song is restarted at the same position;
                // transitionPinnedPath covers a song lost during a world change.
                Path resumePath = currentPath != null ? currentPath : transitionPinnedPath;
                // playbackTicks is read before stopNow, which resets it to zero.
                long resumeTicks = playbackTicks; stopNow(client);
                queueStart(resumePath, resumeTicks, false); attemptPendingStart(client);
            }
        }
        if (current == null) {
            if (shouldPlay) {
                if (pendingStartPath == null) {
                    // A track chosen by selectTrack while playback was not allowed takes priority
                    // over the next playlist pick.
                    Path selected = queuedPath != null
                            ? consumeQueued() : playlist.next(config.shuffle, config.repeatPlaylist).orElse(null);
                    queueStart(selected, 0L, false);
                }
                attemptPendingStart(client);
            }
            return;
        }
        // Both counters advance only while a song is playing.
        age++; playbackTicks++;
        if (outgoing != null) {
            advanceCrossfade(client);
        } else if (fadingOut) {
            // Fade length is fadeSeconds times 20, at least 1 tick, and the step is the target
            // over that length but at least 0.001; for 2 seconds and a target of 0.8 that is 40
            // ticks of 0.02 each.
            int fadeTicks = Math.max(1, (int) Math.round(config.fadeSeconds * 20.0));
            float step = Math.max(0.001f, targetVolume(currentPath) / fadeTicks);
            currentGain = Math.max(0f, currentGain - step);
            current.setVolume(currentGain);
            if (currentGain <= 0.0001f) {
                // A fade-out is only begun when there is no next song, so the saved session is
                // cleared too.
                stopNow(client); clearSession(true);
            }
            return;
        } else {
            // Fades in toward the target; if the target drops below the current gain, min makes
            // the gain jump straight down to it.
            int fadeTicks = Math.max(1, (int) Math.round(config.fadeSeconds * 20.0));
            float target = targetVolume(currentPath);
            float step = Math.max(0.001f, target / fadeTicks);
            currentGain = Math.min(target, currentGain + step);
            current.setVolume(currentGain);
        }
        // The filter is reapplied only when muffle has moved by more than 0.001 since the last
        // apply.
        if (Math.abs(config.muffle() - lastMuffle) > 0.001f) {
            lastMuffle = config.muffle();
            currentFilter.apply(currentHandle, lastMuffle);
            if (outgoingFilter != null) {
                outgoingFilter.apply(outgoingHandle, lastMuffle);
            }
        }
        if (outgoing == null && config.crossfadeSeconds > 0) {
            // A crossfade already waiting is retried first; on success the end-of-song check is
            // skipped for this tick.
            if (pendingCrossfadePath != null && attemptPendingCrossfade(client)) return;
            double duration = playlist.duration(currentPath);
            // For a 180-second song at 3500 ticks, 175 seconds have played and 5 remain, so a
            // crossfade of 6 seconds begins now; a duration of 0 or less skips this.
            double remaining = duration - playbackTicks / 20.0;
            if (pendingCrossfadePath == null && duration > 0 && remaining > 0
                    && remaining <= config.crossfadeSeconds) {
                // playlist.next is called once; while pendingCrossfadePath is set, the same pick
                // is retried rather than the playlist moving on again.
                Optional<Path> selected = playlist.next(config.shuffle, config.repeatPlaylist);
                if (selected.isPresent()) {
                    queueCrossfade(selected.get());
                    if (attemptPendingCrossfade(client)) return;
                }
            }
        }
        ExternalAudioRegistry.Track streamTrack = ExternalAudioRegistry
                .find(current.getSound().getPath()).orElse(null);
        // The song counts as finished either when the sound manager no longer reports it active or
        // when its stream reports its last buffers drained.
        boolean inactive = !client.getSoundManager().isActive(current);
        boolean finalBuffersDrained = streamTrack != null
                && streamTrack.finalBuffersDrained();
        // The first ten ticks after a start or unpause are ignored, giving the engine time to
        // report the sound active.
        if (age > 10 && (inactive || finalBuffersDrained)) {
            Path interruptedPath = currentPath; long resumeTicks = playbackTicks;
            // A stream that ended moves on to the next song, preferring a crossfade target already
            // waiting; any other stop restarts the same song where it was.
            boolean endedNaturally = streamTrack != null && streamTrack.ended();
            stopNow(client);
            if (shouldPlay) {
                if (endedNaturally) {
                    Path selected = pendingCrossfadePath != null ? pendingCrossfadePath
                            : playlist.next(config.shuffle, config.repeatPlaylist).orElse(null);
                    clearPendingCrossfade();
                    if (selected == null) clearSession(true);
                    else { queueStart(selected, 0L, false); attemptPendingStart(client); }
                } else { queueStart(interruptedPath != null ? interruptedPath : transitionPinnedPath,
                        resumeTicks, false); attemptPendingStart(client); }
            }
        }
    }

    /**
     * Linear crossfade: with 100 total ticks and 75 left, progress is 0.25, so outgoing plays at
     * its start gain times 0.75 (capped at its own target) and current at its target times 0.25.
     */
    private void advanceCrossfade(Minecraft client) {
        crossfadeTicksRemaining = Math.max(0, crossfadeTicksRemaining - 1);
        float progress = 1f - (float) crossfadeTicksRemaining
                / Math.max(1, crossfadeTicksTotal);
        outgoingGain = Math.min(targetVolume(outgoingPath),
                outgoingStartGain * (1f - progress));
        outgoing.setVolume(outgoingGain);
        currentGain = targetVolume(currentPath) * progress;
        current.setVolume(currentGain);
        if (crossfadeTicksRemaining == 0) stopOutgoing(client);
    }

    private Path consumeQueued() {
        Path path = queuedPath;
        queuedPath = null;
        return path;
    }

    /**
     * Starts from the beginning of the song.
     */
    private boolean start(Minecraft client, Optional<Path> selected) {
        return start(client, selected, 0L);
    }

    /**
     * Returns true only when the engine accepted the sound; on failure no slot field is touched,
     * so callers can roll back or retry safely.
     */
    private boolean start(Minecraft client, Optional<Path> selected, long resumeTicks) {
        if (selected.isEmpty()) return false;
        Path selectedPath = selected.get();
        Identifier soundId = Identifier.fromNamespaceAndPath(MenuMusicClient.MOD_ID,
                "external/track_" + streamIds.incrementAndGet());
        MenuMusicSound instance = new MenuMusicSound(soundId);
        // Maps the new sound's path to the file and the start offset in seconds; resumeTicks of
        // 600 gives 30.0.
        ExternalAudioRegistry.register(instance.getSound().getPath(), selectedPath, resumeTicks / 20.0);
        // Starts silent so tick's fade-in or advanceCrossfade ramps it up.
        instance.setVolume(0);
        SoundManager manager = client.getSoundManager();
        SoundEngine.PlayResult result = manager.play(instance);
        if (result == SoundEngine.PlayResult.NOT_STARTED) {
            ExternalAudioRegistry.unregister(instance.getSound().getPath());
            MenuMusicClient.LOGGER.warn("Could not start song {}", selectedPath);
            return false;
        }
        current = instance; currentPath = selectedPath;
        currentGain = 0;
        age = 0;
        playbackTicks = Math.max(0L, resumeTicks);
        fadingOut = false; lastMuffle = -1f;
        // The accessors reach the engine's map from sound to channel handle, which pause, unpause
        // and the filter all need.
        SoundEngine engine = ((SoundManagerAccessor) manager).menuMusic$getSoundEngine();
        Map<?, ChannelAccess.ChannelHandle> channels = ((SoundEngineAccessor) engine).menuMusic$getInstanceToChannel();
        currentHandle = channels.get(instance);
        currentFilter.apply(currentHandle, configManager.get().muffle());
        // Clearing the pending start here ends the retry loop whichever path asked for this start.
        overlayTicks = 100; clearPendingStart(); updateSessionFields();
        MenuMusicClient.LOGGER.info("Now playing {}", currentPath.getFileName());
        return true;
    }

    /**
     * A saved song that no longer resolves wipes the saved fields and saves them, so later
     * launches do not try it again.
     */
    private boolean restoreSession(Minecraft client) {
        MenuMusicConfig config = configManager.get();
        if (config.resumeSong.isBlank()) return false;
        Optional<Path> saved = playlist.resolve(config.resumeSong);
        if (saved.isEmpty()) {
            config.resumeSong = ""; config.resumeSeconds = 0; config.resumePaused = false;
            configManager.save(); return false;
        }
        Path song = saved.get(); playlist.select(song);
        boolean savedPaused = config.resumePaused;
        // Seconds become ticks by rounding: 12.34 seconds gives 247 ticks.
        queueStart(song, Math.round(config.resumeSeconds * 20.0), savedPaused);
        if (!attemptPendingStart(client)) return true;
        MenuMusicClient.LOGGER.info("Restored {} at {} second(s){}",
                song.getFileName(), Math.round(config.resumeSeconds), savedPaused ? " (paused)" : "");
        return true;
    }

    /**
     * Asking again for the same song and offset keeps the running retry countdown and failure
     * count, so tick can call this every tick without resetting the backoff.
     */
    private void queueStart(Path song, long resumeTicks, boolean paused) {
        if (song == null) return;
        if (!song.equals(pendingStartPath) || pendingStartResumeTicks != resumeTicks) {
            pendingStartPath = song; pendingStartResumeTicks = Math.max(0L, resumeTicks);
            pendingStartPaused = paused; startRetryTicks = 0; startFailureCount = 0;
        }
    }

    /**
     * Waits out the countdown, then tries once; after a failure it waits 20 ticks, and a third
     * failure drops the song. On success the queued paused flag is applied to the new sound at
     * once.
     */
    private boolean attemptPendingStart(Minecraft client) {
        if (pendingStartPath == null) return false;
        if (startRetryTicks > 0) { startRetryTicks--; return false; }
        Path song = pendingStartPath; long resumeTicks = pendingStartResumeTicks;
        boolean paused = pendingStartPaused;
        if (start(client, Optional.of(song), resumeTicks)) {
            userPaused = paused; if (paused) enforcePausedState(); return true;
        }
        pendingStartPath = song; pendingStartResumeTicks = resumeTicks;
        pendingStartPaused = paused; startFailureCount++;
        if (startFailureCount >= 3) {
            MenuMusicClient.LOGGER.warn("Skipping {} after {} delayed start failures",
                    song, startFailureCount); clearPendingStart();
        } else {
            startRetryTicks = 20;
            MenuMusicClient.LOGGER.warn("Retrying {} in one second instead of advancing the playlist", song);
        }
        return false;
    }

    private void clearPendingStart() {
        pendingStartPath = null; pendingStartResumeTicks = 0L;
        pendingStartPaused = false; startRetryTicks = 0; startFailureCount = 0;
    }

    /**
     * Writes to disk every 200 ticks, 10 seconds at 20 per second, while a song is current.
     */
    private void maybePersistSession() {
        if (currentPath == null) {
            return;
        }

        if (++sessionSaveTicks >= 200) {
            persistSession(true);
        }
    }

    /**
     * Updates the config in memory only; persistSession adds the disk write.
     */
    private void updateSessionFields() {
        if (currentPath == null) return;
        MenuMusicConfig config = configManager.get();
        // 1230 ticks is saved as 61.5 seconds under the playlist's key for the file.
        config.resumeSong = playlist.key(currentPath); config.resumeSeconds = Math.max(0.0, playbackTicks / 20.0);
        config.resumePaused = userPaused || policyPaused;
    }

    private void persistSession(boolean saveToDisk) {
        updateSessionFields(); sessionSaveTicks = 0; if (saveToDisk) configManager.save();
    }

    private void clearSession(boolean saveToDisk) {
        MenuMusicConfig config = configManager.get(); config.resumeSong = "";
        config.resumeSeconds = 0; config.resumePaused = false; sessionSaveTicks = 0;
        if (saveToDisk) configManager.save();
    }

    /**
     * Moves the playing song into the outgoing slot, then starts the new one in current; any
     * earlier outgoing song is stopped first so at most two sounds play.
     */
    private boolean startCrossfade(Minecraft client, Path selected) {
        if (selected == null) return false;
        if (current == null) return false;

        stopOutgoing(client);
        outgoing = current;
        outgoingPath = currentPath;
        outgoingHandle = currentHandle;
        outgoingGain = currentGain;
        outgoingStartGain = currentGain;
        outgoingFilter = currentFilter;

        current = null;
        currentPath = null;
        currentHandle = null;
        currentGain = 0;
        // The new song needs its own filter because the old one now belongs to the outgoing slot.
        currentFilter = new EfxLowPass();

        // On failure the old song goes back to current unchanged; its age and playbackTicks were
        // never touched, since start changes them only on success.
        if (!start(client, Optional.of(selected))) {
            current = outgoing;
            currentPath = outgoingPath;
            currentHandle = outgoingHandle;
            currentGain = outgoingGain;
            currentFilter = outgoingFilter;
            outgoing = null;
            outgoingPath = null;
            outgoingHandle = null;
            outgoingFilter = null;
            return false;
        }
        // Crossfade length in ticks, at least 1: 3 seconds gives 60.
        crossfadeTicksTotal = Math.max(1,
                (int) Math.round(configManager.get().crossfadeSeconds * 20));
        crossfadeTicksRemaining = crossfadeTicksTotal;

        return true;
    }

    /**
     * The same song keeps its retry counters; a different song starts counting afresh.
     */
    private void queueCrossfade(Path song) {
        if (song == null) return;
        if (!song.equals(pendingCrossfadePath)) {
            pendingCrossfadePath = song; crossfadeRetryTicks = 0; crossfadeFailureCount = 0;
        }
    }

    /**
     * Same retry pattern as attemptPendingStart: 20 ticks between tries, dropped after the third
     * failure.
     */
    private boolean attemptPendingCrossfade(Minecraft client) {
        if (pendingCrossfadePath == null || current == null) return false;
        if (crossfadeRetryTicks > 0) { crossfadeRetryTicks--; return false; }
        Path selected = pendingCrossfadePath;
        if (startCrossfade(client, selected)) { clearPendingCrossfade(); return true; }
        crossfadeFailureCount++;
        if (crossfadeFailureCount >= 3) {
            MenuMusicClient.LOGGER.warn("Could not crossfade to {} after three delayed attempts", selected);
            clearPendingCrossfade();
        } else crossfadeRetryTicks = 20;
        return false;
    }

    private void clearPendingCrossfade() {
        pendingCrossfadePath = null; crossfadeRetryTicks = 0; crossfadeFailureCount = 0;
    }

    /**
     * queuedPath is cleared so nothing is started once the fade reaches silence.
     */
    private void beginFadeOut() {
        queuedPath = null;
        fadingOut = true;
    }

    /**
     * Releases the filter and unregisters the stream along with stopping the sound, then resets
     * position and age so the next song starts counting from zero.
     */
    private void stopCurrent(Minecraft client) {
        if (current == null) return;
        currentFilter.release(currentHandle);
        client.getSoundManager().stop(current);
        current.markStopped();
        ExternalAudioRegistry.unregister(current.getSound().getPath());
        current = null;
        currentHandle = null;
        currentPath = null;
        currentGain = 0;
        currentFilter = new EfxLowPass();
        age = 0;
        playbackTicks = 0L;
    }

    private void stopOutgoing(Minecraft client) {
        if (outgoing == null) return;
        if (outgoingFilter != null) outgoingFilter.release(outgoingHandle);
        client.getSoundManager().stop(outgoing);
        outgoing.markStopped();
        ExternalAudioRegistry.unregister(outgoing.getSound().getPath());
        outgoing = null;
        outgoingPath = null;
        outgoingHandle = null;
        outgoingFilter = null;
        outgoingGain = 0;
        outgoingStartGain = 0;
        crossfadeTicksTotal = 0;
        crossfadeTicksRemaining = 0;
    }

    /**
     * Also clears policyPaused and fadingOut, so callers read any state they still need before
     * calling it.
     */
    private void stopNow(Minecraft client) {
        stopCurrent(client);
        stopOutgoing(client);
        fadingOut = false;
        policyPaused = false;
    }

    public void next(Minecraft client) {
        Path selected = playlist.next(configManager.get().shuffle, configManager.get().repeatPlaylist)
                .orElse(null);
        selectTrack(client, selected);
    }

    public void previous(Minecraft client) {
        Path selected = playlist.previous().orElse(null);
        selectTrack(client, selected);
    }

    /**
     * Does nothing when playlist.select rejects the track.
     */
    public void play(Minecraft client, Path track) {
        if (playlist.select(track)) selectTrack(client, track);
    }

    /**
     * If a song is audibly playing, it crossfades to the pick or fades out when there is none;
     * otherwise it stops at once and starts the pick if playback is allowed, else keeps it in
     * queuedPath for tick.
     */
    private void selectTrack(Minecraft client, Path selected) {
        clearPendingStart(); clearPendingCrossfade();
        boolean wasPaused = userPaused || policyPaused;
        userPaused = false;
        if (current != null && !wasPaused) {
            if (selected != null) {
                queueCrossfade(selected); attemptPendingCrossfade(client);
            } else beginFadeOut();
            return;
        }
        stopNow(client);
        if (isEligible(client)) {
            queueStart(selected, 0L, false);
            attemptPendingStart(client);
        }
        else queuedPath = selected;
    }

    /**
     * Pausing pauses both channels and saves. Resuming stays silent as policy-paused when playback
     * is not allowed, unpauses a live channel, or restarts a stopped one at its position, falling
     * back to the next playlist song.
     */
    public void togglePause(Minecraft client) {
        if (!userPaused) {
            userPaused = true; overlayTicks = 100;
            if (currentHandle != null) currentHandle.execute(Channel::pause);
            if (outgoingHandle != null) outgoingHandle.execute(Channel::pause);
            persistSession(true); return;
        }
        userPaused = false; overlayTicks = 100;
        if (!isEligible(client)) { policyPaused = true; persistSession(true); return; }
        policyPaused = false;
        if (currentHandle != null && !currentHandle.isStopped()) {
            currentHandle.execute(Channel::unpause);
            if (outgoingHandle != null && !outgoingHandle.isStopped()) outgoingHandle.execute(Channel::unpause);
            age = 0; persistSession(true); return;
        }
        Path pausedPath = currentPath != null ? currentPath : queuedPath;
        long resumeTicks = playbackTicks; stopNow(client); queuedPath = null;
        if (pausedPath != null) queueStart(pausedPath, resumeTicks, false);
        else queueStart(playlist.next(
                configManager.get().shuffle, configManager.get().repeatPlaylist).orElse(null), 0L, false);
        attemptPendingStart(client);
        persistSession(true);
    }

    /**
     * The same check tick uses, with the user's pause left out.
     */
    private boolean isEligible(Minecraft client) {
        return PlaybackPolicy.shouldPlay(configManager.get(), client.level != null,
                false, playlist.songs().size());
    }

    /**
     * Called on every paused tick, so a channel resumed by other code is paused again.
     */
    private void enforcePausedState() {
        if (currentHandle != null && !currentHandle.isStopped()) currentHandle.execute(Channel::pause);
        if (outgoingHandle != null && !outgoingHandle.isStopped()) outgoingHandle.execute(Channel::pause);
    }

    public boolean isUserPaused() {
        return userPaused;
    }

    /**
     * Used to refuse an unpause of a channel that belongs to either slot while paused by the user
     * or by policy; channels are matched by reference.
     */
    public boolean shouldBlockUnpause(Channel channel) {
        if (!userPaused && !policyPaused) return false;
        return matchesChannel(currentHandle, channel)
                || matchesChannel(outgoingHandle, channel);
    }

    private boolean matchesChannel(ChannelAccess.ChannelHandle handle, Channel channel) {
        return handle != null && !handle.isStopped()
                && ((ChannelHandleAccessor) handle).menuMusic$getChannel() == channel;
    }

    /**
     * Shown for 100 ticks after a start or a pause toggle, and only while a song is current.
     */
    public boolean shouldShowOverlay() {
        return overlayTicks > 0 && currentPath != null;
    }

    public String overlayTitle() {
        return !userPaused && !policyPaused ? "Now Playing" : "Paused";
    }

    public String currentSongName() {
        if (currentPath == null) return "No song playing";
        String name = currentPath.getFileName().toString();

        // The extension is matched in any case: "Theme.OGG" gives "Theme".
        return name.toLowerCase(Locale.ROOT).endsWith(".ogg")
                ? name.substring(0, name.length() - 4)
                : name;
    }

    /**
     * A per-song volume stored under the playlist key wins over one stored under the bare file
     * name; the result is scaled by the master volume, so 0.5 times 0.8 gives 0.4.
     */
    private float targetVolume(Path song) {
        if (song == null) return 0f;
        MenuMusicConfig config = configManager.get();
        String key = playlist.key(song);
        float individual = config.songVolumes.containsKey(key)
                ? config.songVolume(key)
                : config.songVolume(song.getFileName().toString());
        return config.volume() * individual;
    }

    public String muffleStatus() {
        return currentFilter.status();
    }

    /**
     * Without a crossfade the gain jumps to the new target; during one, both gains can only go
     * down so the fade curves keep control.
     */
    public void applyLiveSettings(Minecraft client) {
        MenuMusicConfig config = configManager.get();

        if (current != null) {
            float target = targetVolume(currentPath);
            currentGain = outgoing == null
                    ? target : Math.min(currentGain, target);
            current.setVolume(currentGain);
            lastMuffle = config.muffle();
            currentFilter.apply(currentHandle, lastMuffle);
        }

        if (outgoing != null) {
            outgoingGain = Math.min(outgoingGain, targetVolume(outgoingPath));
            outgoing.setVolume(outgoingGain);
            if (outgoingFilter != null) {
                outgoingFilter.apply(outgoingHandle, config.muffle());
            }
        }
    }

    /**
     * The session is saved before stopNow, which clears the path and position it reads.
     */
    @Override
    public void close() {
        Minecraft client = Minecraft.getInstance();
        persistSession(true);
        if (client != null) stopNow(client);
        ExternalAudioRegistry.clear();
        playlist.close();
    }
}
