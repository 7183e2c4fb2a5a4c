// Stand-in for Minecraft's Text (intermediary names): text, literal or translated through the game's English.
package net.minecraft;

import com.mojang.brigadier.Message;

public interface class_2561 extends Message {
    static class_5250 method_43470(String text) {
        return new class_5250(text, null);
    }

    static class_5250 method_43471(String key) {
        return new class_5250(null, key);
    }

    static class_5250 method_43473() {
        return method_43470("");
    }

    @Override
    String getString();

    class_5250 method_27661();
}
