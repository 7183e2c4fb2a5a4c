// Stand-in for Minecraft's ItemEntity (Mojang names): a stack lying in the world.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import standin.world.Terrain;

public class ItemEntity extends Entity {
    private final ItemStack item;

    public ItemEntity(Terrain level, ItemStack item) {
        super("item", level, null);
        this.item = item;
    }
}
