// Stand-in for Minecraft's TextRenderer (intermediary names): the font screens draw with. The stand-in draws nothing.
package net.minecraft;

public final class class_327 {
}
