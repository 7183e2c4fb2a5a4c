// Stand-in for Minecraft's Properties (intermediary names): the two-part properties of doors and beds.
package net.minecraft;

import standin.world.Part;
import standin.world.Registry;

public final class class_2741 {
    public static final Part field_12533 = Registry.DOUBLE_BLOCK_HALF;
    public static final Part field_12483 = Registry.BED_PART;

    private class_2741() {
    }
}
