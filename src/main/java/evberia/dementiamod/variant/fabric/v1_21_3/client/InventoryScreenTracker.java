package evberia.dementiamod.variant.fabric.v1_21_3.client;

import evberia.dementiamod.variant.fabric.v1_21_3.InventoryScreenStatePayload;

import java.util.function.Consumer;

import net.minecraft.class_310;
import net.minecraft.class_465;

/**
 * Debounces client screen transitions for inventory-scoped effects.
 *
 * <p>The tracker sends only open/close transitions from the client tick to
 * the connected server.</p>
 */
public final class InventoryScreenTracker {
    /** Last inventory-open state reported to the server. */
    private Boolean lastOpen;

    /**
     * Observes the local screen and reports inventory transitions.
     *
     * <p>The tracker keeps the last transmitted state instead of comparing with
     * the previous tick's screen.</p>
     */
    public void tick(class_310 client, boolean canSend, Consumer<InventoryScreenStatePayload> send) {
        // Resetting also when sending is unavailable means the state at the moment sending resumes
        // is always reported, even if it changed in between.
        if (client.field_1724 == null || client.method_1562() == null || !canSend) {
            // Forget the reported state so the first state on a new
            // connection is always sent.
            lastOpen = null;
            return;
        }
        final boolean open = client.field_1755 instanceof class_465;
        // Null means nothing has been reported on this connection. Unboxing happens only after
        // null is ruled out.
        if (lastOpen == null || lastOpen != open) {
            send.accept(new InventoryScreenStatePayload(open));
            lastOpen = open;
        }
    }
}
