/*
 * Tells the server whenever the client's container screen opens or closes, and sends only on a
 * change. lastOpen is null when the state is unknown. Because of that, the first tick with a
 * player, a connection and sending allowed always sends the current state.
 */
package evberia.dementiamod.variant.neoforge.v26_1.client;

import evberia.dementiamod.variant.neoforge.v26_1.InventoryScreenStatePayload;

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

        // Any container screen, including the player inventory, counts as open.
        boolean open = client.screen instanceof AbstractContainerScreen<?>;
        if (lastOpen == null || lastOpen != open) {
            send.accept(new InventoryScreenStatePayload(open));
            lastOpen = open;
        }
    }
}
