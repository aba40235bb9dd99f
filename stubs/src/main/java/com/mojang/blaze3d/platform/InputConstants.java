// Stand-in for Minecraft's InputConstants: key codes, keys and the keyboard state of the stand-in window.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_B = 66;
    public static final int KEY_L = 76;
    public static final int KEY_M = 77;
    public static final int KEY_N = 78;
    public static final int KEY_P = 80;

    private InputConstants() {
    }

    public static boolean isKeyDown(Window window, int key) {
        return window.keysDown().contains(key);
    }

    public enum Type {
        KEYSYM, MOUSE;

        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    public record Key(Type getType, int getValue) {
    }
}
