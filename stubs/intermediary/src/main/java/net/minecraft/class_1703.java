// Stand-in for Minecraft's ScreenHandler (intermediary names): what a player has open on the server; with no
// container, the player's own inventory menu.
package net.minecraft;

import standin.world.Menu;
import standin.world.Slots;

public class class_1703 extends Menu {
    public class_1703(Slots container) {
        super(container);
    }

    /**
     * The stand-in has no remote client to send slot changes to.
     */
    public void method_7623() {
    }
}
