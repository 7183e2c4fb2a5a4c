// Stand-in host: what the Minecraft stand-ins' server levels share: block states by position over stone up to
// y 64, the block entities of chests and barrels, the entities in it and its random source.
package standin.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Terrain {
    public static final int GROUND = 64;
    private static final int LOADED_RADIUS = 1024;

    private final Map<Long, BlockVariant> blocks = new HashMap<>();
    private final Map<Long, Slots> blockEntities = new HashMap<>();
    private final List<Body> bodies = new ArrayList<>();
    private final Dice dice = new Dice();

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (y & 0xFFFL);
    }

    public final boolean loaded(int x, int y, int z) {
        return Math.abs(x) < LOADED_RADIUS && Math.abs(z) < LOADED_RADIUS && y >= -64 && y < 320;
    }

    public final BlockVariant at(int x, int y, int z) {
        BlockVariant variant = blocks.get(key(x, y, z));
        if (variant != null) {
            return variant;
        }
        return Registry.block(loaded(x, y, z) && y <= GROUND ? "stone" : "air").variant();
    }

    /**
     * Returns whether the state changed. A chest or barrel gets a new, empty block entity; one
     * that is replaced loses its block entity.
     */
    public final boolean set(int x, int y, int z, BlockVariant variant) {
        if (!loaded(x, y, z) || at(x, y, z) == variant) {
            return false;
        }
        long key = key(x, y, z);
        if (at(x, y, z).kind() != variant.kind()) {
            Slots replaced = blockEntities.remove(key);
            if (replaced != null) {
                replaced.removed = true;
            }
            if (variant.kind().blockEntity() != null) {
                blockEntities.put(key, Registry.flavour().blockEntity(variant.kind()));
            }
        }
        blocks.put(key, variant);
        return true;
    }

    public final Slots blockEntity(int x, int y, int z) {
        return blockEntities.get(key(x, y, z));
    }

    /**
     * Whether no colliding block overlaps the box (minX, minY, minZ, maxX, maxY, maxZ).
     */
    public final boolean free(double[] box) {
        for (int x = (int) Math.floor(box[0]); x < box[3]; x++) {
            for (int y = (int) Math.floor(box[1]); y < box[4]; y++) {
                for (int z = (int) Math.floor(box[2]); z < box[5]; z++) {
                    if (at(x, y, z).kind().solid()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public final Dice dice() {
        return dice;
    }

    public final List<Body> bodies() {
        return bodies;
    }
}
