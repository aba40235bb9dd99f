// Stand-in for Minecraft's KeyMapping: a named binding with its click queue.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    /** Every registered mapping; a new boot of the stand-in client empties it. */
    public static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();
    private InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.key = type.getOrCreate(keyCode);
    }

    /** Queues a click on every mapping bound to {@code key}, as a mouse button press does. */
    public static void click(InputConstants.Key key) {
        ALL.stream().filter(mapping -> mapping.key.equals(key)).forEach(mapping -> mapping.clickCount++);
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public InputConstants.Key boundKey() {
        return key;
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
