// Stand-in for Minecraft's Gui: the open screen and the HUD's chat.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

public final class Gui {
    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /** Opens a screen, sized to the window; no screen outside a world means the title screen. */
    public void setScreen(Screen screen) {
        if (screen == null && minecraft.level == null) screen = new TitleScreen();
        this.screen = screen;
        if (screen == null) return;
        int width = minecraft.getWindow().getGuiScaledWidth();
        int height = minecraft.getWindow().getGuiScaledHeight();
        screen.init(minecraft, width, height);
        ScreenEvents.AFTER_INIT.listeners().forEach(listener -> listener.afterInit(minecraft, this.screen, width, height));
    }

    public static final class Hud {
        private final ChatComponent chat = new ChatComponent();

        public ChatComponent getChat() {
            return chat;
        }
    }
}
