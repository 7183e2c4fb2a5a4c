// Stand-in for Minecraft's ServerPlayer (Mojang names): a player on the integrated server.
package net.minecraft.server.level;

import net.minecraft.server.PlayerAdvancements;
import net.minecraft.world.entity.player.Player;
import standin.world.Persona;
import standin.world.Terrain;

public class ServerPlayer extends Player {
    public ServerPlayer(Terrain level, Persona persona) {
        super(level, persona);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) terrain();
    }

    public ServerLevel serverLevel() {
        return level();
    }

    public PlayerAdvancements getAdvancements() {
        // A new wrapper per call; Minecraft keeps one per player.
        return new PlayerAdvancements(persona());
    }
}
