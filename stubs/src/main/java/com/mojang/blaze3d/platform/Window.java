// Stand-in for Minecraft's Window: no real window, only its GUI size and the keys held down.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Window {
    private final Set<Integer> keysDown = ConcurrentHashMap.newKeySet();

    public int getGuiScaledWidth() {
        return 427;
    }

    public int getGuiScaledHeight() {
        return 240;
    }

    public Set<Integer> keysDown() {
        return keysDown;
    }
}
