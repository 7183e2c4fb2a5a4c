/*
 * Client-to-server packet with one boolean: whether the sender's container screen is open. TYPE
 * names the channel minecraftdementia:inventory_screen_state, which both sides register under.
 */
package evberia.dementiamod.variant.neoforge.v26_1_1;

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
     * A single-field codec: it encodes the open flag as one boolean and decodes by passing that
     * boolean to the record constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, InventoryScreenStatePayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL,
                    InventoryScreenStatePayload::open,
                    InventoryScreenStatePayload::new
            );

    @Override
    public Type<InventoryScreenStatePayload> type() {
        return TYPE;
    }
}
