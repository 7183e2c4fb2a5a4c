// Stand-in for Fabric API's ServerPlayNetworking: the server's receivers of client payloads.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.class_3222;
import net.minecraft.class_8710;
import standin.intermediary.Network;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        Network.receive(type, (payload, player) -> handler.receive(payload, () -> player));
        // Always true; Fabric API returns false when a receiver is already registered.
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        class_3222 player();
    }
}
