// Stand-in for Fabric API's ClientPlayNetworking: sends payloads to the server.
package net.fabricmc.fabric.api.client.networking.v1;

import net.minecraft.class_8710;
import standin.intermediary.Network;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {
    }

    /**
     * True only while connected to a server that has a receiver for the type.
     */
    public static boolean canSend(class_8710.class_9154<?> type) {
        return Network.canSend(type);
    }

    public static void send(class_8710 payload) {
        Network.send(payload);
    }
}
