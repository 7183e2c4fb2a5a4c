// Stand-in for Minecraft's Prediction (Mojang names, 26.3): who predicts a dropped item.
package net.minecraft.util;

public enum Prediction {
    SERVER_ONLY
}
