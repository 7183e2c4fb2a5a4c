// Stand-in for Minecraft's Font (Mojang names): the font screens draw with. The stand-in draws nothing.
package net.minecraft.client.gui;

public final class Font {
}
