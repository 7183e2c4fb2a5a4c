// Stand-in for Minecraft's World (intermediary names).
package net.minecraft;

import standin.world.Terrain;

public abstract class class_1937 extends Terrain {
    static final class_5321<class_1937> OVERWORLD = new class_5321<>("minecraft:overworld");
}
