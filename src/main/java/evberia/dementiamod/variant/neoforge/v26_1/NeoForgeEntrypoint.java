/*
 * Connects the mod to NeoForge. The constructor first initializes MinecraftDementia from the
 * config directory and then registers all listeners. It registers a client-to-server payload that
 * reports whether a player's container screen is open. It also forwards server events to
 * MinecraftDementia, but only when the level and player are server-side types. The nested Client
 * class adds the config screen and a per-tick tracker that sends that payload whenever the screen
 * state changes.
 */
package evberia.dementiamod.variant.neoforge.v26_1;

import evberia.dementiamod.variant.neoforge.v26_1.client.DementiaConfigScreen;
import evberia.dementiamod.variant.neoforge.v26_1.client.InventoryScreenTracker;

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
        // Runs before any listener is added, so shared state is set up before the first event can
        // reach a handler.
        MinecraftDementia.initialize(FMLPaths.CONFIGDIR.get());

        // "1" is the protocol version for this payload channel. Play-to-server payloads are
        // handled on the server, so the context player is cast to ServerPlayer.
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
                MinecraftDementia.registerCommands(event.getDispatcher()));
        events.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                MinecraftDementia.playerJoined(player);
            }
        });
        // LOWEST priority makes this handler run after listeners registered at higher priorities.
        // The killer comes from the damage source and is null for deaths with no causing entity.
        events.addListener(EventPriority.LOWEST, (LivingDeathEvent event) -> MinecraftDementia.onLivingDeath(
                event.getEntity(),
                event.getSource().getEntity()
        ));
        events.addListener(EventPriority.LOWEST, NeoForgeEntrypoint::onBlockBreak);
        events.addListener(NeoForgeEntrypoint::onUseItemOnBlock);
        // Post runs once per server tick after the tick's own work, and drives MinecraftDementia's
        // periodic behaviour.
        events.addListener((ServerTickEvent.Post event) -> MinecraftDementia.tick(event.getServer()));
        events.addListener((ServerStoppedEvent event) -> MinecraftDementia.onServerStopped());
    }

    /**
     * Break events can also fire for non-server levels or fake players, so only a real ServerLevel
     * with a ServerPlayer is forwarded.
     */
    private static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level && event.getPlayer() instanceof ServerPlayer player) {
            MinecraftDementia.onBlockBreak(level, player, event.getPos(), event.getState());
        }
    }

    private static void onUseItemOnBlock(UseItemOnBlockEvent event) {
        // Reacts only in the phase where the held item is used after the block, and only for block
        // items. The use context is rewrapped as a BlockPlaceContext so placement logic gets the
        // target position.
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
     * Client-only setup, kept in a separate class so the server-side constructor never touches
     * client screen types.
     */
    public static final class Client {
        public Client(ModContainer container) {
            container.registerExtensionPoint(
                    IConfigScreenFactory.class,
                    (mod, parent) -> new DementiaConfigScreen(parent)
            );
            InventoryScreenTracker tracker = new InventoryScreenTracker();
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
                Minecraft client = Minecraft.getInstance();
                // A null connection both disables sending and makes the tracker forget its last
                // state.
                tracker.tick(client, client.getConnection() != null, ClientPacketDistributor::sendToServer);
            });
        }
    }
}
