/*
 * Network payload that carries one boolean, whether the sending client has a container screen
 * open, under a fixed namespaced payload type.
 */
package evberia.dementiamod.variant.fabric.v26_1_1;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record InventoryScreenStatePayload(boolean open) implements CustomPacketPayload {
    public static final Type<InventoryScreenStatePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("minecraftdementia", "inventory_screen_state"));
    /**
     * Writes and reads only the open flag as a single boolean, rebuilding the record through its
     * constructor when decoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, InventoryScreenStatePayload> CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, InventoryScreenStatePayload::open, InventoryScreenStatePayload::new);

    @Override
    public Type<InventoryScreenStatePayload> type() {
        return TYPE;
    }
}
