// Stand-in for Minecraft's ClientPacketListener (Mojang names): the client's connection to the server.
package net.minecraft.client.multiplayer;

public final class ClientPacketListener {
}
