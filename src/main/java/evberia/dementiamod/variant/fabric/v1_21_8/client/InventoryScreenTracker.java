/*
 * Each tick, checks whether the client's current screen is a class_465 and sends that state only
 * when it changes.
 */
package evberia.dementiamod.variant.fabric.v1_21_8.client;

import evberia.dementiamod.variant.fabric.v1_21_8.InventoryScreenStatePayload;

import java.util.function.Consumer;

import net.minecraft.class_310;
import net.minecraft.class_465;

/**
 * Reports inventory-screen transitions once per change.
 */
public final class InventoryScreenTracker {
	/**
	 * Last state sent; null means unknown and forces a send.
	 */
	private Boolean lastOpen;

	public void tick(class_310 client, boolean canSend, Consumer<InventoryScreenStatePayload> send) {
		// Clearing on disconnect makes a reconnect resend the current state.
		if (client.field_1724 == null || client.method_1562() == null || !canSend) {
			lastOpen = null;
			return;
		}
		boolean open = client.field_1755 instanceof class_465;
		if (lastOpen == null || lastOpen != open) {
			send.accept(new InventoryScreenStatePayload(open));
			lastOpen = open;
		}
	}
}
