// Stand-in for Minecraft's Random (intermediary names): a view of a stand-in random source.
package net.minecraft;

import standin.world.Dice;

public final class class_5819 {
    private final Dice dice;

    class_5819(Dice dice) {
        this.dice = dice;
    }

    public int method_43048(int bound) {
        return dice.nextInt(bound);
    }

    public float method_43057() {
        return dice.nextFloat();
    }
}
