// Stand-in for Minecraft's ServerAdvancementManager (Mojang names): every advancement the server knows.
package net.minecraft.server;

import java.util.Collection;

import net.minecraft.advancements.AdvancementHolder;

public class ServerAdvancementManager {
    public Collection<AdvancementHolder> getAllAdvancements() {
        return AdvancementHolder.all();
    }
}
