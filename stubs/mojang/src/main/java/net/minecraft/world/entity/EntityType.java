// Stand-in for Minecraft's EntityType (Mojang names): makes fresh mobs of its type.
package net.minecraft.world.entity;

import java.util.Map;

import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    private static final Map<String, EntityType<?>> TYPES = Map.of(
            "zombie", new EntityType<>("zombie"),
            "cow", new EntityType<>("cow"));

    private final String id;

    private EntityType(String id) {
        this.id = id;
    }

    static EntityType<?> byId(String id) {
        return TYPES.get(id);
    }

    @SuppressWarnings("unchecked")
    public T create(Level level, EntitySpawnReason reason) {
        // Any type makes a plain Mob; Minecraft makes each type's own class.
        return (T) new Mob(id, level);
    }

    public T create(Level level) {
        return create(level, EntitySpawnReason.EVENT);
    }
}
