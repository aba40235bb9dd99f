// Stand-in for Minecraft's Screen: a titled list of widgets, built by init() at a given size.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private Event<ScreenEvents.AfterExtract> afterExtract = new Event<>();

    protected Screen(Component title) {
        this.title = title;
    }

    /** Sizes the screen and builds its widgets; the after-extract listeners of an earlier init are dropped. */
    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        afterExtract = new Event<>();
        // This always rebuilds the widgets. Minecraft's Screen calls init() only on the first call
        // and repositionElements() on later ones, and that rebuilds only unless a subclass
        // overrides it.
        rebuildWidgets();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        widgets.clear();
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public List<AbstractWidget> children() {
        return List.copyOf(widgets);
    }

    public void tick() {
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
        widgets.forEach(widget -> widget.render(graphics));
        afterExtract.listeners().forEach(listener -> listener.afterExtract(this, graphics, mouseX, mouseY, tickDelta));
    }

    public Event<ScreenEvents.AfterExtract> afterExtractEvent() {
        return afterExtract;
    }
}
