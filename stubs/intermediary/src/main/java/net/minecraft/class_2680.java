// Stand-in for Minecraft's BlockState (intermediary names): one canonical object per block and part value.
package net.minecraft;

import standin.world.BlockKind;
import standin.world.BlockVariant;
import standin.world.Part;

public final class class_2680 extends BlockVariant {
    public class_2680(BlockKind block, String part) {
        super(block, part);
    }

    public class_2248 method_26204() {
        return (class_2248) kind();
    }

    public boolean method_26215() {
        return empty();
    }

    public boolean method_31709() {
        return kind().blockEntity() != null;
    }

    public boolean method_28498(Part property) {
        return kind().part() == property;
    }

    public float method_26214(class_1937 world, class_2338 pos) {
        return kind().hardness();
    }

    /**
     * No block of the stand-in needs support.
     */
    public boolean method_26184(class_1937 world, class_2338 pos) {
        return true;
    }
}
