// Stand-in for Minecraft's DifficultyInstance (Mojang names): the local difficulty a spawned mob is finalized with.
package net.minecraft.world;

public final class DifficultyInstance {
}
