// Stand-in for Minecraft's Component: literal or translated text with appended parts.
package net.minecraft.network.chat;

import net.minecraft.locale.Language;

public interface Component {
    String getString();

    /**
     * Unlike the game's copy, text appended to this component later still shows in the copy.
     */
    default MutableComponent copy() {
        return new MutableComponent(this::getString);
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(() -> text);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(() -> Language.getInstance().format(key, args));
    }

    static MutableComponent empty() {
        return literal("");
    }
}
