/*
 * Reports to the server whether the client is showing a class_465 screen, sending an
 * InventoryScreenStatePayload only when that state differs from the last one sent. Its memory is
 * reset whenever there is no player, no connection or no permission to send, so the state is sent
 * again once those return.
 */
package evberia.dementiamod.variant.fabric.v1_21_5.client;

import evberia.dementiamod.variant.fabric.v1_21_5.InventoryScreenStatePayload;

import java.util.function.Consumer;

import net.minecraft.class_310;
import net.minecraft.class_465;

public final class InventoryScreenTracker {
	/**
	 * null means nothing has been sent since the last reset, which forces the next eligible tick
	 * to send.
	 */
	private Boolean lastOpen;

	public void tick(class_310 client, boolean canSend, Consumer<InventoryScreenStatePayload> send) {
		if (client.field_1724 == null || client.method_1562() == null || !canSend) {
			this.lastOpen = null;
			return;
		}

		// Only send when the container screen state changes
		boolean open = client.field_1755 instanceof class_465;
		// The null check must come first: comparing a null Boolean with != open would unbox it and
		// throw.
		if (this.lastOpen == null || this.lastOpen != open) {
			send.accept(new InventoryScreenStatePayload(open));
			this.lastOpen = open;
		}
	}
}
