/*
 * Tells the server whether the client's current screen is a class_465, sending a payload only when
 * that state changes or after tracking was reset.
 */
package evberia.dementiamod.variant.fabric.v1_21_4.client;

import evberia.dementiamod.variant.fabric.v1_21_4.InventoryScreenStatePayload;

import java.util.function.Consumer;

import net.minecraft.class_310;
import net.minecraft.class_465;

public final class InventoryScreenTracker {
    /**
     * Null means unknown, so the next tick with a player, a connection and sending allowed sends
     * the current state even if unchanged.
     */
    private Boolean lastOpen;

    public void tick(class_310 client, boolean canSend, Consumer<InventoryScreenStatePayload> send) {
        if (client.field_1724 == null || client.method_1562() == null || !canSend) {
            lastOpen = null;
            return;
        }

        boolean open = client.field_1755 instanceof class_465;
        if (lastOpen == null || lastOpen != open) {
            send.accept(new InventoryScreenStatePayload(open));
            lastOpen = open;
        }
    }
}
