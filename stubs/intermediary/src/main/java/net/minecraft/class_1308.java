// Stand-in for Minecraft's MobEntity (intermediary names): a zombie or a cow.
package net.minecraft;

import standin.world.Terrain;

public class class_1308 extends class_1309 {
    public class_1308(String type, Terrain world) {
        super(type, world, null);
    }

    /**
     * The stand-in's mobs have no equipment or variants to roll.
     */
    public void method_5943(class_3218 world, class_1266 difficulty, class_3730 reason, Object entityData) {
    }
}
