// Stand-in for Minecraft's ItemStack (Mojang names): a mutable count of one item; inventories hand out the live
// stack.
package net.minecraft.world.item;

import standin.world.ItemKind;
import standin.world.Stack;

public final class ItemStack extends Stack {
    public ItemStack(ItemKind item, int count) {
        super(item, count);
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        // Compares the item kind only; Minecraft also compares data components.
        return first.sameKind(second);
    }

    public boolean isEmpty() {
        return blank();
    }

    public Item getItem() {
        return (Item) kind();
    }

    public int getCount() {
        return amount();
    }

    public int getMaxStackSize() {
        return kind().maxStack();
    }

    public void grow(int count) {
        setAmount(amount() + count);
    }

    public void shrink(int count) {
        setAmount(amount() - count);
    }

    public ItemStack copy() {
        return copyWithCount(amount());
    }

    public ItemStack copyWithCount(int count) {
        return (ItemStack) duplicate(count);
    }
}
