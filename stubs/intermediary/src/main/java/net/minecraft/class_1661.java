// Stand-in for Minecraft's PlayerInventory (intermediary names): 41 slots, 0-8 hotbar, 9-35 storage, 36-39 armour,
// 40 offhand.
package net.minecraft;

import standin.intermediary.SlotContainer;
import standin.world.Persona;

public class class_1661 extends SlotContainer {
    public class_1661() {
        super(Persona.INVENTORY_SIZE);
    }

    public static int method_7368() {
        return Persona.HOTBAR_SIZE;
    }
}
