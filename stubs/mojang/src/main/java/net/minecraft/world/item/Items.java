// Stand-in for Minecraft's Items (Mojang names).
package net.minecraft.world.item;

import standin.world.Registry;

public final class Items {
    public static final Item AIR = (Item) Registry.item("air");

    private Items() {
    }
}
