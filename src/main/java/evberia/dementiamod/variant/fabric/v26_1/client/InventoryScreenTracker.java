/*
 * Each client tick, reports to the server whether a container screen is open, sending only when
 * that changes or on the first tick after sending becomes possible again.
 */
package evberia.dementiamod.variant.fabric.v26_1.client;

import evberia.dementiamod.variant.fabric.v26_1.InventoryScreenStatePayload;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public final class InventoryScreenTracker {
    /**
     * Null means nothing has been sent on the current connection, which forces the next tick to
     * send.
     */
    private Boolean lastOpen;

    public void tick(
            Minecraft client,
            boolean canSend,
            Consumer<InventoryScreenStatePayload> send
    ) {
        if (client.player == null || client.getConnection() == null || !canSend) {
            // Forget the last state so it is sent again once sending is possible
            this.lastOpen = null;
            return;
        }

        boolean open = client.screen instanceof AbstractContainerScreen<?>;
        if (this.lastOpen == null || this.lastOpen != open) {
            send.accept(new InventoryScreenStatePayload(open));
            this.lastOpen = open;
        }
    }
}
