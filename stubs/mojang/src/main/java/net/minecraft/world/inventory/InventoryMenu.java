// Stand-in for Minecraft's InventoryMenu (Mojang names): the player's own inventory menu, open while nothing else is.
package net.minecraft.world.inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu() {
        super(null);
    }
}
