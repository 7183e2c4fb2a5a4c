// Stand-in for Minecraft's ItemPlacementContext (intermediary names): where a block item places its block: the
// clicked block when it can be replaced (air), else the block next to it on the clicked face.
package net.minecraft;

public class class_1750 {
    private final class_1937 world;
    private final class_3965 hit;

    public class_1750(class_1657 player, class_1268 hand, class_1799 stack, class_3965 hit) {
        this.world = player.method_37908();
        this.hit = hit;
    }

    public class_2338 method_8037() {
        return world.at(hit.pos.x, hit.pos.y, hit.pos.z).empty() ? hit.pos : hit.facing;
    }
}
