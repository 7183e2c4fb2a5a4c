/*
 * Network payload sent from client to server carrying a single boolean for whether the inventory
 * screen is open. It is identified by a fixed namespaced id, and its codec writes that boolean as
 * one bool value.
 */
package evberia.dementiamod.variant.fabric.v26_2;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record InventoryScreenStatePayload(boolean open) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<InventoryScreenStatePayload> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("minecraftdementia", "inventory_screen_state")
	);

	/**
	 * composite reads and writes the one field through the open accessor and rebuilds the record
	 * with the canonical constructor.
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
