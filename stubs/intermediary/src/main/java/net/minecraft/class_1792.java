// Stand-in for Minecraft's Item (intermediary names).
package net.minecraft;

import standin.world.BlockKind;
import standin.world.ItemKind;

public class class_1792 extends ItemKind {
    public class_1792(String id, int maxStack, BlockKind block) {
        super(id, maxStack, block);
    }
}
