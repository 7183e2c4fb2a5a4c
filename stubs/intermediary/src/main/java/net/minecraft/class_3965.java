// Stand-in for Minecraft's BlockHitResult (intermediary names): the block a use aims at and the block next to it on
// the hit face.
package net.minecraft;

public class class_3965 {
    final class_2338 pos;
    final class_2338 facing;

    public class_3965(class_2338 pos, class_2338 facing) {
        this.pos = pos;
        this.facing = facing;
    }
}
