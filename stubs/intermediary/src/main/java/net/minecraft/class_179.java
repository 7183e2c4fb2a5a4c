// Stand-in for Minecraft's Criterion (intermediary names): a trigger advancement criteria listen to.
package net.minecraft;

public interface class_179<T> {
}
