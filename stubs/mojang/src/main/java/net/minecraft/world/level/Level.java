// Stand-in for Minecraft's Level (Mojang names).
package net.minecraft.world.level;

import net.minecraft.resources.ResourceKey;
import standin.world.Terrain;

public abstract class Level extends Terrain {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>("minecraft:overworld");
}
