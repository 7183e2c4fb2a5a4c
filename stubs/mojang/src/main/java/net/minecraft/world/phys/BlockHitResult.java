// Stand-in for Minecraft's BlockHitResult (Mojang names): the block a use aims at and the face it hits.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class BlockHitResult {
    private final BlockPos pos;
    private final BlockPos facing;

    /**
     * facing is the block next to pos on the hit face.
     */
    public BlockHitResult(BlockPos pos, BlockPos facing) {
        this.pos = pos;
        this.facing = facing;
    }

    public BlockPos getBlockPos() {
        return pos;
    }

    public BlockPos getFacingPos() {
        return facing;
    }
}
