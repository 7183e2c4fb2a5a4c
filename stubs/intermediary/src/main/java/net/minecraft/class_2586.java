// Stand-in for Minecraft's BlockEntity (intermediary names). The stand-in's only block entities are the 27-slot
// containers of chests and barrels.
package net.minecraft;

import standin.intermediary.SlotContainer;

public abstract class class_2586 extends SlotContainer {
    protected class_2586() {
        super(27);
    }

    public boolean method_11015() {
        return removed();
    }
}
