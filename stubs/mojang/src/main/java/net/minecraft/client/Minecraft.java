// Stand-in for Minecraft's Minecraft (Mojang names): the client, with its player and connection while it plays and
// its one current screen.
package net.minecraft.client;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;
import standin.world.Body;
import standin.world.Client;
import standin.world.Page;

public class Minecraft extends Client {
    private static Minecraft instance;

    public final Gui gui = new Gui(this);
    public Player player;
    public Screen screen;
    private ClientPacketListener connection;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /**
     * Null while the client is not connected to a server.
     */
    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setScreen(Screen screen) {
        show(screen);
    }

    @Override
    protected void connected(Body player) {
        this.player = (Player) player;
        connection = player == null ? null : new ClientPacketListener();
    }

    @Override
    protected void shown(Page page) {
        screen = (Screen) page;
    }
}
