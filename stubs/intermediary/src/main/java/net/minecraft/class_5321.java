// Stand-in for Minecraft's RegistryKey (intermediary names): a typed id with value equality.
package net.minecraft;

public record class_5321<T>(String id) {
}
