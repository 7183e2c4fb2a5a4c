// Stand-in for Minecraft's ContainerScreen (Mojang names): the screen of an open chest or barrel.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;

public class ContainerScreen extends AbstractContainerScreen<ChestMenu> {
    public ContainerScreen(Component title) {
        super(title);
    }
}
