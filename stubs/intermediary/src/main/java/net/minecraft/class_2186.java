// Stand-in for Minecraft's EntityArgumentType (intermediary names): a player selector (a name, @a, @s or @p),
// resolved to the players online when the command runs.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import standin.world.Body;

public final class class_2186 implements ArgumentType<String> {
    private class_2186() {
    }

    public static class_2186 method_9308() {
        return new class_2186();
    }

    /**
     * Returns an empty list when no player matches; Minecraft throws a no-player-found error
     * instead.
     */
    public static Collection<class_3222> method_9312(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        List<class_3222> players = new ArrayList<>();
        for (Body player : context.getSource().select(context.getArgument(name, String.class))) {
            players.add((class_3222) player);
        }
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
