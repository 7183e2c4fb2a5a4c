/*
 * Watches the client each tick and sends an InventoryScreenStatePayload whenever "a container
 * screen is open" changes. Any AbstractContainerScreen counts as open. The state is forgotten
 * while there is no player or connection, or sending is not allowed.
 */
package evberia.dementiamod.variant.fabric.v26_3.client;

import evberia.dementiamod.variant.fabric.v26_3.InventoryScreenStatePayload;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public final class InventoryScreenTracker {
    /**
     * Null means nothing has been sent yet on this connection, so the next tick sends the current
     * state even if it matches the old one.
     */
    private Boolean lastOpen;

    public void tick(Minecraft client, boolean canSend, Consumer<InventoryScreenStatePayload> send) {
        if (client.player == null || client.getConnection() == null || !canSend) {
            // Clearing here makes the first tick after a reconnect resend the state.
            this.lastOpen = null;
            return;
        }

        boolean open = client.gui.screen() instanceof AbstractContainerScreen<?>;
        if (this.lastOpen == null || this.lastOpen != open) {
            send.accept(new InventoryScreenStatePayload(open));
            this.lastOpen = open;
        }
    }
}
