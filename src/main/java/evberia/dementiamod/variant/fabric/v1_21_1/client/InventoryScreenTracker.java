/*
 * Reports to the server through the send callback whether a class_465 screen is open, sending only
 * when that state changes.
 */
package evberia.dementiamod.variant.fabric.v1_21_1.client;

import evberia.dementiamod.variant.fabric.v1_21_1.InventoryScreenStatePayload;

import java.util.function.Consumer;

import net.minecraft.class_310;
import net.minecraft.class_465;

public final class InventoryScreenTracker {
    /**
     * Null means unknown and forces a send on the next usable tick; it is reset whenever sending
     * is impossible, so a reconnect resends.
     */
    private Boolean lastOpen;

    public void tick(class_310 client, boolean canSend, Consumer<InventoryScreenStatePayload> send) {
        if (client.field_1724 == null || client.method_1562() == null || !canSend) {
            this.lastOpen = null;
            return;
        }

        var open = client.field_1755 instanceof class_465;
        if (this.lastOpen == null || this.lastOpen != open) {
            send.accept(new InventoryScreenStatePayload(open));
            this.lastOpen = open;
        }
    }
}
