// Stand-in for Minecraft's Permissions (intermediary names, 1.21.11).
package net.minecraft;

public final class class_12099 {
    public static final class_12087 field_63210 = new class_12087(2);

    private class_12099() {
    }
}
