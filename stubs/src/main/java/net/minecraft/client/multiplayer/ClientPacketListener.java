// Stand-in for Minecraft's ClientPacketListener: a connection to a server, with no network behind it.
package net.minecraft.client.multiplayer;

public final class ClientPacketListener {
}
