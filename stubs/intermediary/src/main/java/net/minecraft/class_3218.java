// Stand-in for Minecraft's ServerWorld (intermediary names): the overworld of the integrated server.
package net.minecraft;

import standin.world.Registry;

public class class_3218 extends class_1937 {
    public class_5321<class_1937> method_27983() {
        return OVERWORLD;
    }

    public class_5819 method_8409() {
        return new class_5819(dice());
    }

    public class_2680 method_8320(class_2338 pos) {
        return (class_2680) at(pos.x, pos.y, pos.z);
    }

    public boolean method_22340(class_2338 pos) {
        return loaded(pos.x, pos.y, pos.z);
    }

    /**
     * Ignores the flags, which in Minecraft choose neighbour updates and client sync.
     */
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        return set(pos.x, pos.y, pos.z, state);
    }

    /**
     * Always air; Minecraft keeps a waterlogged block's fluid.
     */
    public boolean method_8650(class_2338 pos, boolean move) {
        return set(pos.x, pos.y, pos.z, Registry.block("air").variant());
    }

    /**
     * The stand-in has no spawn protection or world border.
     */
    public boolean method_8505(class_1657 player, class_2338 pos) {
        return true;
    }

    public boolean method_8587(class_1297 entity, class_238 box) {
        return free(box.bounds());
    }

    public class_1266 method_8404(class_2338 pos) {
        return new class_1266();
    }

    public boolean method_8649(class_1297 entity) {
        bodies().add(entity);
        return true;
    }
}
