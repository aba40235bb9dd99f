// Stand-in for Minecraft's client: ticks the screen, music, sound and Fabric tick events, draws the HUD and
// the screen into a recording GuiGraphicsExtractor, and holds the level and connection that a run sets.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;

public final class Minecraft {
    private static Minecraft instance;
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public ClientLevel level;
    private ClientPacketListener connection;
    private boolean singleplayerServer;
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Connects to a server (null disconnects); a singleplayer world runs its own server. */
    public void setConnection(ClientPacketListener connection, boolean singleplayerServer) {
        this.connection = connection;
        this.singleplayerServer = singleplayerServer;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    /** Runs the task on the client thread, at the start of the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (gui.screen() != null) gui.screen().tick();
        musicManager.tick();
        soundManager.tick();
        ClientTickEvents.END_CLIENT_TICK.listeners().forEach(listener -> listener.onEndTick(this));
    }

    /** Draws one frame: the HUD elements, then the open screen. */
    public GuiGraphicsExtractor render() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        HudElementRegistry.ELEMENTS.listeners().forEach(element -> element.extractRenderState(graphics, DeltaTracker.ONE));
        if (gui.screen() != null) gui.screen().render(graphics, 0, 0, 1.0f);
        return graphics;
    }
}
