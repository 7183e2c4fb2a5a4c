/*
 * Carries one boolean between client and server. TYPE names it
 * "minecraftdementia:inventory_screen_state", and CODEC encodes it through class_9135.field_48547
 * using the record's accessor and constructor.
 */
package evberia.dementiamod.variant.fabric.v1_21_9;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * Client-to-server report of whether an inventory screen is open.
 */
public record InventoryScreenStatePayload(boolean open) implements class_8710 {
	public static final class_8710.class_9154<InventoryScreenStatePayload> TYPE = new class_8710.class_9154<>(class_2960.method_60655("minecraftdementia", "inventory_screen_state"));
	/**
	 * Reads and writes only the open flag, so both sides must agree on this single field.
	 */
	public static final class_9139<class_9129, InventoryScreenStatePayload> CODEC = class_9139.method_56434(class_9135.field_48547, InventoryScreenStatePayload::open, InventoryScreenStatePayload::new);

	@Override
	public class_8710.class_9154<InventoryScreenStatePayload> method_56479() {
		return TYPE;
	}
}
