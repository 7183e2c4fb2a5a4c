// Stand-in for Minecraft's ChestBlockEntity (Mojang names).
package net.minecraft.world.level.block.entity;

public class ChestBlockEntity extends BlockEntity {
}
