// Stand-in host: what the Minecraft stand-ins' ItemStack classes share: a mutable count of one item. A count of 0
// or less, or the air item, is the empty stack.
package standin.world;

public class Stack {
    private final ItemKind kind;
    private int amount;

    protected Stack(ItemKind kind, int amount) {
        this.kind = kind;
        this.amount = amount;
    }

    public final boolean blank() {
        return amount <= 0 || kind.id().equals("air");
    }

    /**
     * The item, or air for the empty stack.
     */
    public final ItemKind kind() {
        return blank() ? Registry.item("air") : kind;
    }

    public final int amount() {
        return blank() ? 0 : amount;
    }

    public final void setAmount(int amount) {
        this.amount = amount;
    }

    public final Stack duplicate(int amount) {
        return Registry.flavour().stack(kind, amount);
    }

    /**
     * Same item; the stand-in has no item components.
     */
    public final boolean sameKind(Stack other) {
        return kind() == other.kind();
    }

    @Override
    public String toString() {
        return amount() + " " + kind().id();
    }
}
