// Stand-in for Minecraft's EntitySpawnReason (Mojang names, 26.x).
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    EVENT
}
