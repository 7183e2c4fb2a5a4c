/*
 * Sends the server an InventoryScreenStatePayload only when it changes whether field_1755 is a
 * class_465, and forces a resend after any tick without a player, a connection or permission to
 * send.
 */
package evberia.dementiamod.variant.fabric.v1_21_11.client;

import evberia.dementiamod.variant.fabric.v1_21_11.InventoryScreenStatePayload;

import java.util.function.Consumer;

import net.minecraft.class_310;
import net.minecraft.class_465;

public final class InventoryScreenTracker {

    /**
     * Null means unknown, so the next eligible tick always sends.
     */
    private Boolean lastOpen;

    public void tick(
            class_310 client,
            boolean canSend,
            Consumer<InventoryScreenStatePayload> send
    ) {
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
