// Stand-in host: the connection between the client and the integrated server. A payload is written with its
// registered codec, read back with it, and handled on the server at the start of the next tick.
package standin.mojang;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import standin.host.Host;

public final class Network {
    private static final Map<String, StreamCodec<? super RegistryFriendlyByteBuf, ?>> CODECS = new HashMap<>();
    private static final Map<String, BiConsumer<CustomPacketPayload, ServerPlayer>> RECEIVERS = new HashMap<>();
    private static Host host;

    private Network() {
    }

    static void connect(Host startedHost) {
        host = startedHost;
    }

    public static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        CODECS.put(type.id(), codec);
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void receive(CustomPacketPayload.Type<T> type, BiConsumer<T, ServerPlayer> receiver) {
        RECEIVERS.put(type.id(), (BiConsumer<CustomPacketPayload, ServerPlayer>) receiver);
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return host.client().player() != null && CODECS.containsKey(type.id()) && RECEIVERS.containsKey(type.id());
    }

    @SuppressWarnings("unchecked")
    public static void send(CustomPacketPayload payload) {
        String id = payload.type().id();
        if (!canSend(payload.type())) {
            throw new IllegalStateException("Cannot send " + id + ": not connected, or the server has no receiver for it");
        }
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) CODECS.get(id);
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        codec.encode(buffer, payload);
        // The client's own player object is cast and passed as the sender, unlike Minecraft, where
        // the client holds a LocalPlayer and the server handler gets the separate ServerPlayer it
        // keeps for that connection.
        ServerPlayer sender = (ServerPlayer) host.client().player();
        host.server().submit(() -> RECEIVERS.get(id).accept(codec.decode(buffer), sender));
    }
}
