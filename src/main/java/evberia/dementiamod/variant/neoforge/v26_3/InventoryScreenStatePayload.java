/*
 * Carries one boolean from client to server, whether the player has a container screen open. It is
 * identified on the network as minecraftdementia:inventory_screen_state.
 */
package evberia.dementiamod.variant.neoforge.v26_3;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record InventoryScreenStatePayload(boolean open) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<InventoryScreenStatePayload> TYPE =
        new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("minecraftdementia", "inventory_screen_state")
        );
    /**
     * Encodes open as a single boolean and decodes it through the record's constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, InventoryScreenStatePayload> CODEC =
        StreamCodec.composite(ByteBufCodecs.BOOL, InventoryScreenStatePayload::open, InventoryScreenStatePayload::new);

    @Override
    public CustomPacketPayload.Type<InventoryScreenStatePayload> type() {
        return TYPE;
    }
}
