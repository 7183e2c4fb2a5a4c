/*
 * Client-to-server packet whose only content is one boolean saying whether the tracked screen is
 * open.
 */
package evberia.dementiamod.variant.fabric.v26_1;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record InventoryScreenStatePayload(boolean open) implements CustomPacketPayload {
	/**
	 * The identifier's namespace matches the mod id used by the bundles, and both sides must use
	 * the same identifier.
	 */
	public static final CustomPacketPayload.Type<InventoryScreenStatePayload> TYPE = new CustomPacketPayload.Type<>(
		Identifier.fromNamespaceAndPath("minecraftdementia", "inventory_screen_state")
	);

	/**
	 * Encodes only the open flag as one boolean and rebuilds the record through its canonical
	 * constructor.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, InventoryScreenStatePayload> CODEC = StreamCodec.composite(
		ByteBufCodecs.BOOL,
		InventoryScreenStatePayload::open,
		InventoryScreenStatePayload::new
	);

	@Override
	public CustomPacketPayload.Type<InventoryScreenStatePayload> type() {
		return TYPE;
	}
}
