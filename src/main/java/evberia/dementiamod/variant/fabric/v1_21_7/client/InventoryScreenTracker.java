/*
 * Checks each tick whether the client's current screen (field_1755) is a class_465. It sends an
 * InventoryScreenStatePayload only when that answer changes, or on the first tick after sending
 * was impossible (no player, no connection, or canSend false).
 */
package evberia.dementiamod.variant.fabric.v1_21_7.client;

import evberia.dementiamod.variant.fabric.v1_21_7.InventoryScreenStatePayload;

import java.util.function.Consumer;

import net.minecraft.class_310;
import net.minecraft.class_465;

public final class InventoryScreenTracker {
    /**
     * Null means nothing has been sent since sending became possible, which forces the next tick
     * to send the current state.
     */
    private Boolean lastOpen;

    public void tick(class_310 client, boolean canSend, Consumer<InventoryScreenStatePayload> send) {
        if (client.field_1724 == null || client.method_1562() == null || !canSend) {
            this.lastOpen = null;
            return;
        }

        boolean open = client.field_1755 instanceof class_465;
        if (this.lastOpen == null || this.lastOpen != open) {
            send.accept(new InventoryScreenStatePayload(open));
            this.lastOpen = open;
        }
    }
}
