/*
 * Connects the mod to NeoForge. The constructor initializes MinecraftDementia with the config
 * directory and registers the client-to-server InventoryScreenStatePayload handler on the mod bus.
 * It then adds listeners on NeoForge.EVENT_BUS that forward command registration, logins, deaths,
 * block breaks, block-item uses on blocks, server ticks and server shutdown to MinecraftDementia.
 * The nested Client class registers the config screen factory and a client tick listener that
 * sends inventory screen state through the same payload.
 */
package evberia.dementiamod.variant.neoforge.v1_21_1;

import evberia.dementiamod.variant.neoforge.v1_21_1.client.DementiaConfigScreen;
import evberia.dementiamod.variant.neoforge.v1_21_1.client.InventoryScreenTracker;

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
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.UseItemOnBlockEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class NeoForgeEntrypoint {
    public NeoForgeEntrypoint(IEventBus modBus) {
        // Runs before any listener is added, so MinecraftDementia has its config directory before
        // any handler below can fire.
        MinecraftDementia.initialize(FMLPaths.CONFIGDIR.get());

        // Registers the payload under protocol version "1"; the handler casts context.player() to
        // ServerPlayer and passes the received flag on.
        modBus.addListener((RegisterPayloadHandlersEvent event) ->
                event.registrar("1").playToServer(
                        InventoryScreenStatePayload.TYPE,
                        InventoryScreenStatePayload.CODEC,
                        (payload, context) -> MinecraftDementia.setInventoryScreenOpen(
                                (ServerPlayer) context.player(),
                                payload.open()
                        )
                ));

        var events = NeoForge.EVENT_BUS;
        events.addListener((RegisterCommandsEvent event) -> MinecraftDementia.registerCommands(event.getDispatcher()));
        events.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                MinecraftDementia.playerJoined(player);
            }
        });
        // LOWEST priority runs this after higher-priority listeners of the same event; the killer
        // passed on is event.getSource().getEntity(), which can be null.
        events.addListener(EventPriority.LOWEST, (LivingDeathEvent event) ->
                MinecraftDementia.onLivingDeath(event.getEntity(), event.getSource().getEntity()));
        events.addListener(EventPriority.LOWEST, NeoForgeEntrypoint::onBlockBreak);
        events.addListener(NeoForgeEntrypoint::onUseItemOnBlock);
        events.addListener((ServerTickEvent.Post event) -> MinecraftDementia.tick(event.getServer()));
        events.addListener((ServerStoppedEvent event) -> MinecraftDementia.onServerStopped());
    }

    private static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Breaks are forwarded only when they happen in a ServerLevel and are done by a
        // ServerPlayer.
        if (event.getLevel() instanceof ServerLevel level && event.getPlayer() instanceof ServerPlayer player) {
            MinecraftDementia.onBlockBreak(level, player, event.getPos(), event.getState());
        }
    }

    private static void onUseItemOnBlock(UseItemOnBlockEvent event) {
        // Forwards only the ITEM_AFTER_BLOCK phase, on a ServerLevel, by a ServerPlayer holding a
        // BlockItem, and wraps the use context in a BlockPlaceContext.
        if (event.getUsePhase() == UseItemOnBlockEvent.UsePhase.ITEM_AFTER_BLOCK
                && event.getLevel() instanceof ServerLevel level
                && event.getPlayer() instanceof ServerPlayer player
                && event.getItemStack().getItem() instanceof BlockItem) {
            MinecraftDementia.onUseItemOnBlock(level, player, new BlockPlaceContext(event.getUseOnContext()),
                    event.getItemStack());
        }
    }

    public static final class Client {
        /**
         * Client-only setup: the config screen factory builds a DementiaConfigScreen over the
         * screen it was opened from.
         */
        public Client(ModContainer container) {
            container.registerExtensionPoint(IConfigScreenFactory.class,
                    (mod, parent) -> new DementiaConfigScreen(parent));

            // One tracker lives for the whole client session. Each client tick passes whether a
            // connection exists as canSend, along with a sender built on
            // PacketDistributor.sendToServer.
            InventoryScreenTracker tracker = new InventoryScreenTracker();
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
                Minecraft client = Minecraft.getInstance();
                tracker.tick(client, client.getConnection() != null,
                        payload -> PacketDistributor.sendToServer(payload));
            });
        }
    }
}
