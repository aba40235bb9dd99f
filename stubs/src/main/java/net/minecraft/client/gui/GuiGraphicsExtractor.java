// Stand-in for Minecraft's GuiGraphicsExtractor: a plain renderer that draws no pixels and records the text.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

public final class GuiGraphicsExtractor {
    private final int width;
    private final int height;
    private final List<String> texts = new ArrayList<>();

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (!text.isEmpty()) texts.add(text);
    }

    /** The text drawn in this frame, in order. */
    public List<String> texts() {
        return texts;
    }
}
