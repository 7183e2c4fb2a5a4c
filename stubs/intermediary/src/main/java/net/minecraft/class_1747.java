// Stand-in for Minecraft's BlockItem (intermediary names): an item that places a block.
package net.minecraft;

public class class_1747 extends class_1792 {
    public class_1747(String id, int maxStack, class_2248 block) {
        super(id, maxStack, block);
    }

    public class_2248 method_7711() {
        return (class_2248) placedBlock();
    }
}
