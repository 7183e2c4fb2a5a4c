// Stand-in for Minecraft's PlayerList (Mojang names): the players online.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import standin.world.Body;

public class PlayerList {
    private final MinecraftServer server;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Null when the player is offline.
     */
    public ServerPlayer getPlayer(UUID uuid) {
        return (ServerPlayer) server.online(uuid);
    }

    /**
     * getPlayers returns a fresh copy each call, unlike Minecraft, which returns its live list.
     */
    public List<ServerPlayer> getPlayers() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Body player : server.online()) {
            players.add((ServerPlayer) player);
        }
        return players;
    }
}
