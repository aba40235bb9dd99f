// Stand-in for Fabric API's HudElementRegistry: the stand-in client draws these elements each frame.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    public static final Event<HudElement> ELEMENTS = Event.global();

    private HudElementRegistry() {
    }

    public static void addLast(Identifier id, HudElement element) {
        ELEMENTS.register(element);
    }
}
