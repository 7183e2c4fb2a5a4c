package evberia.dementiamod.variant.neoforge.v26_1_2.client;

import evberia.dementiamod.variant.neoforge.v26_1_2.InventoryScreenStatePayload;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

/**
 * Tracks whether a container screen is open on the client and sends the state only when it changes.
 */
public final class InventoryScreenTracker {
	/**
	 * null means unknown. It forces a send on the next connected tick.
	 */
	private Boolean lastOpen;

	public void tick(Minecraft client, boolean connected, Consumer<InventoryScreenStatePayload> sender) {
		// Resetting on disconnect makes sure the current state is sent again after rejoining, even
		// if it did not change.
		if (client.player == null || client.getConnection() == null || !connected) {
			lastOpen = null;
			return;
		}

		// Any container screen counts as open, including the player's own inventory.
		boolean open = client.screen instanceof AbstractContainerScreen<?>;
		if (lastOpen == null || lastOpen != open) {
			sender.accept(new InventoryScreenStatePayload(open));
			lastOpen = open;
		}
	}
}
