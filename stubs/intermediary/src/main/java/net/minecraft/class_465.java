// Stand-in for Minecraft's HandledScreen (intermediary names): a screen showing a menu's slots, the player's own
// inventory or an open chest or barrel.
package net.minecraft;

public class class_465 extends class_437 {
    public class_465(class_2561 title) {
        super(title);
    }
}
