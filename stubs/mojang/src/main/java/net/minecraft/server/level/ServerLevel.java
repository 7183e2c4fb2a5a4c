// Stand-in for Minecraft's ServerLevel (Mojang names): the overworld of the integrated server.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import standin.world.Dice;
import standin.world.Registry;

public class ServerLevel extends Level {
    public ResourceKey<Level> dimension() {
        return OVERWORLD;
    }

    public BlockState getBlockState(BlockPos pos) {
        return (BlockState) at(pos.getX(), pos.getY(), pos.getZ());
    }

    public boolean hasChunkAt(BlockPos pos) {
        return loaded(pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * Flags are ignored; Minecraft uses them for neighbour and client updates.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return set(pos.getX(), pos.getY(), pos.getZ(), state);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // Always air; Minecraft leaves the spot's fluid, such as water.
        return set(pos.getX(), pos.getY(), pos.getZ(), Registry.block("air").variant());
    }

    public Dice getRandom() {
        return dice();
    }

    /**
     * The stand-in has no spawn protection or world border.
     */
    public boolean mayInteract(Entity entity, BlockPos pos) {
        return true;
    }

    public boolean noCollision(Entity entity, AABB box) {
        return free(box.bounds());
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance();
    }

    public boolean addFreshEntity(Entity entity) {
        bodies().add(entity);
        return true;
    }
}
