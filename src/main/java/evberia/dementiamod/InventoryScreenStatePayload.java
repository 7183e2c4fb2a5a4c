/*
 * Defines a network payload that carries one open/closed flag, identified by a fixed resource
 * location and serialized by a codec that writes only that boolean.
 */
package evberia.dementiamod;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record InventoryScreenStatePayload(boolean open) implements CustomPacketPayload {
    public static final Type<InventoryScreenStatePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("minecraftdementia", "inventory_screen_state"));

    /**
     * The codec reads the flag through the open accessor and rebuilds the record with its
     * constructor, so the wire form is just one boolean.
     */
    public static final StreamCodec<ByteBuf, InventoryScreenStatePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL,
            InventoryScreenStatePayload::open,
            InventoryScreenStatePayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        // Returns the shared constant so every instance reports the same payload type.
        return TYPE;
    }
}
