// Stand-in for Fabric API's ClientPlayNetworking: sends payloads to the server.
package net.fabricmc.fabric.api.client.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import standin.mojang.Network;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {
    }

    /**
     * True only while connected to a server that has a receiver for the type.
     */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return Network.canSend(type);
    }

    public static void send(CustomPacketPayload payload) {
        Network.send(payload);
    }
}
