// Stand-in for Minecraft's ChestBlockEntity (intermediary names).
package net.minecraft;

public class class_2595 extends class_2586 {
}
