// Stand-in for Minecraft's CommandSourceStack (Mojang names): who runs a command, with what operator level, and
// where its feedback goes.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.PermissionSet;
import standin.world.Body;
import standin.world.Source;

public class CommandSourceStack extends Source {
    public CommandSourceStack(MinecraftServer server, Body player, int permission, Consumer<String> feedback) {
        super(server, player, permission, feedback);
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        tell(message.get().getString());
    }

    public boolean hasPermission(int level) {
        return permits(level);
    }

    public PermissionSet permissions() {
        return new PermissionSet(this);
    }
}
