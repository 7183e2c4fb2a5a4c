// Stand-in for Minecraft's BarrelBlockEntity (intermediary names).
package net.minecraft;

public class class_3719 extends class_2586 {
}
