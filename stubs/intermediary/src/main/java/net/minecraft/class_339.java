// Stand-in for Minecraft's ClickableWidget (intermediary names): a widget with a message.
package net.minecraft;

import standin.world.Widget;

public abstract class class_339 extends Widget {
    private class_2561 message;

    protected class_339(class_2561 message) {
        this.message = message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    @Override
    public String label() {
        return message.getString();
    }
}
