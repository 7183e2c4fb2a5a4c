// Stand-in for Minecraft's Gui (Mojang names, 26.2 and later): the client's current screen.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return minecraft.screen;
    }

    public void setScreen(Screen screen) {
        minecraft.setScreen(screen);
    }
}
