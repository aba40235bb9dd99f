// Stand-in for Minecraft's start: boots the stand-in loader and client, shows the title screen, ticks 20 times
// a second, presses the key named on each stdin line for one tick, prints new chat lines and the drawn text
// when it changes, and on "quit" or end of input runs the stopping event and exits.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.locale.Language;

public final class Main {
    private static final String END = "quit";

    private Main() {
    }

    /** Loads the mods, creates the client, runs the "client" entrypoints and opens the title screen. */
    public static Minecraft boot(Path gameDir) {
        Event.clearGlobal();
        KeyMapping.ALL.clear();
        FabricLoaderImpl loader = FabricLoaderImpl.load(gameDir);
        Language.load(loader);
        Minecraft client = new Minecraft();
        loader.mods().forEach(mod -> mod.entrypoints("client").forEach(entrypoint ->
                ((ClientModInitializer) entrypoint).onInitializeClient()));
        client.gui.setScreen(new TitleScreen());
        return client;
    }

    /** Runs the stopping event and shuts the sound engine down, as the game does when it closes. */
    public static void stop(Minecraft client) {
        ClientLifecycleEvents.CLIENT_STOPPING.listeners().forEach(listener -> listener.onClientStopping(client));
        client.getSoundManager().destroy();
    }

    public static void main(String[] args) throws Exception {
        Minecraft client = boot(Path.of(System.getProperty("menumusic.gameDir", "")));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = input.readLine()) != null; ) lines.add(line.trim());
            } catch (Exception ignored) {
                // End of input ends the game below.
            }
            lines.add(END);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        int chatShown = 0;
        String shown = "";
        long next = System.nanoTime();
        int key = -1;
        while (true) {
            // A tick with a key down is followed by one with it up, so two presses in a row are two presses.
            String line = key > 0 ? null : lines.poll();
            if (END.equals(line)) break;
            key = line != null && line.length() == 1 && Character.isLetter(line.charAt(0)) ? Character.toUpperCase(line.charAt(0)) : -1;
            if (key > 0) client.getWindow().keysDown().add(key);
            client.tick();
            client.getWindow().keysDown().remove(key);
            var chat = client.gui.hud.getChat().messages();
            for (; chatShown < chat.size(); chatShown++) System.out.println("[Chat] " + chat.get(chatShown).getString());
            String drawn = String.join(" | ", client.render().texts());
            if (!drawn.equals(shown)) System.out.println("[Screen] " + (shown = drawn));
            next += 50_000_000L;
            Thread.sleep(Math.max(0L, (next - System.nanoTime()) / 1_000_000L));
        }
        stop(client);
        System.exit(0);
    }
}
