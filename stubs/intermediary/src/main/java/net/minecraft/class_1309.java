// Stand-in for Minecraft's LivingEntity (intermediary names): what it holds in its main hand.
package net.minecraft;

import standin.world.Persona;
import standin.world.Registry;
import standin.world.Terrain;

public abstract class class_1309 extends class_1297 {
    protected class_1309(String type, Terrain world, Persona persona) {
        super(type, world, persona);
    }

    public class_1799 method_6047() {
        return (class_1799) (persona() != null ? persona().held() : Registry.empty());
    }

    public class_1799 method_5998(class_1268 hand) {
        return method_6047();
    }
}
