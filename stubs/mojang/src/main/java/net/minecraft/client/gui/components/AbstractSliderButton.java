// Stand-in for Minecraft's AbstractSliderButton (Mojang names): a slider from 0 to 1. The constructor only stores
// the value; moving the slider applies the value, then updates the message.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    public boolean isSlider() {
        return true;
    }

    @Override
    public void slide(double newValue) {
        double previous = value;
        value = Math.max(0.0, Math.min(1.0, newValue));
        if (previous != value) {
            applyValue();
        }
        updateMessage();
    }
}
