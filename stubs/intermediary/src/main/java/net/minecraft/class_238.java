// Stand-in for Minecraft's Box (intermediary names): an axis-aligned box.
package net.minecraft;

public class class_238 {
    private final double[] bounds;

    /**
     * minX, minY, minZ, maxX, maxY, maxZ.
     */
    class_238(double[] bounds) {
        this.bounds = bounds;
    }

    /**
     * The unit cube of the block.
     */
    public class_238(class_2338 pos) {
        this(new double[] {pos.x, pos.y, pos.z, pos.x + 1, pos.y + 1, pos.z + 1});
    }

    public class_238 method_1014(double amount) {
        double[] grown = new double[6];
        for (int axis = 0; axis < 3; axis++) {
            grown[axis] = bounds[axis] - amount;
            grown[axis + 3] = bounds[axis + 3] + amount;
        }
        return new class_238(grown);
    }

    public boolean method_994(class_238 other) {
        for (int axis = 0; axis < 3; axis++) {
            if (bounds[axis] >= other.bounds[axis + 3] || bounds[axis + 3] <= other.bounds[axis]) {
                return false;
            }
        }
        return true;
    }

    double[] bounds() {
        return bounds.clone();
    }
}
