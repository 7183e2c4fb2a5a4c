// Stand-in for Minecraft's Item (Mojang names).
package net.minecraft.world.item;

import standin.world.BlockKind;
import standin.world.ItemKind;

public class Item extends ItemKind {
    public Item(String id, int maxStack, BlockKind block) {
        super(id, maxStack, block);
    }
}
