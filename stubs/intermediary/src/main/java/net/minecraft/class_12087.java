// Stand-in for Minecraft's Permission (intermediary names, 1.21.11): a permission granted from an operator level up.
package net.minecraft;

public record class_12087(int level) {
}
