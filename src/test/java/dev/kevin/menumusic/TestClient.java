package dev.kevin.menumusic;

import static org.junit.jupiter.api.Assertions.fail;

import com.mojang.blaze3d.audio.Channel;

import dev.kevin.menumusic.mixin.ChannelHandleAccessor;
import dev.kevin.menumusic.mixin.SoundEngineAccessor;
import dev.kevin.menumusic.mixin.SoundManagerAccessor;
import dev.kevin.menumusic.playlist.PlaylistManager;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.main.Main;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;

/** Boots the stand-in client as its start does, in a game dir of the test's, and records the log. */
public final class TestClient implements AutoCloseable {
    private static final StringBuffer LOG = new StringBuffer();

    static {
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int value) {
                write(new byte[] {(byte) value}, 0, 1);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) {
                LOG.append(new String(bytes, offset, length, StandardCharsets.UTF_8));
                err.write(bytes, offset, length);
            }
        }, true, StandardCharsets.UTF_8));
    }

    public final Minecraft client;
    private final int logStart;

    private TestClient(Path gameDir) {
        logStart = LOG.length();
        client = Main.boot(gameDir);
        awaitStartUpScan();
        tickUntil(() -> log().contains("Menu Music song(s)"), 200);
    }

    /**
     * Waits, without ticking, until the scanner thread has run the start-up scan and applied the saved playlist,
     * which resets the play order: a song started in between would come round again.
     */
    private void awaitStartUpScan() {
        try {
            Field scanner = PlaylistManager.class.getDeclaredField("scanner");
            scanner.setAccessible(true);
            ((ExecutorService) scanner.get(mod().playlistManager())).submit(() -> { }).get();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /** Boots with the named test songs (optionally "folder/name.ogg=song.ogg") in the music folder. */
    public static TestClient boot(Path gameDir, String... songs) {
        for (String song : songs) {
            String[] target = song.split("=");
            copy("songs/" + target[target.length - 1], music(gameDir).resolve(target[0]));
        }
        return new TestClient(gameDir);
    }

    public static Path music(Path gameDir) {
        return gameDir.resolve("config/menu_music/music");
    }

    public static void write(Path file, String text) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    private static void copy(String resource, Path target) {
        try (var input = TestClient.class.getClassLoader().getResourceAsStream(resource)) {
            Files.createDirectories(target.getParent());
            Files.copy(input, target);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    public MenuMusicClient mod() {
        return MenuMusicClient.get();
    }

    public String log() {
        return LOG.substring(logStart);
    }

    /** How many times the log since boot holds {@code text}. */
    public int logCount(String text) {
        return log().split(Pattern.quote(text), -1).length - 1;
    }

    public void tick(int ticks) {
        for (int tick = 0; tick < ticks; tick++) client.tick();
    }

    /** Ticks (waiting a little for the decoder threads) until the condition holds; gives the ticks it took. */
    public int tickUntil(BooleanSupplier condition, int maxTicks) {
        for (int tick = 0; tick < maxTicks; tick++) {
            if (condition.getAsBoolean()) return tick;
            client.tick();
            try {
                Thread.sleep(2);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            }
        }
        if (!condition.getAsBoolean()) fail("Condition not met after " + maxTicks + " ticks; log:\n" + log());
        return maxTicks;
    }

    /** The sound instances that have a channel, with their channel handles. */
    public Map<SoundInstance, ChannelAccess.ChannelHandle> channels() {
        SoundEngine engine = ((SoundManagerAccessor) client.getSoundManager()).menuMusic$getSoundEngine();
        return ((SoundEngineAccessor) engine).menuMusic$getInstanceToChannel();
    }

    /** The newest song on a channel: the incoming one during a crossfade. */
    public SoundInstance newest() {
        return channels().keySet().stream().max(Comparator.comparingInt(instance ->
                Integer.parseInt(instance.getIdentifier().getPath().replaceAll("\\D", "")))).orElseThrow();
    }

    public Channel channel(SoundInstance instance) {
        return ((ChannelHandleAccessor) channels().get(instance)).menuMusic$getChannel();
    }

    /** The first widget of the open screen that shows {@code text}. */
    public AbstractWidget widget(String text) {
        return client.gui.screen().children().stream().filter(widget -> widget.getMessage().getString().equals(text))
                .findFirst().orElseThrow(() -> new AssertionError("No widget " + text + " in " + texts()));
    }

    public void click(String text) {
        widget(text).onClick();
    }

    /** The text drawn in one frame. */
    public List<String> texts() {
        return client.render().texts();
    }

    /** Holds the key down for one tick and releases it for one, as the start does for a key named on stdin. */
    public void press(int key) {
        client.getWindow().keysDown().add(key);
        client.tick();
        client.getWindow().keysDown().remove(key);
        client.tick();
    }

    @Override
    public void close() {
        Main.stop(client);
    }
}
