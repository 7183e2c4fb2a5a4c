/*
 * Connects the mod to NeoForge by forwarding loader and game events to the static
 * MinecraftDementia methods. The constructor first initializes MinecraftDementia with the config
 * directory. It then registers the client-to-server screen-state payload on the mod bus, and the
 * command, login, death, block, tick and shutdown listeners on the game bus. The nested Client
 * class adds client-only pieces. These are a config screen factory and a per-tick tracker that
 * reports container-screen state back through that payload.
 */
package evberia.dementiamod.variant.neoforge.v26_2;

import evberia.dementiamod.variant.neoforge.v26_2.client.DementiaConfigScreen;
import evberia.dementiamod.variant.neoforge.v26_2.client.InventoryScreenTracker;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.UseItemOnBlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class NeoForgeEntrypoint {
    public NeoForgeEntrypoint(IEventBus modBus) {
        // Runs before any listener is added, so it has completed before any handler below can
        // fire.
        MinecraftDementia.initialize(FMLPaths.CONFIGDIR.get());

        // Registers the payload under protocol version "1" as server-bound only. Each received
        // payload records, for the sending player, whether that player has a container screen
        // open.
        modBus.addListener((RegisterPayloadHandlersEvent event) ->
            event.registrar("1").playToServer(
                InventoryScreenStatePayload.TYPE,
                InventoryScreenStatePayload.CODEC,
                (payload, context) -> MinecraftDementia.setInventoryScreenOpen(
                    (ServerPlayer) context.player(),
                    payload.open()
                )
            )
        );

        IEventBus events = NeoForge.EVENT_BUS;

        events.addListener((RegisterCommandsEvent event) ->
            MinecraftDementia.registerCommands(event.getDispatcher())
        );

        events.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            // The pattern match narrows the entity to ServerPlayer and ignores any other player
            // type.
            if (event.getEntity() instanceof ServerPlayer player) {
                MinecraftDementia.playerJoined(player);
            }
        });

        // LOWEST priority makes this run after listeners registered at higher priorities. The
        // killer comes from the damage source and may be null when no entity caused the death.
        events.addListener(EventPriority.LOWEST, (LivingDeathEvent event) ->
            MinecraftDementia.onLivingDeath(event.getEntity(), event.getSource().getEntity())
        );

        // Block breaks also run at LOWEST priority, after other listeners at higher priorities.
        events.addListener(EventPriority.LOWEST, NeoForgeEntrypoint::onBlockBreak);
        events.addListener(NeoForgeEntrypoint::onUseItemOnBlock);

        events.addListener((ServerTickEvent.Post event) ->
            MinecraftDementia.tick(event.getServer())
        );

        events.addListener((ServerStoppedEvent event) ->
            MinecraftDementia.onServerStopped()
        );
    }

    private static void onBlockBreak(BreakBlockEvent event) {
        // Only breaks in a server level by a server player are forwarded.
        if (event.getLevel() instanceof ServerLevel level
            && event.getPlayer() instanceof ServerPlayer player) {
            MinecraftDementia.onBlockBreak(level, player, event.getPos(), event.getState());
        }
    }

    private static void onUseItemOnBlock(UseItemOnBlockEvent event) {
        // Acts only in the ITEM_AFTER_BLOCK phase, the item's use after the block's own use, and
        // only for block items. Wrapping the use-on context in a BlockPlaceContext gives the
        // handler placement information for the block about to be placed.
        if (event.getUsePhase() == UseItemOnBlockEvent.UsePhase.ITEM_AFTER_BLOCK
            && event.getLevel() instanceof ServerLevel level
            && event.getPlayer() instanceof ServerPlayer player
            && event.getItemStack().getItem() instanceof BlockItem) {
            MinecraftDementia.onUseItemOnBlock(
                level,
                player,
                new BlockPlaceContext(event.getUseOnContext()),
                event.getItemStack()
            );
        }
    }

    /**
     * Client-only setup, kept separate from the common constructor so client classes are
     * referenced only here.
     */
    public static final class Client {
        public Client(ModContainer container) {
            container.registerExtensionPoint(
                IConfigScreenFactory.class,
                (mod, parent) -> new DementiaConfigScreen(parent)
            );

            InventoryScreenTracker tracker = new InventoryScreenTracker();
            // After every client tick, the tracker checks the current screen. A non-null
            // connection counts as connected, and state changes are sent to the server.
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
                Minecraft client = Minecraft.getInstance();
                tracker.tick(
                    client,
                    client.getConnection() != null,
                    ClientPacketDistributor::sendToServer
                );
            });
        }
    }
}
