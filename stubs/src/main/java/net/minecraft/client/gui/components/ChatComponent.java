// Stand-in for Minecraft's ChatComponent: keeps the chat lines for the stand-in client to print.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;

public final class ChatComponent {
    private final List<Component> messages = new CopyOnWriteArrayList<>();

    public void addClientSystemMessage(Component message) {
        messages.add(message);
    }

    public List<Component> messages() {
        return messages;
    }
}
