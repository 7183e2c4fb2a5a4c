// Stand-in for Minecraft's Screen (Mojang names): a title and widgets; init runs once the size is set.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import standin.world.Page;

public abstract class Screen extends Page {
    protected final Component title;
    public int width;
    public int height;
    protected Font font;
    protected Minecraft minecraft;

    protected Screen(Component title) {
        this.title = title;
    }

    @Override
    protected final void opened(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        // Minecraft uses the client's font; this one draws nothing.
        this.font = new Font();
        this.width = width;
        this.height = height;
        init();
    }

    @Override
    public String heading() {
        return title.getString();
    }

    protected void init() {
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        attach(widget);
        return widget;
    }

    /**
     * Draws nothing here; Minecraft's Screen.render draws the background and every added widget.
     */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }
}
