// Stand-in for Minecraft's MutableComponent (Mojang names): a component that can be appended to.
package net.minecraft.network.chat;

import standin.world.Text;

public class MutableComponent extends Text implements Component {
    MutableComponent(String literal, String key) {
        super(literal, key);
    }

    private MutableComponent(MutableComponent original) {
        super(original);
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    /**
     * Non-Text components throw ClassCastException here; Minecraft appends any Component.
     */
    public MutableComponent append(Component sibling) {
        join((Text) sibling);
        return this;
    }

    @Override
    public MutableComponent copy() {
        return new MutableComponent(this);
    }
}
