// Stand-in for Minecraft's ServerPlayerEntity (intermediary names): a player on the integrated server.
package net.minecraft;

import standin.world.Persona;
import standin.world.Terrain;

public class class_3222 extends class_1657 {
    public class_3222(Terrain world, Persona persona) {
        super(world, persona);
    }

    public class_3218 method_51469() {
        return (class_3218) terrain();
    }

    public class_2985 method_14236() {
        return new class_2985(persona());
    }
}
