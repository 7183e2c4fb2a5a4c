// Stand-in for Minecraft's Inventory (Mojang names): 41 slots, 0-8 hotbar, 9-35 storage, 36-39 armour, 40 offhand.
package net.minecraft.world.entity.player;

import standin.mojang.SlotContainer;
import standin.world.Persona;

public class Inventory extends SlotContainer {
    public static final int SLOT_OFFHAND = Persona.OFFHAND_SLOT;

    public Inventory() {
        super(Persona.INVENTORY_SIZE);
    }

    public static int getSelectionSize() {
        return Persona.HOTBAR_SIZE;
    }
}
