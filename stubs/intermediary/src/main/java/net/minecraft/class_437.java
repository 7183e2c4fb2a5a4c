// Stand-in for Minecraft's Screen (intermediary names): a title and widgets; init runs once the size is set.
package net.minecraft;

import standin.world.Page;

public abstract class class_437 extends Page {
    protected final class_2561 field_22785;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    @Override
    protected final void opened(int width, int height) {
        this.field_22793 = new class_327();
        this.field_22789 = width;
        this.field_22790 = height;
        method_25426();
    }

    @Override
    public String heading() {
        return field_22785.getString();
    }

    protected void method_25426() {
    }

    public void method_25419() {
        class_310.method_1551().method_1507(null);
    }

    protected <T extends class_339> T method_37063(T widget) {
        attach(widget);
        return widget;
    }

    /**
     * Draws nothing, unlike Minecraft's Screen, whose render draws the widgets the screen has
     * added.
     */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    }
}
