// Stand-in host: what the Minecraft stand-ins' Item classes share: the item's id, its stack size and the block it
// places.
package standin.world;

public class ItemKind {
    private final String id;
    private final int maxStack;
    private final BlockKind block;

    protected ItemKind(String id, int maxStack, BlockKind block) {
        this.id = id;
        this.maxStack = maxStack;
        this.block = block;
    }

    public final String id() {
        return id;
    }

    public final int maxStack() {
        return maxStack;
    }

    /**
     * The block this item places, or null.
     */
    public final BlockKind placedBlock() {
        return block;
    }
}
