// Stand-in for Minecraft's BlockState (Mojang names): one canonical object per block and part value.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import standin.world.BlockKind;
import standin.world.BlockVariant;
import standin.world.Part;

public final class BlockState extends BlockVariant {
    public BlockState(BlockKind block, String part) {
        super(block, part);
    }

    public Block getBlock() {
        return (Block) kind();
    }

    public boolean isAir() {
        return empty();
    }

    public boolean hasBlockEntity() {
        return kind().blockEntity() != null;
    }

    public boolean hasProperty(Part property) {
        return kind().part() == property;
    }

    public float getDestroySpeed(Level level, BlockPos pos) {
        return kind().hardness();
    }

    /**
     * No block of the stand-in needs support.
     */
    public boolean canSurvive(Level level, BlockPos pos) {
        return true;
    }
}
