// Stand-in host: what the Minecraft stand-ins' Block classes share: hardness (negative is unbreakable), whether it
// collides, its block entity, its two-part property, its states and its item.
package standin.world;

import java.util.ArrayList;
import java.util.List;

public class BlockKind {
    private final String id;
    private final float hardness;
    private final boolean solid;
    private final String blockEntity;
    private final Part part;
    private final List<BlockVariant> variants = new ArrayList<>();
    private ItemKind item;

    protected BlockKind(String id, float hardness, boolean solid, String blockEntity, Part part) {
        this.id = id;
        this.hardness = hardness;
        this.solid = solid;
        this.blockEntity = blockEntity;
        this.part = part;
    }

    void addVariant(BlockVariant variant) {
        variants.add(variant);
    }

    void setItem(ItemKind item) {
        this.item = item;
    }

    public final String id() {
        return id;
    }

    public final float hardness() {
        return hardness;
    }

    public final boolean solid() {
        return solid;
    }

    /**
     * "chest", "barrel" or null.
     */
    public final String blockEntity() {
        return blockEntity;
    }

    public final Part part() {
        return part;
    }

    public final ItemKind item() {
        return item;
    }

    /**
     * The default state: the lower half of a door, the foot of a bed.
     */
    public final BlockVariant variant() {
        return variants.get(0);
    }

    public final BlockVariant variant(String partValue) {
        for (BlockVariant variant : variants) {
            if (partValue.equals(variant.partValue())) {
                return variant;
            }
        }
        throw new IllegalArgumentException(id + " has no part " + partValue);
    }
}
