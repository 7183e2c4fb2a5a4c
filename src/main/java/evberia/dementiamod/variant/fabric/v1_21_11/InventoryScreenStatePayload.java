/*
 * Defines the client-to-server message carrying one open flag, identified as
 * minecraftdementia:inventory_screen_state. CODEC writes and reads just that boolean and rebuilds
 * the record through its constructor. method_56479 reports TYPE, so the networking layer can match
 * the payload to its registered codec.
 */
package evberia.dementiamod.variant.fabric.v1_21_11;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record InventoryScreenStatePayload(boolean open) implements class_8710 {
    public static final class_8710.class_9154<InventoryScreenStatePayload> TYPE =
        new class_8710.class_9154(class_2960.method_60655("minecraftdementia", "inventory_screen_state"));
    public static final class_9139<class_9129, InventoryScreenStatePayload> CODEC =
        class_9139.method_56434(class_9135.field_48547, InventoryScreenStatePayload::open, InventoryScreenStatePayload::new);

    public class_8710.class_9154<InventoryScreenStatePayload> method_56479() {
        return TYPE;
    }
}
