// Stand-in for Minecraft's PlayerAdvancements (Mojang names): one player's advancement progress.
package net.minecraft.server;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import standin.world.Persona;

public class PlayerAdvancements {
    private final Persona player;

    public PlayerAdvancements(Persona player) {
        this.player = player;
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return new AdvancementProgress(player, advancement.goal());
    }

    /**
     * Takes the criterion back, so the advancement is no longer done.
     */
    public boolean revoke(AdvancementHolder advancement, String criterion) {
        boolean wasCompleted = player.completed(advancement.goal()).contains(criterion);
        player.revoke(advancement.goal(), criterion);
        return wasCompleted;
    }
}
