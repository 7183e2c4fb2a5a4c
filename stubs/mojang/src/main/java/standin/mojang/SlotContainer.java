// Stand-in host: the Container methods of the Mojang-named stand-in over the shared slots.
package standin.mojang;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import standin.world.Slots;

public abstract class SlotContainer extends Slots implements Container {
    protected SlotContainer(int size) {
        super(size);
    }

    @Override
    public int getContainerSize() {
        return size();
    }

    @Override
    public ItemStack getItem(int slot) {
        return (ItemStack) at(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        put(slot, stack);
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        return (ItemStack) split(slot, count);
    }

    /**
     * Empty here, whereas Minecraft's block entities mark their chunk for saving.
     */
    @Override
    public void setChanged() {
    }
}
