// Stand-in for Fabric API's PacketSender: sends packets to the joining player. Nothing sends through it here.
package net.fabricmc.fabric.api.networking.v1;

public final class PacketSender {
}
