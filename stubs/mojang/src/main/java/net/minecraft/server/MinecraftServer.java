// Stand-in for Minecraft's MinecraftServer (Mojang names): the integrated server with one level.
package net.minecraft.server;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import standin.world.Server;
import standin.world.Terrain;

public class MinecraftServer extends Server {
    public MinecraftServer(Terrain level) {
        super(level);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        // Only the overworld resolves; Minecraft's server also holds the nether and end.
        return dimension.equals(Level.OVERWORLD) ? (ServerLevel) terrain() : null;
    }

    public PlayerList getPlayerList() {
        return new PlayerList(this);
    }

    public ServerAdvancementManager getAdvancements() {
        return new ServerAdvancementManager();
    }
}
