// Stand-in for Brigadier's CommandNode: a literal word or a typed argument, with its requirement, command and
// children.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Predicate<S> requirement;
    private final Command<S> command;
    private final List<CommandNode<S>> children = new ArrayList<>();

    /**
     * A null type makes a literal node that matches its name.
     */
    public CommandNode(String name, ArgumentType<?> type, Predicate<S> requirement, Command<S> command) {
        this.name = name;
        this.type = type;
        this.requirement = requirement;
        this.command = command;
    }

    public void addChild(CommandNode<S> child) {
        children.add(child);
    }

    public Collection<CommandNode<S>> getChildren() {
        return children;
    }

    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    /**
     * Consumes this node's word from the reader when it matches; the reader is left as it was
     * otherwise.
     */
    public boolean parse(StringReader reader, Map<String, Object> arguments) {
        int start = reader.getCursor();
        if (type == null) {
            if (reader.readUnquotedString().equals(name)) {
                return true;
            }
            reader.setCursor(start);
            return false;
        }
        try {
            arguments.put(name, type.parse(reader));
            return true;
        } catch (CommandSyntaxException exception) {
            reader.setCursor(start);
            return false;
        }
    }
}
