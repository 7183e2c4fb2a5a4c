// Stand-in for Minecraft's SliderWidget (intermediary names): a slider from 0 to 1. The constructor only stores the
// value; moving the slider applies the value, then updates the message.
package net.minecraft;

public abstract class class_357 extends class_339 {
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(message);
        this.field_22753 = value;
    }

    protected abstract void method_25346();

    protected abstract void method_25344();

    @Override
    public boolean isSlider() {
        return true;
    }

    @Override
    public void slide(double newValue) {
        double previous = field_22753;
        field_22753 = Math.max(0.0, Math.min(1.0, newValue));
        if (previous != field_22753) {
            method_25344();
        }
        method_25346();
    }
}
