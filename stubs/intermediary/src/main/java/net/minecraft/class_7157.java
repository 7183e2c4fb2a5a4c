// Stand-in for Minecraft's CommandRegistryAccess (intermediary names): the registries commands are built with.
package net.minecraft;

public final class class_7157 {
}
