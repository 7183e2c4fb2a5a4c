// Stand-in for Minecraft's Permission (Mojang names, 26.x): a permission granted from an operator level up.
package net.minecraft.server.permissions;

public record Permission(int level) {
}
