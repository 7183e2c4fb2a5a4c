// Stand-in for Fabric API's PayloadTypeRegistry: the codecs of the payloads a side may receive.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import standin.mojang.Network;

public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND_PLAY = new PayloadTypeRegistry<>();

    private PayloadTypeRegistry() {
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND_PLAY;
    }

    /**
     * Returns void here; Fabric API returns the type paired with its codec.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        @SuppressWarnings("unchecked")
        StreamCodec<? super RegistryFriendlyByteBuf, T> serverbound = (StreamCodec<? super RegistryFriendlyByteBuf, T>) codec;
        Network.register(type, serverbound);
    }
}
