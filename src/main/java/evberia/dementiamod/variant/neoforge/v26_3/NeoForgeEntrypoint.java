/*
 * Connects the mod to NeoForge by handing game events to MinecraftDementia. The constructor first
 * loads the config from the NeoForge config directory. It then registers a client-to-server
 * payload that reports whether a player has a container screen open, and adds server-side
 * listeners for commands, logins, deaths, block breaks, block placements, ticks and shutdown. The
 * nested Client class adds the config screen and, on each client tick, lets InventoryScreenTracker
 * send that payload.
 */
package evberia.dementiamod.variant.neoforge.v26_3;

import evberia.dementiamod.variant.neoforge.v26_3.client.DementiaConfigScreen;
import evberia.dementiamod.variant.neoforge.v26_3.client.InventoryScreenTracker;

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
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class NeoForgeEntrypoint {
	public NeoForgeEntrypoint(IEventBus modBus) {
		// Initialization comes before any listener is added, so the config is loaded before the
		// first event can reach MinecraftDementia.
		MinecraftDementia.initialize(FMLPaths.CONFIGDIR.get());
		modBus.addListener((RegisterPayloadHandlersEvent event) -> {
			// A playToServer payload is handled on the server, so the sender is a ServerPlayer and
			// the cast holds; the registrar version string is "1".
			event.registrar("1").playToServer(
				InventoryScreenStatePayload.TYPE,
				InventoryScreenStatePayload.CODEC,
				(InventoryScreenStatePayload payload, IPayloadContext context) -> MinecraftDementia.setInventoryScreenOpen(
					(ServerPlayer) context.player(),
					payload.open()
				)
			);
		});

		IEventBus events = NeoForge.EVENT_BUS;
		events.addListener((RegisterCommandsEvent event) -> MinecraftDementia.registerCommands(event.getDispatcher()));
		events.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
			// The login event's entity is narrowed to ServerPlayer, so only the server-side player
			// object is passed on.
			if (event.getEntity() instanceof ServerPlayer player) {
				MinecraftDementia.playerJoined(player);
			}
		});
		// LOWEST priority runs this after other listeners, and without the option to receive
		// cancelled events it only sees deaths that no earlier handler cancelled. The killer may
		// be null for deaths with no causing entity.
		events.addListener(EventPriority.LOWEST, (LivingDeathEvent event) -> MinecraftDementia.onLivingDeath(
			event.getEntity(),
			event.getSource().getEntity()
		));
		// Registered at LOWEST priority like the death listener, so a break cancelled by another
		// handler is not reported.
		events.addListener(EventPriority.LOWEST, NeoForgeEntrypoint::onBlockBreak);
		events.addListener(NeoForgeEntrypoint::onUseItemOnBlock);
		// The Post phase runs after the server's own tick work for that tick.
		events.addListener((ServerTickEvent.Post event) -> MinecraftDementia.tick(event.getServer()));
		events.addListener((ServerStoppedEvent event) -> MinecraftDementia.onServerStopped());
	}

	private static void onBlockBreak(BreakBlockEvent event) {
		if (event.getLevel() instanceof ServerLevel level && event.getPlayer() instanceof ServerPlayer player) {
			MinecraftDementia.onBlockBreak(level, player, event.getPos(), event.getState());
		}
	}

	private static void onUseItemOnBlock(UseItemOnBlockEvent event) {
		// Acts only in the phase where the held item itself is used on the clicked block, on the
		// server, by a server player holding a BlockItem; every other case returns without doing
		// anything.
		if (event.getUsePhase() != UseItemOnBlockEvent.UsePhase.ITEM_AFTER_BLOCK
			|| !(event.getLevel() instanceof ServerLevel level)
			|| !(event.getPlayer() instanceof ServerPlayer player)
			|| !(event.getItemStack().getItem() instanceof BlockItem)) {
			return;
		}

		MinecraftDementia.onUseItemOnBlock(
			level,
			player,
			new BlockPlaceContext(event.getUseOnContext()),
			event.getItemStack()
		);
	}

	public static final class Client {
		/**
		 * Registers a factory for the mod's config screen, and feeds one shared tracker instance
		 * on every client tick.
		 */
		public Client(ModContainer container) {
			container.registerExtensionPoint(IConfigScreenFactory.class, (mod, parent) -> new DementiaConfigScreen(parent));
			InventoryScreenTracker tracker = new InventoryScreenTracker();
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
