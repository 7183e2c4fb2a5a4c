/*
 * Network message holding one boolean, open, identified as
 * minecraftdementia:inventory_screen_state and encoded by CODEC as a single BOOL.
 * NeoForgeEntrypoint registers it for client-to-server sending and hands open to
 * MinecraftDementia.setInventoryScreenOpen.
 */
package evberia.dementiamod.variant.neoforge.v1_21_1;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record InventoryScreenStatePayload(boolean open) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<InventoryScreenStatePayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("minecraftdementia", "inventory_screen_state")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, InventoryScreenStatePayload> CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, InventoryScreenStatePayload::open, InventoryScreenStatePayload::new);

    /**
     * Returns the shared TYPE, so every instance carries the same identifier.
     */
    @Override
    public CustomPacketPayload.Type<InventoryScreenStatePayload> type() {
        return TYPE;
    }
}
