// Stand-in for Minecraft's InteractionResult (Mojang names): PASS lets the use go on.
package net.minecraft.world;

public final class InteractionResult {
    public static final InteractionResult PASS = new InteractionResult();

    private InteractionResult() {
    }
}
