// Stand-in for Minecraft's LivingEntity (Mojang names): what it holds in its main hand.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import standin.world.Persona;
import standin.world.Registry;
import standin.world.Terrain;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(String type, Terrain level, Persona persona) {
        super(type, level, persona);
    }

    public ItemStack getMainHandItem() {
        return (ItemStack) (persona() != null ? persona().held() : Registry.empty());
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getMainHandItem();
    }
}
