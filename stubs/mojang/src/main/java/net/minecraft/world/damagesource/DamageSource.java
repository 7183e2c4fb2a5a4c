// Stand-in for Minecraft's DamageSource (Mojang names): what killed an entity.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Entity attacker;

    public DamageSource(Entity attacker) {
        this.attacker = attacker;
    }

    /**
     * The entity responsible, or null.
     */
    public Entity getEntity() {
        return attacker;
    }
}
