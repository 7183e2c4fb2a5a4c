// Stand-in for Minecraft's AdvancementEntry (intermediary names): an advancement with its id. One entry per
// advancement.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import standin.world.Goal;
import standin.world.Registry;

public final class class_8779 {
    private static List<class_8779> all;

    private final Goal goal;
    private final class_161 value;

    private class_8779(Goal goal) {
        this.goal = goal;
        Map<String, class_175<?>> criteria = new LinkedHashMap<>();
        goal.criteria().forEach((name, trigger) -> criteria.put(name, new class_175<>(class_174.byName(trigger))));
        this.value = new class_161(goal.shown() ? Optional.of(goal.id()) : Optional.empty(), criteria);
    }

    static synchronized List<class_8779> all() {
        if (all == null) {
            all = new ArrayList<>();
            for (Goal goal : Registry.goals()) {
                all.add(new class_8779(goal));
            }
        }
        return all;
    }

    Goal goal() {
        return goal;
    }

    /**
     * Minecraft's AdvancementEntry also exposes its id; this stub gives only the advancement.
     */
    public class_161 comp_1920() {
        return value;
    }
}
