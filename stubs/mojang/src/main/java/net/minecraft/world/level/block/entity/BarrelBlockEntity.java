// Stand-in for Minecraft's BarrelBlockEntity (Mojang names).
package net.minecraft.world.level.block.entity;

public class BarrelBlockEntity extends BlockEntity {
}
