// Stand-in for Minecraft's PlayerManager (intermediary names): the players online.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import standin.world.Body;

public class class_3324 {
    private final MinecraftServer server;

    public class_3324(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Null when the player is offline.
     */
    public class_3222 method_14602(UUID uuid) {
        return (class_3222) server.online(uuid);
    }

    public List<class_3222> method_14571() {
        List<class_3222> players = new ArrayList<>();
        for (Body player : server.online()) {
            players.add((class_3222) player);
        }
        return players;
    }
}
