// Stand-in for Minecraft's BlockPlaceContext (Mojang names): where a block item places its block: the clicked block
// when it can be replaced (air), else the block next to it on the clicked face.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext extends UseOnContext {
    public BlockPlaceContext(UseOnContext context) {
        super(context);
    }

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        super(player.level(), player, hand, stack, hit);
    }

    @Override
    public BlockPos getClickedPos() {
        BlockPos clicked = getHitResult().getBlockPos();
        return getLevel().at(clicked.getX(), clicked.getY(), clicked.getZ()).empty() ? clicked : getHitResult().getFacingPos();
    }
}
