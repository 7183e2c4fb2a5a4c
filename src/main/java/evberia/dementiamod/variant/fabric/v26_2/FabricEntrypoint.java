/*
 * Wires the Fabric server events to static handlers on MinecraftDementia, starting with initialize
 * so the config directory is known before any handler runs. It also registers a client-to-server
 * payload reporting whether the player's inventory screen is open, along with its receiver. Block
 * breaks and block-item uses are passed on only when they happen on the server with a
 * ServerPlayer. The nested ModMenu class supplies the settings screen. The nested Client class
 * sends the inventory screen state on each client tick through a single tracker.
 */
package evberia.dementiamod.variant.fabric.v26_2;

import evberia.dementiamod.variant.fabric.v26_2.client.DementiaConfigScreen;
import evberia.dementiamod.variant.fabric.v26_2.client.InventoryScreenTracker;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;

public final class FabricEntrypoint implements ModInitializer {
	@Override
	public void onInitialize() {
		MinecraftDementia.initialize(FabricLoader.getInstance().getConfigDir());
		// The payload type and codec must be registered for serverbound play before a receiver for
		// that type can be registered.
		PayloadTypeRegistry.serverboundPlay().register(
				InventoryScreenStatePayload.TYPE,
				InventoryScreenStatePayload.CODEC
		);
		ServerPlayNetworking.registerGlobalReceiver(
				InventoryScreenStatePayload.TYPE,
				(payload, context) -> MinecraftDementia.setInventoryScreenOpen(context.player(), payload.open())
		);
		// Joins are reported so the handler can act on each player as they connect.
		ServerPlayConnectionEvents.JOIN.register(
				(listener, sender, server) -> MinecraftDementia.playerJoined(listener.player));
		CommandRegistrationCallback.EVENT.register(
				(dispatcher, registries, environment) -> MinecraftDementia.registerCommands(dispatcher));
		ServerLivingEntityEvents.AFTER_DEATH.register(
				(entity, source) -> MinecraftDementia.onLivingDeath(entity, source.getEntity()));
		PlayerBlockBreakEvents.AFTER.register(
				(level, player, pos, state, blockEntity) -> {
					// The pattern checks narrow to server types, so client-side break events are
					// ignored.
					if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
						MinecraftDementia.onBlockBreak(serverLevel, serverPlayer, pos, state);
					}
				});
		// Observes block placements without changing how the interaction is handled
		UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
			if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
				// The stack comes from the hand that triggered the use, which may be the off hand.
				ItemStack stack = serverPlayer.getItemInHand(hand);
				// Only block items are reported. The BlockPlaceContext built from the hit result
				// lets the handler resolve where the block would go.
				if (stack.getItem() instanceof BlockItem) {
					MinecraftDementia.onUseItemOnBlock(
							serverLevel,
							serverPlayer,
							new BlockPlaceContext(player, hand, stack, hit),
							stack
					);
				}
			}
			return InteractionResult.PASS;
		});
		// MinecraftDementia.tick runs once at the end of every server tick.
		ServerTickEvents.END_SERVER_TICK.register(MinecraftDementia::tick);
		ServerLifecycleEvents.SERVER_STOPPED.register(
				(server) -> MinecraftDementia.onServerStopped());
	}

	/**
	 * Mod Menu integration. The constructor reference serves as the factory and receives the
	 * parent screen.
	 */
	public static final class ModMenu implements ModMenuApi {
		@Override
		public ConfigScreenFactory<?> getModConfigScreenFactory() {
			return DementiaConfigScreen::new;
		}
	}

	public static final class Client implements ClientModInitializer {
		@Override
		public void onInitializeClient() {
			// One tracker instance is created here and captured by the tick lambda, so the same
			// instance is used on every client tick.
			InventoryScreenTracker inventoryScreenTracker = new InventoryScreenTracker();
			// The send flag is false when there is no connection or the server has not accepted
			// this payload channel. ClientPlayNetworking::send is passed in as the way to deliver
			// payloads.
			ClientTickEvents.END_CLIENT_TICK.register(
					(client) -> inventoryScreenTracker.tick(
							client,
							client.getConnection() != null && ClientPlayNetworking.canSend(InventoryScreenStatePayload.TYPE),
							ClientPlayNetworking::send
					));
		}
	}
}
