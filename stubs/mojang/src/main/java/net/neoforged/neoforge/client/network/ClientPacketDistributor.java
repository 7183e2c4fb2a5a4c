// Stand-in for NeoForge's ClientPacketDistributor (26.x): sends payloads from the client to the server.
package net.neoforged.neoforge.client.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import standin.mojang.Network;

public final class ClientPacketDistributor {
    private ClientPacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Network.send(payload);
        for (CustomPacketPayload more : payloads) {
            Network.send(more);
        }
    }
}
