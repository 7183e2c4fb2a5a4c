// Stand-in for Minecraft's Hand (intermediary names).
package net.minecraft;

public enum class_1268 {
    MAIN_HAND
}
