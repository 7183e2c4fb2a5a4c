// Stand-in for Minecraft's AdvancementProgress (Mojang names): which criteria of an advancement a player completed.
package net.minecraft.advancements;

import java.util.List;

import standin.world.Goal;
import standin.world.Persona;

public class AdvancementProgress {
    private final Persona player;
    private final Goal advancement;

    public AdvancementProgress(Persona player, Goal advancement) {
        this.player = player;
        this.advancement = advancement;
    }

    public boolean isDone() {
        return player.done(advancement);
    }

    public Iterable<String> getCompletedCriteria() {
        return List.copyOf(player.completed(advancement));
    }
}
