// Stand-in for Minecraft's CompoundContainer (Mojang names): a double chest. The stand-in world has none.
package net.minecraft.world;

public abstract class CompoundContainer implements Container {
}
