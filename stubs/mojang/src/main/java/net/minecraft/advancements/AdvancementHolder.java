// Stand-in for Minecraft's AdvancementHolder (Mojang names): an advancement with its id. One holder per advancement.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import standin.world.Goal;
import standin.world.Registry;

public final class AdvancementHolder {
    private static List<AdvancementHolder> all;

    private final Goal goal;
    private final Advancement value;

    private AdvancementHolder(Goal goal) {
        this.goal = goal;
        Map<String, Criterion<?>> criteria = new LinkedHashMap<>();
        goal.criteria().forEach((name, trigger) -> criteria.put(name, new Criterion<>(CriteriaTriggers.byName(trigger))));
        // The display here holds the goal's id as a string, where Minecraft's advancement holds a
        // DisplayInfo.
        this.value = new Advancement(goal.shown() ? Optional.of(goal.id()) : Optional.empty(), criteria);
    }

    public static synchronized List<AdvancementHolder> all() {
        if (all == null) {
            all = new ArrayList<>();
            for (Goal goal : Registry.goals()) {
                all.add(new AdvancementHolder(goal));
            }
        }
        return all;
    }

    public Goal goal() {
        return goal;
    }

    public Advancement value() {
        return value;
    }
}
