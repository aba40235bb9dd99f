/*
 * Plain settings object that Gson fills field by field. validate repairs out-of-range or missing
 * values in place, and the helpers turn stored percentages into fractions.
 */
package dev.kevin.menumusic.config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class MenuMusicConfig {
	public int version = 7;
	public boolean enabled = true;
	public boolean playInMenus = true;
	public boolean playInGame = false;
	public boolean vanillaMusicWhilePaused = false;
	public int volumePercent = 70;
	public int mufflePercent = 0;
	public boolean shuffle = false;
	public boolean repeatPlaylist = true;
	public double fadeSeconds = 1.5;
	public double crossfadeSeconds = 2.0;
	public Set<String> favorites = new HashSet<>();
	public Map<String, Integer> songVolumes = new HashMap<>();
	public String activePlaylist = "All Songs";
	public String resumeSong = "";
	public double resumeSeconds = 0.0D;
	public boolean resumePaused = false;

	public void validate() {
		// The version is forced to 7 whatever the file held.
		version = 7;
		volumePercent = Math.max(0, Math.min(100, volumePercent));
		mufflePercent = Math.max(0, Math.min(100, mufflePercent));
		// Non-finite values are reset first because Math.min and Math.max pass NaN through; after
		// that 12.0 clamps to 10.0 and -1.0 to 0.0.
		if (!Double.isFinite(fadeSeconds)) {
			fadeSeconds = 1.5D;
		}
		fadeSeconds = Math.max(0.0D, Math.min(10.0D, fadeSeconds));
		if (!Double.isFinite(crossfadeSeconds)) {
			crossfadeSeconds = 2.0D;
		}
		crossfadeSeconds = Math.max(0.0D, Math.min(10.0D, crossfadeSeconds));
		if (favorites == null) {
			favorites = new HashSet<>();
		}
		if (songVolumes == null) {
			songVolumes = new HashMap<>();
		}
		// Per-song volumes range up to 150 percent: a null entry becomes 100, 200 becomes 150 and
		// -5 becomes 0.
		songVolumes.replaceAll((song, value) -> Math.max(0, Math.min(150, value == null ? 100 : value)));
		if (activePlaylist == null || activePlaylist.isBlank()) {
			activePlaylist = "All Songs";
		}
		if (resumeSong == null) {
			resumeSong = "";
		}
		if (!Double.isFinite(resumeSeconds)) {
			resumeSeconds = 0.0D;
		}
		resumeSeconds = Math.max(0.0D, resumeSeconds);
	}

	public float volume() {
		return volumePercent / 100.0F;
	}

	public float muffle() {
		return mufflePercent / 100.0F;
	}

	public boolean shouldSuppressVanillaMusic(boolean menuMusicPaused) {
		// False only when disabled, or when menu music is paused and vanillaMusicWhilePaused is
		// set.
		return enabled && (!menuMusicPaused || !vanillaMusicWhilePaused);
	}

	public int songVolumePercent(String song) {
		// Songs without an entry play at 100 percent, so songVolume returns 1.0.
		return songVolumes.getOrDefault(song, 100);
	}

	public float songVolume(String song) {
		return songVolumePercent(song) / 100.0F;
	}
}
