/*
 * Sends the open or closed state of the container screen to the server only when that state
 * changes. It also sends on the first tick after sending becomes possible, so the server gets the
 * current value after each connect.
 */
package evberia.dementiamod.variant.fabric.v26_1_2.client;

import evberia.dementiamod.variant.fabric.v26_1_2.InventoryScreenStatePayload;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public final class InventoryScreenTracker {
    /**
     * A null value means nothing has been sent on this connection yet, which forces the next
     * eligible tick to send.
     */
    private Boolean lastOpen;

    public void tick(Minecraft client, boolean canSend, Consumer<InventoryScreenStatePayload> send) {
        if (client.player == null || client.getConnection() == null || !canSend) {
            // Clearing the state here makes sure a reconnect resends the current state, even if it
            // matches the last value sent.
            lastOpen = null;
            return;
        }
        // Any AbstractContainerScreen subclass counts as open.
        boolean open = client.screen instanceof AbstractContainerScreen<?>;
        if (lastOpen == null || lastOpen != open) {
            send.accept(new InventoryScreenStatePayload(open));
            lastOpen = open;
        }
    }
}
