/*
 * Connects Fabric server events to MinecraftDementia: joins, command registration, living deaths,
 * block breaks, block use with a class_1747 item, the end of each server tick and server stop. It
 * also registers InventoryScreenStatePayload for client-to-server use and routes each received
 * payload to setInventoryScreenOpen for the sending player. The nested Client initializer feeds an
 * InventoryScreenTracker every client tick, and the nested ModMenu class supplies
 * DementiaConfigScreen as the config screen.
 */
package evberia.dementiamod.variant.fabric.v1_21_9;

import evberia.dementiamod.variant.fabric.v1_21_9.client.DementiaConfigScreen;
import evberia.dementiamod.variant.fabric.v1_21_9.client.InventoryScreenTracker;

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
import net.minecraft.class_1269;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class FabricEntrypoint implements ModInitializer {
	@Override
	public void onInitialize() {
		// Runs first so the config directory is known before any handler below can fire.
		MinecraftDementia.initialize(FabricLoader.getInstance().getConfigDir());
		// The payload type has to be registered before a receiver for it is added.
		PayloadTypeRegistry.playC2S().register(InventoryScreenStatePayload.TYPE, InventoryScreenStatePayload.CODEC);
		ServerPlayNetworking.registerGlobalReceiver(InventoryScreenStatePayload.TYPE, (payload, context) -> MinecraftDementia.setInventoryScreenOpen(context.player(), payload.open()));

		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> MinecraftDementia.playerJoined(handler.field_14140));
		CommandRegistrationCallback.EVENT.register((dispatcher, registries, environment) -> MinecraftDementia.registerCommands(dispatcher));
		// Passes only the entity and source.method_5529() on to MinecraftDementia.
		ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> MinecraftDementia.onLivingDeath(entity, source.method_5529()));
		PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) -> {
			// The callback can fire outside the server; only server-side levels and players are
			// handled.
			if (level instanceof class_3218 serverLevel && player instanceof class_3222 serverPlayer) {
				MinecraftDementia.onBlockBreak(serverLevel, serverPlayer, pos, state);
			}
		});
		UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
			if (level instanceof class_3218 serverLevel && player instanceof class_3222 serverPlayer) {
				class_1799 stack = serverPlayer.method_5998(hand);
				// Only a held item that is a class_1747 triggers the hook, with a class_1750
				// context built from the same player, hand, stack and hit.
				if (stack.method_7909() instanceof class_1747) {
					MinecraftDementia.onUseItemOnBlock(serverLevel, serverPlayer, new class_1750(player, hand, stack, hit), stack);
				}
			}
			// Returns the same value on every path, so whether the hook ran never changes what the
			// callback reports.
			return class_1269.field_5811;
		});
		// Runs MinecraftDementia.tick at the end of every server tick.
		ServerTickEvents.END_SERVER_TICK.register(MinecraftDementia::tick);
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> MinecraftDementia.onServerStopped());
	}

	public static final class Client implements ClientModInitializer {
		@Override
		public void onInitializeClient() {
			InventoryScreenTracker tracker = new InventoryScreenTracker();
			// Sending is re-checked every tick; when it fails, the tracker forgets its last state
			// and resends after the connection comes back.
			ClientTickEvents.END_CLIENT_TICK.register(client -> tracker.tick(
				client,
				client.method_1562() != null && ClientPlayNetworking.canSend(InventoryScreenStatePayload.TYPE),
				ClientPlayNetworking::send
			));
		}
	}

	public static final class ModMenu implements ModMenuApi {
		@Override
		public ConfigScreenFactory<?> getModConfigScreenFactory() {
			// The constructor taking a parent screen matches the factory's shape.
			return DementiaConfigScreen::new;
		}
	}
}
