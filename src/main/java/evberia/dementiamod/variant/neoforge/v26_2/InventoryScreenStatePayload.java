/*
 * Client-to-server packet carrying one boolean: whether a container screen is open on the client.
 * TYPE is the packet's identifier, and CODEC writes and reads only that boolean.
 */
package evberia.dementiamod.variant.neoforge.v26_2;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record InventoryScreenStatePayload(boolean open) implements CustomPacketPayload {
	/**
	 * Client and server must register the same namespace and path for the packet to be matched.
	 */
	public static final Type<InventoryScreenStatePayload> TYPE =
		new Type(Identifier.fromNamespaceAndPath("minecraftdementia", "inventory_screen_state"));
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
