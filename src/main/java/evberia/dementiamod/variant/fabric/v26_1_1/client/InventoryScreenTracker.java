/*
 * Checks each tick whether a container screen is open and sends an InventoryScreenStatePayload
 * only when that changes, or on the first tick once player, connection and send permission are all
 * present. Losing any of them forgets the last state, so the current state is sent again later.
 */
package evberia.dementiamod.variant.fabric.v26_1_1.client;

import evberia.dementiamod.variant.fabric.v26_1_1.InventoryScreenStatePayload;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public final class InventoryScreenTracker {
    private Boolean lastOpen;

    public void tick(Minecraft client, boolean canSend, Consumer<InventoryScreenStatePayload> send) {
        if (client.player == null || client.getConnection() == null || !canSend) {
            this.lastOpen = null;
            return;
        }

        boolean open = client.screen instanceof AbstractContainerScreen;
        if (this.lastOpen == null || this.lastOpen != open) {
            send.accept(new InventoryScreenStatePayload(open));
            this.lastOpen = open;
        }
    }
}
