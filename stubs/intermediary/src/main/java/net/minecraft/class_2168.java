// Stand-in for Minecraft's ServerCommandSource (intermediary names): who runs a command, with what operator level,
// and where its feedback goes.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import standin.world.Body;
import standin.world.Source;

public class class_2168 extends Source {
    public class_2168(MinecraftServer server, Body player, int permission, Consumer<String> feedback) {
        super(server, player, permission, feedback);
    }

    public void method_9226(Supplier<class_2561> message, boolean broadcastToOps) {
        tell(message.get().getString());
    }

    public boolean method_9259(int level) {
        return permits(level);
    }

    /**
     * The 1.21.11 permission check.
     */
    public class_12096 method_75037() {
        return new class_12096(this);
    }
}
