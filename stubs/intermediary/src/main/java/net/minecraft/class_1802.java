// Stand-in for Minecraft's Items (intermediary names).
package net.minecraft;

import standin.world.Registry;

public final class class_1802 {
    public static final class_1792 field_8162 = (class_1792) Registry.item("air");

    private class_1802() {
    }
}
