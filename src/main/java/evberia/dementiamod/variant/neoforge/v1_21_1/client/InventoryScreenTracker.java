/*
 * Tells the server whether a container screen is open on the client, sending a payload each tick
 * only when that state differs from the last one sent, and only while a player is connected and
 * sending is allowed.
 */
package evberia.dementiamod.variant.neoforge.v1_21_1.client;

import evberia.dementiamod.variant.neoforge.v1_21_1.InventoryScreenStatePayload;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public final class InventoryScreenTracker {
    /**
     * Null means nothing has been sent yet, so the next permitted tick always sends.
     */
    private Boolean inventoryScreenOpen;

    public void tick(Minecraft client, boolean canSend, Consumer<InventoryScreenStatePayload> send) {
        if (client.player == null || client.getConnection() == null || !canSend) {
            // Clearing the state makes the first tick after reconnecting, or after sending is
            // allowed again, resend the current state.
            inventoryScreenOpen = null;
            return;
        }

        boolean open = client.screen instanceof AbstractContainerScreen<?>;
        // Only notify the server when the state changes
        if (inventoryScreenOpen != null && inventoryScreenOpen == open) {
            return;
        }

        inventoryScreenOpen = open;
        send.accept(new InventoryScreenStatePayload(open));
    }
}
