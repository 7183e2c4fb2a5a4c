// Stand-in for Minecraft's CommandBuildContext (Mojang names): the registries commands are built with.
package net.minecraft.commands;

public final class CommandBuildContext {
}
