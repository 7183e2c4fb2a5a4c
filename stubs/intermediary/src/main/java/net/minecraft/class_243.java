// Stand-in for Minecraft's Vec3d (intermediary names): an immutable 3D vector.
package net.minecraft;

public class class_243 {
    public final double field_1352;
    /**
     * Package-private and unmapped here; Minecraft's y coordinate is a public field.
     */
    final double y;
    public final double field_1350;

    public class_243(double x, double y, double z) {
        this.field_1352 = x;
        this.y = y;
        this.field_1350 = z;
    }

    public static class_243 method_24953(class_2338 pos) {
        return new class_243(pos.x + 0.5, pos.y + 0.5, pos.z + 0.5);
    }

    public class_243 method_1020(class_243 other) {
        return new class_243(field_1352 - other.field_1352, y - other.y, field_1350 - other.field_1350);
    }

    public double method_1026(class_243 other) {
        return field_1352 * other.field_1352 + y * other.y + field_1350 * other.field_1350;
    }

    public double method_1027() {
        return method_1026(this);
    }

    public class_243 method_1029() {
        double length = Math.sqrt(method_1027());
        return length < 1.0E-5 ? new class_243(0, 0, 0) : new class_243(field_1352 / length, y / length, field_1350 / length);
    }
}
