// Stand-in for Minecraft's EntityType (intermediary names): makes fresh mobs of its type.
package net.minecraft;

import java.util.Map;

public final class class_1299<T extends class_1297> {
    private static final Map<String, class_1299<?>> TYPES = Map.of(
            "zombie", new class_1299<>("zombie"),
            "cow", new class_1299<>("cow"));

    private final String id;

    private class_1299(String id) {
        this.id = id;
    }

    static class_1299<?> byId(String id) {
        return TYPES.get(id);
    }

    @SuppressWarnings("unchecked")
    public T method_5883(class_1937 world, class_3730 reason) {
        return (T) new class_1308(id, world);
    }

    /**
     * The 1.21.1 form, with no spawn reason.
     */
    public T method_5883(class_1937 world) {
        return method_5883(world, class_3730.field_16467);
    }
}
