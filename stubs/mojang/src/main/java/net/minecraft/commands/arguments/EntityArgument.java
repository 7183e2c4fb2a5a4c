// Stand-in for Minecraft's EntityArgument (Mojang names): a player selector (a name, @a, @s or @p), resolved to the
// players online when the command runs.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import standin.world.Body;

public final class EntityArgument implements ArgumentType<String> {
    private EntityArgument() {
    }

    public static EntityArgument players() {
        return new EntityArgument();
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> players = new ArrayList<>();
        for (Body player : context.getSource().select(context.getArgument(name, String.class))) {
            players.add((ServerPlayer) player);
        }
        // An empty list is returned here; Minecraft's getPlayers throws a syntax exception when no
        // player matches.
        return players;
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        String selector = reader.readUnquotedString();
        if (selector.isEmpty()) {
            throw new CommandSyntaxException("Expected a player");
        }
        return selector;
    }
}
