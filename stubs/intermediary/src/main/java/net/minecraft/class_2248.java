// Stand-in for Minecraft's Block (intermediary names): every block drops its own item.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import standin.world.BlockKind;
import standin.world.Part;

public class class_2248 extends BlockKind {
    public class_2248(String id, float hardness, boolean solid, String blockEntity, Part part) {
        super(id, hardness, solid, blockEntity, part);
    }

    /**
     * One own item, none for air; Minecraft instead rolls the block's loot table.
     */
    public static List<class_1799> method_9609(class_2680 state, class_3218 world, class_2338 pos, class_2586 blockEntity, class_1297 entity,
            class_1799 tool) {
        List<class_1799> drops = new ArrayList<>();
        if (!state.method_26215()) {
            drops.add(new class_1799(state.method_26204().method_8389(), 1));
        }
        return drops;
    }

    public class_1792 method_8389() {
        return (class_1792) item();
    }
}
