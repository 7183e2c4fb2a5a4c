/*
 * Sends the server an InventoryScreenStatePayload whenever the client switches between having a
 * container screen open and not.
 */
package evberia.dementiamod.variant.fabric.v26_2.client;

import evberia.dementiamod.variant.fabric.v26_2.InventoryScreenStatePayload;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public final class InventoryScreenTracker
{
    /**
     * Null means nothing has been sent on the current connection, so the next tick that can send
     * always reports.
     */
    private Boolean lastOpen;

    public void tick(Minecraft client, boolean canSend, Consumer<InventoryScreenStatePayload> send)
    {
        if (client.player == null || client.getConnection() == null || !canSend)
        {
            lastOpen = null;
            return;
        }

        // Only report the container screen state when it changes
        boolean open = client.gui.screen() instanceof AbstractContainerScreen;
        if (lastOpen == null || lastOpen != open)
        {
            send.accept(new InventoryScreenStatePayload(open));
            lastOpen = open;
        }
    }
}
