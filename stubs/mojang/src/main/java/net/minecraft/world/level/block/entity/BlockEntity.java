// Stand-in for Minecraft's BlockEntity (Mojang names). The stand-in's only block entities are the 27-slot
// containers of chests and barrels.
package net.minecraft.world.level.block.entity;

import standin.mojang.SlotContainer;

public abstract class BlockEntity extends SlotContainer {
    protected BlockEntity() {
        super(27);
    }

    public boolean isRemoved() {
        return removed();
    }
}
