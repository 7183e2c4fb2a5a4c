// Stand-in for Minecraft's Block (Mojang names): every block drops its own item.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import standin.world.BlockKind;
import standin.world.Part;

public class Block extends BlockKind {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;

    public Block(String id, float hardness, boolean solid, String blockEntity, Part part) {
        super(id, hardness, solid, blockEntity, part);
    }

    /**
     * Any non-air state drops one of its own item, whatever the tool; Minecraft follows the
     * block's loot table.
     */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        List<ItemStack> drops = new ArrayList<>();
        if (!state.isAir()) {
            drops.add(new ItemStack(state.getBlock().asItem(), 1));
        }
        return drops;
    }

    public Item asItem() {
        return (Item) item();
    }
}
