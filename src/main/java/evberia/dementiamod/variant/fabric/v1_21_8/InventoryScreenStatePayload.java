/*
 * Defines the one-boolean message the client sends to report whether a class_465 screen is open.
 * It carries the identifier minecraftdementia:inventory_screen_state and a codec that writes the
 * open flag with class_9135.field_48547 and rebuilds the record from it. method_56479 returns the
 * shared TYPE, so every instance reports the same identifier.
 */
package evberia.dementiamod.variant.fabric.v1_21_8;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record InventoryScreenStatePayload(boolean open) implements class_8710 {
    public static final class_8710.class_9154<InventoryScreenStatePayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("minecraftdementia", "inventory_screen_state"));
    public static final class_9139<class_9129, InventoryScreenStatePayload> CODEC =
            class_9139.method_56434(class_9135.field_48547, InventoryScreenStatePayload::open, InventoryScreenStatePayload::new);

    @Override
    public class_8710.class_9154<InventoryScreenStatePayload> method_56479() {
        return TYPE;
    }
}
