// Stand-in for Minecraft's AbstractWidget: a box with a message, drawn as its text; onClick acts on it.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    public boolean active = true;
    protected final int x;
    protected final int y;
    protected final int width;
    protected final int height;
    private Component message;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    /** A click on the widget; only an active widget reacts. */
    public final void onClick() {
        if (active) onPress();
    }

    protected void onPress() {
    }

    public void render(GuiGraphicsExtractor graphics) {
        graphics.text(Minecraft.getInstance().font, message.getString(), x, y, 0xFFFFFFFF, true);
    }
}
