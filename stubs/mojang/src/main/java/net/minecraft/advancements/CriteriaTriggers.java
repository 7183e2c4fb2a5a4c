// Stand-in for Minecraft's CriteriaTriggers (Mojang names): the triggers advancement criteria listen to.
package net.minecraft.advancements;

import java.util.HashMap;
import java.util.Map;

public final class CriteriaTriggers {
    private static final Map<String, CriterionTrigger<?>> BY_NAME = new HashMap<>();

    /**
     * Fields here are typed CriterionTrigger<?>, where Minecraft types each by its own trigger
     * class, such as PlayerTrigger for TICK.
     */
    public static final CriterionTrigger<?> IMPOSSIBLE = register("impossible");
    public static final CriterionTrigger<?> TICK = register("tick");
    public static final CriterionTrigger<?> LOCATION = register("location");
    public static final CriterionTrigger<?> ENTER_BLOCK = register("enter_block");
    public static final CriterionTrigger<?> INVENTORY_CHANGED = register("inventory_changed");
    public static final CriterionTrigger<?> EFFECTS_CHANGED = register("effects_changed");
    public static final CriterionTrigger<?> USING_ITEM = register("using_item");
    public static final CriterionTrigger<?> LEVITATION = register("levitation");
    public static final CriterionTrigger<?> NETHER_TRAVEL = register("nether_travel");
    public static final CriterionTrigger<?> FALL_FROM_HEIGHT = register("fall_from_height");
    public static final CriterionTrigger<?> RIDE_ENTITY_IN_LAVA_TRIGGER = register("ride_entity_in_lava");
    public static final CriterionTrigger<?> HONEY_BLOCK_SLIDE = register("honey_block_slide");
    public static final CriterionTrigger<?> RAID_WIN = register("hero_of_the_village");
    public static final CriterionTrigger<?> RAID_OMEN = register("voluntary_exile");
    public static final CriterionTrigger<?> PLAYER_KILLED_ENTITY = register("player_killed_entity");
    public static final CriterionTrigger<?> RECIPE_UNLOCKED = register("recipe_unlocked");

    private CriteriaTriggers() {
    }

    private static CriterionTrigger<?> register(String name) {
        CriterionTrigger<?> trigger = new Trigger(name);
        BY_NAME.put(name, trigger);
        return trigger;
    }

    static CriterionTrigger<?> byName(String name) {
        return BY_NAME.get(name);
    }

    /**
     * A bare name that tracks no players, unlike Minecraft's trigger classes, which test
     * conditions and award criteria.
     */
    private record Trigger(String name) implements CriterionTrigger<Object> {
    }
}
