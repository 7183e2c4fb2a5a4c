// Stand-in for Minecraft's Player (Mojang names): inventory and menus. Players of the stand-in are in survival.
package net.minecraft.world.entity.player;

import net.minecraft.util.Prediction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import standin.world.Menu;
import standin.world.Persona;
import standin.world.Terrain;

public abstract class Player extends LivingEntity {
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    public AbstractContainerMenu containerMenu;

    protected Player(Terrain level, Persona persona) {
        super("player", level, persona);
        setOwnMenu(inventoryMenu);
    }

    @Override
    protected void menuChanged(Menu current) {
        containerMenu = (AbstractContainerMenu) current;
    }

    public Inventory getInventory() {
        return (Inventory) persona().inventory();
    }

    public boolean isCreative() {
        return false;
    }

    /**
     * Throws the stack out in front of the player, where it lies as an item entity.
     */
    public void drop(ItemStack stack, boolean throwRandomly) {
        double[] look = look();
        ItemEntity item = new ItemEntity(terrain(), stack);
        item.place(x() + look[0], eyeY() - 0.3, z() + look[2], 0.0F, 0.0F);
        terrain().bodies().add(item);
    }

    public void drop(ItemStack stack, boolean throwRandomly, Prediction prediction) {
        drop(stack, throwRandomly);
    }
}
