// Stand-in for Minecraft's ChatFormatting: the colours the mod names (the stand-in draws no colour).
package net.minecraft;

public enum ChatFormatting {
    AQUA, WHITE, GRAY, YELLOW, DARK_GRAY
}
