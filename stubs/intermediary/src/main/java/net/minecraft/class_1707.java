// Stand-in for Minecraft's GenericContainerScreenHandler (intermediary names): the menu of an open chest or barrel.
package net.minecraft;

import standin.world.Slots;

public class class_1707 extends class_1703 {
    public class_1707(Slots container) {
        super(container);
    }

    public class_1263 method_7629() {
        return (class_1263) container();
    }
}
