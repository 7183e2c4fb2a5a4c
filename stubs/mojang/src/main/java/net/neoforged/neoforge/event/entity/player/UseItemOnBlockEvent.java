// Stand-in for NeoForge's UseItemOnBlockEvent: fired for each phase of using an item on a block, before the phase
// acts; cancelling it stops the use.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class UseItemOnBlockEvent extends Event implements ICancellableEvent {
    private final UseOnContext context;
    private final UsePhase phase;

    public UseItemOnBlockEvent(UseOnContext context, UsePhase phase) {
        this.context = context;
        this.phase = phase;
    }

    public UsePhase getUsePhase() {
        return phase;
    }

    public Level getLevel() {
        return context.getLevel();
    }

    public Player getPlayer() {
        return context.getPlayer();
    }

    public ItemStack getItemStack() {
        return context.getItemInHand();
    }

    public UseOnContext getUseOnContext() {
        return context;
    }

    /**
     * The item's own use first, then the block's, then the item used on the block, which places a
     * block item's block.
     */
    public enum UsePhase {
        ITEM_BEFORE_BLOCK,
        BLOCK,
        ITEM_AFTER_BLOCK
    }
}
