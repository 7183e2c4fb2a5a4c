/*
 * Defines the one-field custom packet that a client sends to say whether a container screen is
 * open. It carries a namespaced identifier, and its codec writes and reads a single boolean.
 */
package evberia.dementiamod.variant.fabric.v26_1_2;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record InventoryScreenStatePayload(boolean open) implements CustomPacketPayload {
    public static final Type<InventoryScreenStatePayload> TYPE = new Type<>(
        Identifier.fromNamespaceAndPath("minecraftdementia", "inventory_screen_state")
    );
    /**
     * The codec reads the field through the accessor when writing and rebuilds the record through
     * the canonical constructor when reading.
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
