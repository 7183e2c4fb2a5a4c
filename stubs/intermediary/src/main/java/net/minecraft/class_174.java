// Stand-in for Minecraft's Criteria (intermediary names): the triggers advancement criteria listen to.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_174 {
    private static final Map<String, class_179<?>> BY_NAME = new HashMap<>();

    public static final class_179<?> field_1184 = register("impossible");
    public static final class_179<?> field_1187 = register("tick");
    public static final class_179<?> field_1194 = register("location");
    public static final class_179<?> field_1180 = register("enter_block");
    public static final class_179<?> field_1195 = register("inventory_changed");
    public static final class_179<?> field_1193 = register("effects_changed");
    public static final class_179<?> field_33872 = register("using_item");
    public static final class_179<?> field_1200 = register("levitation");
    public static final class_179<?> field_1211 = register("nether_travel");
    public static final class_179<?> field_35013 = register("fall_from_height");
    public static final class_179<?> field_35014 = register("ride_entity_in_lava");
    public static final class_179<?> field_21628 = register("honey_block_slide");
    public static final class_179<?> field_19250 = register("hero_of_the_village");
    public static final class_179<?> field_19251 = register("voluntary_exile");

    static {
        // The triggers of the stand-in's other advancements, which the mod does not name.
        register("player_killed_entity");
        register("recipe_unlocked");
    }

    private class_174() {
    }

    /**
     * Keys by bare name, like tick; Minecraft registers namespaced ids, like minecraft:tick.
     */
    private static class_179<?> register(String name) {
        class_179<?> trigger = new Trigger(name);
        // A repeated name silently replaces the earlier trigger; Minecraft's registry rejects
        // duplicate ids.
        BY_NAME.put(name, trigger);
        return trigger;
    }

    static class_179<?> byName(String name) {
        return BY_NAME.get(name);
    }

    private record Trigger(String name) implements class_179<Object> {
    }
}
