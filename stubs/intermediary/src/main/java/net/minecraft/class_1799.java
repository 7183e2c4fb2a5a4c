// Stand-in for Minecraft's ItemStack (intermediary names): a mutable count of one item; inventories hand out the
// live stack.
package net.minecraft;

import standin.world.ItemKind;
import standin.world.Stack;

/**
 * Unlike Minecraft's ItemStack, this stub has no shared EMPTY constant.
 */
public final class class_1799 extends Stack {
    public class_1799(ItemKind item, int count) {
        super(item, count);
    }

    public static boolean method_31577(class_1799 first, class_1799 second) {
        return first.sameKind(second);
    }

    public boolean method_7960() {
        return blank();
    }

    public class_1792 method_7909() {
        return (class_1792) kind();
    }

    public int method_7947() {
        return amount();
    }

    public int method_7914() {
        return kind().maxStack();
    }

    public void method_7933(int count) {
        setAmount(amount() + count);
    }

    public void method_7934(int count) {
        setAmount(amount() - count);
    }

    public class_1799 method_7972() {
        return method_46651(amount());
    }

    public class_1799 method_46651(int count) {
        return (class_1799) duplicate(count);
    }
}
