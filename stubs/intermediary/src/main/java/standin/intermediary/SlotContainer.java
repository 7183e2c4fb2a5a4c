// Stand-in host: the Inventory methods of the intermediary-named stand-in over the shared slots.
package standin.intermediary;

import net.minecraft.class_1263;
import net.minecraft.class_1799;
import standin.world.Slots;

public abstract class SlotContainer extends Slots implements class_1263 {
    protected SlotContainer(int size) {
        super(size);
    }

    @Override
    public int method_5439() {
        return size();
    }

    @Override
    public class_1799 method_5438(int slot) {
        return (class_1799) at(slot);
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        put(slot, stack);
    }

    @Override
    public class_1799 method_5434(int slot, int count) {
        return (class_1799) split(slot, count);
    }

    /**
     * Empty here, whereas Minecraft's block entities use markDirty to flag their data for saving.
     */
    @Override
    public void method_5431() {
    }
}
