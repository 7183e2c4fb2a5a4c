// Stand-in for Minecraft's GuiGraphicsExtractor (Mojang names, 26.x): what a screen draws on. The stand-in draws
// nothing.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    public void centeredText(Font font, Component text, int x, int y, int color) {
    }
}
