// Stand-in for Minecraft's PlayerAdvancementTracker (intermediary names): one player's advancement progress.
package net.minecraft;

import standin.world.Persona;

public class class_2985 {
    private final Persona player;

    class_2985(Persona player) {
        this.player = player;
    }

    public class_167 method_12882(class_8779 advancement) {
        return new class_167(player, advancement.goal());
    }

    /**
     * Takes the criterion back, so the advancement is no longer done.
     */
    public boolean method_12883(class_8779 advancement, String criterion) {
        boolean wasCompleted = player.completed(advancement.goal()).contains(criterion);
        player.revoke(advancement.goal(), criterion);
        return wasCompleted;
    }
}
