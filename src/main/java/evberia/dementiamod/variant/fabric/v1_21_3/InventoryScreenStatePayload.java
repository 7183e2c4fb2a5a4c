/*
 * Carries one boolean, the open flag that InventoryScreenTracker sends from client to server; TYPE
 * names the channel and CODEC writes and reads that single field.
 */
package evberia.dementiamod.variant.fabric.v1_21_3;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record InventoryScreenStatePayload(boolean open) implements class_8710 {
   public static final class_8710.class_9154<InventoryScreenStatePayload> TYPE = new class_8710.class_9154<>(
      class_2960.method_60655("minecraftdementia", "inventory_screen_state")
   );
   public static final class_9139<class_9129, InventoryScreenStatePayload> CODEC = class_9139.method_56434(
      class_9135.field_48547, InventoryScreenStatePayload::open, InventoryScreenStatePayload::new
   );

   /**
    * Every instance returns the shared TYPE, the same identifier the server receiver is registered
    * under.
    */
   public class_8710.class_9154<InventoryScreenStatePayload> method_56479() {
      return TYPE;
   }
}
