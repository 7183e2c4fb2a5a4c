// Stand-in for Minecraft's AbstractWidget (Mojang names): a widget with a message.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;
import standin.world.Widget;

public abstract class AbstractWidget extends Widget {
    private Component message;

    protected AbstractWidget(Component message) {
        this.message = message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    @Override
    public String label() {
        return message.getString();
    }
}
