// Stand-in for Minecraft's MutableText (intermediary names): text that can be appended to.
package net.minecraft;

import standin.world.Text;

public class class_5250 extends Text implements class_2561 {
    class_5250(String literal, String key) {
        super(literal, key);
    }

    private class_5250(class_5250 original) {
        super(original);
    }

    public class_5250 method_27693(String text) {
        return method_10852(class_2561.method_43470(text));
    }

    /**
     * Non-Text components throw ClassCastException here; Minecraft appends any Component.
     */
    public class_5250 method_10852(class_2561 sibling) {
        join((Text) sibling);
        return this;
    }

    @Override
    public class_5250 method_27661() {
        return new class_5250(this);
    }
}
