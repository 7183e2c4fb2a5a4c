/*
 * Reports to a supplied sender whether the client's current screen is a class_465, keeping only
 * the last value it sent between ticks.
 */
package evberia.dementiamod.variant.fabric.v1_21_2.client;

import evberia.dementiamod.variant.fabric.v1_21_2.InventoryScreenStatePayload;

import java.util.function.Consumer;

import net.minecraft.class_310;
import net.minecraft.class_465;

public final class InventoryScreenTracker {
   /**
    * Null means nothing has been sent on this connection yet, so the next eligible tick sends
    * whatever the state is.
    */
   private Boolean lastOpen;

   // Sends the container screen state only when it changes; forgets it while not connected
   public void tick(class_310 client, boolean canSend, Consumer<InventoryScreenStatePayload> send) {
      if (client.field_1724 != null && client.method_1562() != null && canSend) {
         boolean open = client.field_1755 instanceof class_465;
         if (this.lastOpen == null || this.lastOpen.booleanValue() != open) {
            send.accept(new InventoryScreenStatePayload(open));
            this.lastOpen = open;
         }
      } else {
         this.lastOpen = null;
      }
   }
}
