/*
 * Sends the server a screen-state payload only when "a container screen is open" changes, and once
 * after each new connection. Without a player or connection, lastOpen is reset to null, so the
 * next connected tick always sends the current state.
 */
package evberia.dementiamod.variant.neoforge.v26_2.client;

import evberia.dementiamod.variant.neoforge.v26_2.InventoryScreenStatePayload;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public final class InventoryScreenTracker {
    private Boolean lastOpen;

    public void tick(
        Minecraft client,
        boolean connectedToServer,
        Consumer<InventoryScreenStatePayload> send
    ) {
        if (client.player == null || client.getConnection() == null || !connectedToServer) {
            this.lastOpen = null;
            return;
        }

        // Any AbstractContainerScreen counts as open, including the player inventory.
        boolean open = client.gui.screen() instanceof AbstractContainerScreen;
        if (this.lastOpen == null || this.lastOpen != open) {
            send.accept(new InventoryScreenStatePayload(open));
            this.lastOpen = open;
        }
    }
}
