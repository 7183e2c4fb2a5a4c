// Stand-in for Minecraft's BlockItem (Mojang names): an item that places a block.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    public BlockItem(String id, int maxStack, Block block) {
        super(id, maxStack, block);
    }

    public Block getBlock() {
        return (Block) placedBlock();
    }
}
