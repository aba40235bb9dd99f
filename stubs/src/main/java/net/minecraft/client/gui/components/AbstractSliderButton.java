// Stand-in for Minecraft's AbstractSliderButton: a value from 0 to 1 that a drag sets.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    /** A drag to {@code position} (0 at the left end, 1 at the right end). */
    public void dragTo(double position) {
        double previous = value;
        value = Math.max(0.0, Math.min(1.0, position));
        if (previous != value) applyValue();
        updateMessage();
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();
}
