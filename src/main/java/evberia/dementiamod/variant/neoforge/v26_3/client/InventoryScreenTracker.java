/*
 * Sends the server an InventoryScreenStatePayload only when the open state of a container screen
 * changes. Resetting lastOpen to null while there is no player or connection makes the first tick
 * after connecting always send the current state.
 */
package evberia.dementiamod.variant.neoforge.v26_3.client;

import evberia.dementiamod.variant.neoforge.v26_3.InventoryScreenStatePayload;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public final class InventoryScreenTracker {
	private Boolean lastOpen;

	public void tick(Minecraft client, boolean canSend, Consumer<InventoryScreenStatePayload> send) {
		if (client.player == null || client.getConnection() == null || !canSend) {
			lastOpen = null;
			return;
		}

		boolean open = client.gui.screen() instanceof AbstractContainerScreen<?>;
		if (lastOpen == null || lastOpen != open) {
			send.accept(new InventoryScreenStatePayload(open));
			lastOpen = open;
		}
	}
}
