/*
 * Reports to the server whether a container screen is open, sending the payload only when that
 * state changes. A null lastOpen means "not reported yet", so the first tick after connecting, or
 * after the player or connection was missing, always sends the current state.
 */
package evberia.dementiamod.variant.neoforge.v26_1_1.client;

import evberia.dementiamod.variant.neoforge.v26_1_1.InventoryScreenStatePayload;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public final class InventoryScreenTracker {
    private Boolean lastOpen;

    public void tick(Minecraft client, boolean canSend, Consumer<InventoryScreenStatePayload> send) {
        if (client.player == null || client.getConnection() == null || !canSend) {
            // Forgets the last state so that a reconnect resends it.
            lastOpen = null;
            return;
        }
        boolean open = client.screen instanceof AbstractContainerScreen<?>;
        if (lastOpen == null || lastOpen != open) {
            send.accept(new InventoryScreenStatePayload(open));
            lastOpen = open;
        }
    }
}
