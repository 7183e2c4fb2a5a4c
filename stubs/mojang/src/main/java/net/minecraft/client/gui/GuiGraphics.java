// Stand-in for Minecraft's GuiGraphics (Mojang names, 1.21.1): what a screen draws on. The stand-in draws nothing.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
    }
}
