// Stand-in for Minecraft's ChestMenu (Mojang names): the menu of an open chest or barrel.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import standin.world.Slots;

public class ChestMenu extends AbstractContainerMenu {
    public ChestMenu(Slots container) {
        super(container);
    }

    public Container getContainer() {
        return (Container) container();
    }
}
