// Stand-in for Minecraft's AdvancementProgress (intermediary names): which criteria of an advancement a player
// completed.
package net.minecraft;

import java.util.List;

import standin.world.Goal;
import standin.world.Persona;

public class class_167 {
    private final Persona player;
    private final Goal advancement;

    class_167(Persona player, Goal advancement) {
        this.player = player;
        this.advancement = advancement;
    }

    public boolean method_740() {
        return player.done(advancement);
    }

    public Iterable<String> method_734() {
        return List.copyOf(player.completed(advancement));
    }
}
