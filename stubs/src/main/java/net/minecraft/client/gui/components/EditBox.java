// Stand-in for Minecraft's EditBox: a text field; typing tells the responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private Component hint = Component.empty();
    private Consumer<String> responder = value -> { };

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setValue(String value) {
        this.value = value;
        responder.accept(value);
    }

    /** Typing at the end of the text. */
    public void insertText(String text) {
        // Appends at the end, unlike Minecraft's EditBox, which inserts at the cursor and caps the
        // length, 32 characters by default.
        setValue(value + text);
    }

    @Override
    public void render(GuiGraphicsExtractor graphics) {
        graphics.text(null, value.isEmpty() ? hint.getString() : value, x, y, 0xFFFFFFFF, true);
    }
}
