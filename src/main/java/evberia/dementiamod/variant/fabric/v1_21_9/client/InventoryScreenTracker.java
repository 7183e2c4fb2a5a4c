/*
 * Sends an InventoryScreenStatePayload only when the result of field_1755 instanceof class_465
 * changes. lastOpen goes back to null whenever there is no player or connection, or canSend is
 * false, so the first eligible tick after that always sends the current state.
 */
package evberia.dementiamod.variant.fabric.v1_21_9.client;

import evberia.dementiamod.variant.fabric.v1_21_9.InventoryScreenStatePayload;

import java.util.function.Consumer;

import net.minecraft.class_310;
import net.minecraft.class_465;

public final class InventoryScreenTracker {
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
