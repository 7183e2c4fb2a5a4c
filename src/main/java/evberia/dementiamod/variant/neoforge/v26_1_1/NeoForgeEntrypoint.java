/*
 * Connects the mod to NeoForge. The constructor first initializes MinecraftDementia with the
 * config directory. It then registers a client-to-server payload that reports whether a container
 * screen is open, and attaches game listeners that forward commands, logins, deaths, block breaks,
 * block placements, server ticks and shutdown to MinecraftDementia. The block listeners forward
 * only when the level is a ServerLevel and the actor is a ServerPlayer. The nested Client class
 * registers the config screen and runs an InventoryScreenTracker every client tick, which sends
 * the payload type registered here.
 */
package evberia.dementiamod.variant.neoforge.v26_1_1;

import evberia.dementiamod.variant.neoforge.v26_1_1.client.DementiaConfigScreen;
import evberia.dementiamod.variant.neoforge.v26_1_1.client.InventoryScreenTracker;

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
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class NeoForgeEntrypoint {
    public NeoForgeEntrypoint(IEventBus modBus) {
        // Runs during construction, before any listener below is attached.
        MinecraftDementia.initialize(FMLPaths.CONFIGDIR.get());

        // The payload is registered as server-bound, so its handler runs on the server. That is
        // why context.player() is cast to ServerPlayer. The string "1" is the registrar's protocol
        // version.
        modBus.addListener((RegisterPayloadHandlersEvent event) -> event.registrar("1")
                .playToServer(
                        InventoryScreenStatePayload.TYPE,
                        InventoryScreenStatePayload.CODEC,
                        (payload, context) -> MinecraftDementia.setInventoryScreenOpen((ServerPlayer) context.player(), payload.open())
                )
        );

        IEventBus events = NeoForge.EVENT_BUS;
        events.addListener((RegisterCommandsEvent event) -> MinecraftDementia.registerCommands(event.getDispatcher()));
        events.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                MinecraftDementia.playerJoined(player);
            }
        });
        // LOWEST priority makes this run after listeners at higher priorities.
        // getSource().getEntity() is the attacker and is null when a death has no causing entity.
        events.addListener(EventPriority.LOWEST, (LivingDeathEvent event) ->
                MinecraftDementia.onLivingDeath(event.getEntity(), event.getSource().getEntity())
        );
        // Also at LOWEST priority, so other handlers see the break first.
        events.addListener(EventPriority.LOWEST, NeoForgeEntrypoint::onBlockBreak);
        events.addListener(NeoForgeEntrypoint::onUseItemOnBlock);
        events.addListener((ServerTickEvent.Pre event) -> MinecraftDementia.tick(event.getServer()));
        events.addListener((ServerStoppedEvent event) -> MinecraftDementia.onServerStopped());
    }

    private static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level && event.getPlayer() instanceof ServerPlayer player) {
            MinecraftDementia.onBlockBreak(level, player, event.getPos(), event.getState());
        }
    }

    /**
     * Forwards only in the ITEM_AFTER_BLOCK phase, after the block's own use handling, and only
     * for block items on the server. The use context is wrapped in a BlockPlaceContext for
     * MinecraftDementia.
     */
    private static void onUseItemOnBlock(UseItemOnBlockEvent event) {
        if (event.getUsePhase() == UseItemOnBlockEvent.UsePhase.ITEM_AFTER_BLOCK
                && event.getLevel() instanceof ServerLevel level
                && event.getPlayer() instanceof ServerPlayer player
                && event.getItemStack().getItem() instanceof BlockItem) {
            MinecraftDementia.onUseItemOnBlock(level, player, new BlockPlaceContext(event.getUseOnContext()), event.getItemStack());
        }
    }

    /**
     * Client-only setup. It registers the factory that opens DementiaConfigScreen from the mod
     * list.
     */
    public static final class Client {
        public Client(ModContainer container) {
            container.registerExtensionPoint(
                    IConfigScreenFactory.class,
                    (mod, parent) -> new DementiaConfigScreen(parent)
            );
            // One tracker instance is captured by the tick listener, so its remembered state
            // persists across ticks.
            InventoryScreenTracker inventoryScreenTracker = new InventoryScreenTracker();
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
                Minecraft client = Minecraft.getInstance();
                // canSend is true only while a network connection exists. When there is none, the
                // tracker resets instead of sending.
                inventoryScreenTracker.tick(
                        client,
                        client.getConnection() != null,
                        payload -> ClientPacketDistributor.sendToServer(payload)
                );
            });
        }
    }
}
