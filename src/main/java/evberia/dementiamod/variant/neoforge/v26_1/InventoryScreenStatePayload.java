/*
 * Custom packet payload with a single boolean saying whether the client has a container screen
 * open. TYPE names the channel under the minecraftdementia namespace. CODEC writes and reads only
 * that boolean, through the open accessor and the record constructor.
 */
package evberia.dementiamod.variant.neoforge.v26_1;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record InventoryScreenStatePayload(boolean open) implements CustomPacketPayload {
    public static final Type<InventoryScreenStatePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("minecraftdementia", "inventory_screen_state")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, InventoryScreenStatePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, InventoryScreenStatePayload::open, InventoryScreenStatePayload::new
    );

    @Override
    public Type<InventoryScreenStatePayload> type() {
        return TYPE;
    }
}
