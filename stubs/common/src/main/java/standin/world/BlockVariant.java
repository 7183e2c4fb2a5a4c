// Stand-in host: what the Minecraft stand-ins' BlockState classes share. States are canonical: one object per block
// and part value, so identity and equals agree.
package standin.world;

public class BlockVariant {
    private final BlockKind kind;
    private final String partValue;

    protected BlockVariant(BlockKind kind, String partValue) {
        this.kind = kind;
        this.partValue = partValue;
    }

    public final BlockKind kind() {
        return kind;
    }

    /**
     * The value of the block's two-part property, or null.
     */
    public final String partValue() {
        return partValue;
    }

    public final boolean empty() {
        return kind.id().equals("air");
    }
}
