// Stand-in for Minecraft's InventoryScreen (Mojang names): the player's own inventory screen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.InventoryMenu;

public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public InventoryScreen() {
        super(Component.translatable("container.inventory"));
    }
}
