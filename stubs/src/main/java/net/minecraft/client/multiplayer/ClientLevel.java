// Stand-in for Minecraft's ClientLevel: a loaded world, with nothing in it.
package net.minecraft.client.multiplayer;

public final class ClientLevel {
}
