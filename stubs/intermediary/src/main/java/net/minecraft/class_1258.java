// Stand-in for Minecraft's DoubleInventory (intermediary names): a double chest. The stand-in world has none.
package net.minecraft;

public abstract class class_1258 implements class_1263 {
}
