/*
 * Fabric wiring for this Minecraft version. The server-side initializer hands the config directory
 * to MinecraftDementia and routes Fabric's join, command, death, block, tick and stop events into
 * its static handlers. The client initializer reports inventory screen state through a serverbound
 * payload, and the mod menu hook opens the config screen.
 */
package evberia.dementiamod.variant.fabric.v26_1;

import evberia.dementiamod.variant.fabric.v26_1.client.DementiaConfigScreen;
import evberia.dementiamod.variant.fabric.v26_1.client.InventoryScreenTracker;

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
		// The payload type and codec are registered before the receiver for that type, because
		// Fabric needs the codec to decode incoming packets.
		PayloadTypeRegistry.serverboundPlay().register(InventoryScreenStatePayload.TYPE, InventoryScreenStatePayload.CODEC);
		// Runs for the sending player with the boolean carried by the packet.
		ServerPlayNetworking.registerGlobalReceiver(InventoryScreenStatePayload.TYPE, (payload, context) ->
			MinecraftDementia.setInventoryScreenOpen(context.player(), payload.open())
		);

		ServerPlayConnectionEvents.JOIN.register((listener, sender, server) -> MinecraftDementia.playerJoined(listener.player));
		CommandRegistrationCallback.EVENT.register((dispatcher, registries, environment) -> MinecraftDementia.registerCommands(dispatcher));
		ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> MinecraftDementia.onLivingDeath(entity, source.getEntity()));
		PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) -> {
			if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
				MinecraftDementia.onBlockBreak(serverLevel, serverPlayer, pos, state);
			}
		});
		// UseBlockCallback fires on both logical sides, so only the server side is handled, and
		// only when the used hand holds a block item.
		UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
			if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
				ItemStack stack = serverPlayer.getItemInHand(hand);
				if (stack.getItem() instanceof BlockItem) {
					// The context is built here because this callback runs before vanilla handles
					// the interaction.
					MinecraftDementia.onUseItemOnBlock(serverLevel, serverPlayer, new BlockPlaceContext(player, hand, stack, hit), stack);
				}
			}
			// PASS lets normal interaction and placement continue, so the callback only observes.
			return InteractionResult.PASS;
		});
		ServerTickEvents.END_SERVER_TICK.register(MinecraftDementia::tick);
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> MinecraftDementia.onServerStopped());
	}

	public static final class Client implements ClientModInitializer {
		@Override
		public void onInitializeClient() {
			InventoryScreenTracker tracker = new InventoryScreenTracker();
			// One tracker lives for the whole client session and is ticked at the end of every
			// client tick. Sending is allowed only while connected and when the server has
			// declared that it accepts this payload.
			ClientTickEvents.END_CLIENT_TICK.register(client -> tracker.tick(
				client,
				client.getConnection() != null && ClientPlayNetworking.canSend(InventoryScreenStatePayload.TYPE),
				ClientPlayNetworking::send
			));
		}
	}

	public static final class ModMenu implements ModMenuApi {
		@Override
		public ConfigScreenFactory<?> getModConfigScreenFactory() {
			// The screen's constructor serves as the factory and takes the parent screen.
			return DementiaConfigScreen::new;
		}
	}
}
