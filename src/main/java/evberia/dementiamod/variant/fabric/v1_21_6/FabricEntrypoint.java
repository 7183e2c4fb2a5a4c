/*
 * Connects the shared logic in MinecraftDementia to Fabric. The server side initializes it with
 * the loader config directory, registers the inventory-screen packet and its receiver, and
 * forwards joins, command registration, deaths, block breaks, block uses with class_1747 items,
 * tick ends and server stop to MinecraftDementia static methods. The nested Client class polls an
 * InventoryScreenTracker at the end of each client tick to send that packet, and ModMenu supplies
 * the config screen constructor as the Mod Menu factory.
 */
package evberia.dementiamod.variant.fabric.v1_21_6;

import evberia.dementiamod.variant.fabric.v1_21_6.client.DementiaConfigScreen;
import evberia.dementiamod.variant.fabric.v1_21_6.client.InventoryScreenTracker;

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
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class FabricEntrypoint implements ModInitializer {
	@Override
	public void onInitialize() {
		// Runs before any event is registered, so the handlers below only start once initialize
		// has received the config directory.
		MinecraftDementia.initialize(FabricLoader.getInstance().getConfigDir());
		// The payload type and codec must be registered for the client-to-server direction before
		// the receiver below can be registered for it.
		PayloadTypeRegistry.playC2S().register(InventoryScreenStatePayload.TYPE, InventoryScreenStatePayload.CODEC);
		ServerPlayNetworking.registerGlobalReceiver(
			InventoryScreenStatePayload.TYPE,
			(payload, context) -> MinecraftDementia.setInventoryScreenOpen(context.player(), payload.open())
		);
		ServerPlayConnectionEvents.JOIN.register((listener, sender, server) ->
			MinecraftDementia.playerJoined(listener.field_14140));

		CommandRegistrationCallback.EVENT.register((dispatcher, registries, environment) ->
			MinecraftDementia.registerCommands(dispatcher));

		ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) ->
			MinecraftDementia.onLivingDeath(entity, source.method_5529()));
		PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) -> {
			// Only server-side worlds and players are forwarded; instances of other types are
			// ignored.
			if (level instanceof class_3218 serverLevel
				&& player instanceof class_3222 serverPlayer) {
				MinecraftDementia.onBlockBreak(serverLevel, serverPlayer, pos, state);
			}
		});

		UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
			if (level instanceof class_3218 serverLevel
				&& player instanceof class_3222 serverPlayer) {
				var stack = serverPlayer.method_5998(hand);
				// Only stacks whose item is a class_1747 reach onUseItemOnBlock, along with a
				// class_1750 built from the same player, hand, stack and hit.
				if (stack.method_7909() instanceof class_1747) {
					MinecraftDementia.onUseItemOnBlock(serverLevel, serverPlayer, new class_1750(player, hand, stack, hit), stack);
				}
			}
			// The same value is returned whether or not the handler ran.
			return class_1269.field_5811;
		});

		// The method reference receives the server instance each time a server tick ends.
		ServerTickEvents.END_SERVER_TICK.register(MinecraftDementia::tick);
		ServerLifecycleEvents.SERVER_STOPPED.register(server ->
			MinecraftDementia.onServerStopped());
	}

	public static final class Client implements ClientModInitializer {
		@Override
		public void onInitializeClient() {
			// One tracker for the client's lifetime, so its last-sent state carries across ticks.
			InventoryScreenTracker tracker = new InventoryScreenTracker();
			ClientTickEvents.END_CLIENT_TICK.register(client ->
				tracker.tick(
					client,
					client.method_1562() != null
						&& ClientPlayNetworking.canSend(InventoryScreenStatePayload.TYPE),
					ClientPlayNetworking::send
				));
		}
	}

	public static final class ModMenu implements ModMenuApi {
		@Override
		public ConfigScreenFactory<?> getModConfigScreenFactory() {
			// The constructor reference serves as the factory, taking the parent screen that Mod
			// Menu supplies.
			return DementiaConfigScreen::new;
		}
	}
}
