/*
 * Tells the server, through the send callback, whether the current client screen is a class_465,
 * sending only when that state changes and once more at the start of each new connection.
 */
package evberia.dementiamod.variant.fabric.v1_21_10.client;

import evberia.dementiamod.variant.fabric.v1_21_10.InventoryScreenStatePayload;

import java.util.function.Consumer;

import net.minecraft.class_310;
import net.minecraft.class_465;

public final class InventoryScreenTracker {
    // null means the state has not been sent on the current connection yet
    private Boolean lastOpen;

    public void tick(class_310 client, boolean canSend, Consumer<InventoryScreenStatePayload> send) {
        if (client.field_1724 == null || client.method_1562() == null || !canSend) {
            // Forgetting the state while there is no player or connection, or sending is not
            // possible, makes the first usable tick send it again.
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
