/*
 * Reports to the server whether the current screen is a class_465, sending an
 * InventoryScreenStatePayload only when that state changes. It also sends once after any tick
 * where there is no player, no connection or sending is disallowed, because such ticks reset the
 * remembered state.
 */
package evberia.dementiamod.variant.fabric.v1_21_6.client;

import evberia.dementiamod.variant.fabric.v1_21_6.InventoryScreenStatePayload;

import java.util.function.Consumer;

import net.minecraft.class_310;
import net.minecraft.class_465;

public final class InventoryScreenTracker {
    /**
     * Null means nothing has been sent since the last reset, which forces the next eligible tick
     * to send.
     */
    private Boolean lastOpen;

    public void tick(class_310 client, boolean canSend,
            Consumer<InventoryScreenStatePayload> send) {
        if (client.field_1724 == null || client.method_1562() == null || !canSend) {
            lastOpen = null;
            return;
        }

        boolean open = client.field_1755 instanceof class_465;
        // The null check comes first because comparing a null Boolean with a boolean would unbox
        // it and throw.
        if (lastOpen == null || lastOpen != open) {
            send.accept(new InventoryScreenStatePayload(open));
            lastOpen = open;
        }
    }
}
