// Stand-in for Minecraft's ResourceKey (Mojang names): a typed id with value equality.
package net.minecraft.resources;

public record ResourceKey<T>(String id) {
}
