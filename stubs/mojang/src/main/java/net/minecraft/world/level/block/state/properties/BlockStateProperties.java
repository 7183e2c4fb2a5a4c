// Stand-in for Minecraft's BlockStateProperties (Mojang names): the two-part properties of doors and beds.
package net.minecraft.world.level.block.state.properties;

import standin.world.Part;
import standin.world.Registry;

public final class BlockStateProperties {
    public static final Part DOUBLE_BLOCK_HALF = Registry.DOUBLE_BLOCK_HALF;
    public static final Part BED_PART = Registry.BED_PART;

    private BlockStateProperties() {
    }
}
