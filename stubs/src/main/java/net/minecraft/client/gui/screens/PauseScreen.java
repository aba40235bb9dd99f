// Stand-in for Minecraft's pause screen.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public final class PauseScreen extends Screen {
    public PauseScreen() {
        super(Component.literal("Game Menu"));
    }
}
