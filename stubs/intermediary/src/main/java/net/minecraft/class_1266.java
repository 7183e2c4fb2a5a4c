// Stand-in for Minecraft's LocalDifficulty (intermediary names): the local difficulty a spawned mob is finalized
// with.
package net.minecraft;

public final class class_1266 {
}
