// Stand-in for Minecraft's MinecraftClient (intermediary names): the client, with its player and connection while it
// plays and its one current screen.
package net.minecraft;

import standin.world.Body;
import standin.world.Client;
import standin.world.Page;

public class class_310 extends Client {
    private static class_310 instance;

    public class_1657 field_1724;
    public class_437 field_1755;
    private class_634 connection;

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /**
     * Null while the client is not connected to a server.
     */
    public class_634 method_1562() {
        return connection;
    }

    public void method_1507(class_437 screen) {
        show(screen);
    }

    @Override
    protected void connected(Body player) {
        field_1724 = (class_1657) player;
        connection = player == null ? null : new class_634();
    }

    @Override
    protected void shown(Page page) {
        field_1755 = (class_437) page;
    }
}
