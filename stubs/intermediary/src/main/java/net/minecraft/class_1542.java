// Stand-in for Minecraft's ItemEntity (intermediary names): a dropped stack lying in the world.
package net.minecraft;

import standin.world.Terrain;

public class class_1542 extends class_1297 {
    private final class_1799 stack;

    public class_1542(Terrain world, class_1799 stack) {
        super("item", world, null);
        this.stack = stack;
    }
}
