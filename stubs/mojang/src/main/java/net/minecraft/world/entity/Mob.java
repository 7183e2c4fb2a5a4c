// Stand-in for Minecraft's Mob (Mojang names): a zombie or a cow.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import standin.world.Terrain;

public class Mob extends LivingEntity {
    public Mob(String type, Terrain level) {
        super(type, level, null);
    }

    /**
     * The stand-in's mobs have no equipment or variants to roll.
     */
    public void finalizeSpawn(ServerLevel level, DifficultyInstance difficulty, EntitySpawnReason reason, Object spawnData) {
    }

    public void finalizeSpawn(ServerLevel level, DifficultyInstance difficulty, MobSpawnType reason, Object spawnData) {
    }
}
