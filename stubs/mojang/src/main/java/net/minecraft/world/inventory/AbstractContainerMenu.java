// Stand-in for Minecraft's AbstractContainerMenu (Mojang names): what a player has open on the server.
package net.minecraft.world.inventory;

import standin.world.Menu;
import standin.world.Slots;

public abstract class AbstractContainerMenu extends Menu {
    protected AbstractContainerMenu(Slots container) {
        super(container);
    }

    /**
     * The stand-in has no remote client to send slot changes to.
     */
    public void broadcastChanges() {
    }
}
