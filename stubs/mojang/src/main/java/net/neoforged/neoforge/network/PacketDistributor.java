// Stand-in for NeoForge's PacketDistributor (1.21.1): sends payloads from the client to the server.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import standin.mojang.Network;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Network.send(payload);
        for (CustomPacketPayload more : payloads) {
            Network.send(more);
        }
    }
}
