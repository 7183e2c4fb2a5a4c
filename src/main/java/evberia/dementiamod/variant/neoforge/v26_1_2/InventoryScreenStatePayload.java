/*
 * Defines a client-to-server message carrying one boolean: whether a container screen is open.
 * TYPE names the payload minecraftdementia:inventory_screen_state, and CODEC serializes it.
 */
package evberia.dementiamod.variant.neoforge.v26_1_2;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record InventoryScreenStatePayload(boolean open) implements CustomPacketPayload {
    public static final Type<InventoryScreenStatePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
            "minecraftdementia",
            "inventory_screen_state"
    ));
    /**
     * Writes the single boolean through the open accessor and reads it back through the record
     * constructor. Adding a field means changing both the record and this composite.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, InventoryScreenStatePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL,
            InventoryScreenStatePayload::open,
            InventoryScreenStatePayload::new
    );

    @Override
    public Type<InventoryScreenStatePayload> type() {
        return TYPE;
    }
}
