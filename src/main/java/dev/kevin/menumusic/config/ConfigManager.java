/*
 * Keeps the mod's settings in memory and persists them as pretty-printed JSON at one path. load
 * reads the file, or writes defaults if it is missing; any read, parse or validation failure
 * copies the bad file aside and replaces it with defaults. save validates, writes a sibling
 * temporary file and moves it over the target. Every public method is synchronized, so get never
 * sees a half-loaded object.
 */
package dev.kevin.menumusic.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.kevin.menumusic.MenuMusicClient;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;

public final class ConfigManager {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private final Path path;
	/**
	 * Defaults stand until load runs, so get called before load returns a default config.
	 */
	private MenuMusicConfig config = new MenuMusicConfig();

	public ConfigManager(Path path) {
		this.path = path;
	}

	public synchronized MenuMusicConfig get() {
		return config;
	}

	public synchronized void load() {
		try {
			Files.createDirectories(path.getParent());
			if (!Files.exists(path)) {
				config = new MenuMusicConfig();
				save();
				return;
			}

			try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
				var loaded = GSON.fromJson(reader, MenuMusicConfig.class);
				// Gson yields null for an empty file or a literal null; throwing sends that case
				// to the same fallback as a parse error.
				if (loaded == null) {
					throw new IOException("Configuration contained JSON null");
				}
				loaded.validate();
				config = loaded;
			}
		} catch (Exception error) {
			MenuMusicClient.LOGGER.warn("Could not read {}; using defaults", path, error);
			backupMalformedFile();
			config = new MenuMusicConfig();
			save();
		}
	}

	public synchronized void save() {
		config.validate();
		// For config.json the temporary is config.json.tmp in the same directory.
		var temporary = path.resolveSibling(path.getFileName() + ".tmp");
		try {
			Files.createDirectories(path.getParent());
			try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
				GSON.toJson(config, writer);
			}
			try {
				Files.move(
						temporary,
						path,
						StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.ATOMIC_MOVE
				);
			} catch (IOException atomicUnsupported) {
				// Any failure of the atomic move falls back to a plain replacing move; if that
				// also fails, the outer catch only logs it.
				Files.move(
						temporary,
						path,
						StandardCopyOption.REPLACE_EXISTING
				);
			}
		} catch (IOException error) {
			MenuMusicClient.LOGGER.error("Could not save Menu Music configuration to {}", path, error);
		}
	}

	private void backupMalformedFile() {
		if (!Files.isRegularFile(path)) {
			return;
		}
		// The backup name always starts with config.broken- whatever the configured file is
		// called, and the millisecond stamp keeps successive backups apart.
		var backup = path.resolveSibling("config.broken-" + Instant.now().toEpochMilli() + ".json");
		try {
			Files.copy(path, backup, StandardCopyOption.REPLACE_EXISTING);
			MenuMusicClient.LOGGER.info("Backed up malformed configuration to {}", backup);
		} catch (IOException error) {
			MenuMusicClient.LOGGER.warn("Could not back up malformed configuration", error);
		}
	}
}
