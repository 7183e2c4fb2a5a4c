// Stand-in for Minecraft's Entity (intermediary names): position, look, size and random source.
package net.minecraft;

import java.util.UUID;

import standin.world.Body;
import standin.world.Persona;
import standin.world.Terrain;

public abstract class class_1297 extends Body {
    protected class_1297(String type, Terrain world, Persona persona) {
        super(type, world, persona);
    }

    public UUID method_5667() {
        return uuid();
    }

    public class_2561 method_5477() {
        // The literal type id, such as zombie, not Minecraft's translated type name.
        return class_2561.method_43470(persona() != null ? persona().name() : type());
    }

    public class_5819 method_59922() {
        return new class_5819(dice());
    }

    public class_1937 method_37908() {
        return (class_1937) terrain();
    }

    /**
     * The 1.21.9 name of method_37908.
     */
    public class_1937 method_73183() {
        return method_37908();
    }

    public class_1299<?> method_5864() {
        // Null for players and items, which the stub's type table lacks; Minecraft never returns
        // null.
        return class_1299.byId(type());
    }

    public double method_23317() {
        return x();
    }

    public double method_23318() {
        return y();
    }

    public double method_23321() {
        return z();
    }

    public float method_36454() {
        return yaw();
    }

    public class_243 method_5720() {
        double[] look = look();
        return new class_243(look[0], look[1], look[2]);
    }

    public class_243 method_33571() {
        return new class_243(x(), eyeY(), z());
    }

    public class_238 method_5829() {
        return new class_238(box());
    }

    public class_2338 method_24515() {
        int[] cell = cell();
        return new class_2338(cell[0], cell[1], cell[2]);
    }

    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        place(x, y, z, yaw, pitch);
    }
}
