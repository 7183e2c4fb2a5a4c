// Stand-in for Minecraft's MinecraftServer (intermediary names; the class keeps its name): the integrated server
// with one world.
package net.minecraft.server;

import net.minecraft.class_1937;
import net.minecraft.class_2989;
import net.minecraft.class_3218;
import net.minecraft.class_3324;
import net.minecraft.class_5321;
import standin.world.Server;
import standin.world.Terrain;

public class MinecraftServer extends Server {
    public MinecraftServer(Terrain world) {
        super(world);
    }

    /**
     * Null for a dimension the stand-in does not have.
     */
    public class_3218 method_3847(class_5321<class_1937> dimension) {
        class_3218 world = (class_3218) terrain();
        return dimension.equals(world.method_27983()) ? world : null;
    }

    public class_3324 method_3760() {
        return new class_3324(this);
    }

    public class_2989 method_3851() {
        return new class_2989();
    }
}
