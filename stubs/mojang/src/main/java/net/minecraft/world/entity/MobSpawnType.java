// Stand-in for Minecraft's MobSpawnType (Mojang names, 1.21.1).
package net.minecraft.world.entity;

public enum MobSpawnType {
    EVENT
}
