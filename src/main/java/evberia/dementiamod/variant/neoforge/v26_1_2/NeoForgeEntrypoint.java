/*
 * Wires the mod into NeoForge: it initializes shared state from the config directory, registers a
 * client-to-server packet reporting whether a container screen is open, and forwards game events
 * to the matching MinecraftDementia handlers. Server events are filtered to server-side levels and
 * ServerPlayer actors before forwarding, so the handlers only ever see server objects. The nested
 * Client class registers the in-game config screen and runs a per-tick tracker that sends the
 * inventory-screen packet.
 */
package evberia.dementiamod.variant.neoforge.v26_1_2;

import evberia.dementiamod.variant.neoforge.v26_1_2.client.DementiaConfigScreen;
import evberia.dementiamod.variant.neoforge.v26_1_2.client.InventoryScreenTracker;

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
		// Runs before any listener is registered, so every later handler can rely on the loaded
		// config and player data.
		MinecraftDementia.initialize(FMLPaths.CONFIGDIR.get());
		modBus.addListener((RegisterPayloadHandlersEvent event) -> {
			// "1" is the network version of this mod's payloads. Client and server must register
			// the same value.
			// Only the client sends this packet, so context.player() is the server-side player and
			// the cast holds.
			event.registrar("1").playToServer(
				InventoryScreenStatePayload.TYPE,
				InventoryScreenStatePayload.CODEC,
				(payload, context) -> MinecraftDementia.setInventoryScreenOpen((ServerPlayer) context.player(), payload.open())
			);
		});

		IEventBus events = NeoForge.EVENT_BUS;
		// Commands are re-registered whenever the server rebuilds its dispatcher, which is why
		// this goes through the event rather than running once.
		events.addListener((RegisterCommandsEvent event) -> MinecraftDementia.registerCommands(event.getDispatcher()));
		events.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
			if (event.getEntity() instanceof ServerPlayer player) {
				MinecraftDementia.playerJoined(player);
			}
		});
		// LOWEST priority makes this run after listeners at every other priority have seen the
		// death.
		events.addListener(EventPriority.LOWEST, (LivingDeathEvent event) ->
			MinecraftDementia.onLivingDeath(event.getEntity(), event.getSource().getEntity())
		);
		// Also LOWEST, so other mods' break listeners at higher priorities run first.
		events.addListener(EventPriority.LOWEST, NeoForgeEntrypoint::onBlockBreak);
		events.addListener(NeoForgeEntrypoint::onUseItemOnBlock);
		// Post fires after the server's own tick work, so the mod's per-tick logic sees that
		// tick's world state.
		events.addListener((ServerTickEvent.Post event) -> MinecraftDementia.tick(event.getServer()));
		events.addListener((ServerStoppedEvent event) -> MinecraftDementia.onServerStopped());
	}

	/**
	 * Breaks done by non-players or on client levels fail a pattern match and are ignored.
	 */
	private static void onBlockBreak(BreakBlockEvent event) {
		if (event.getLevel() instanceof ServerLevel serverLevel && event.getPlayer() instanceof ServerPlayer player) {
			MinecraftDementia.onBlockBreak(serverLevel, player, event.getPos(), event.getState());
		}
	}

	/**
	 * Forwards only the ITEM_AFTER_BLOCK phase, when the held item is used after the block's own
	 * interaction, and only for block items on the server side. The use context is wrapped in a
	 * BlockPlaceContext so the handler can work out where the block would go.
	 */
	private static void onUseItemOnBlock(UseItemOnBlockEvent event) {
		if (event.getUsePhase() == UseItemOnBlockEvent.UsePhase.ITEM_AFTER_BLOCK
			&& event.getLevel() instanceof ServerLevel serverLevel
			&& event.getPlayer() instanceof ServerPlayer player
			&& event.getItemStack().getItem() instanceof BlockItem) {
			MinecraftDementia.onUseItemOnBlock(
				serverLevel,
				player,
				new BlockPlaceContext(event.getUseOnContext()),
				event.getItemStack()
			);
		}
	}

	/**
	 * Client-only setup, kept in its own class so server code never loads client screen classes.
	 */
	public static final class Client {
		public Client(ModContainer container) {
			container.registerExtensionPoint(
				IConfigScreenFactory.class,
				(modContainer, parent) -> new DementiaConfigScreen(parent)
			);
			InventoryScreenTracker tracker = new InventoryScreenTracker();
			// One tracker instance lives for the whole session, and its remembered state is what
			// limits sends to changes.
			NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
				Minecraft client = Minecraft.getInstance();
				tracker.tick(
					client,
					client.getConnection() != null,
					payload -> ClientPacketDistributor.sendToServer(payload)
				);
			});
		}
	}
}
