/*
 * Connects the mod to Fabric. The common initializer sets up MinecraftDementia with the config
 * directory, registers the client-to-server inventory-screen payload, and forwards server events
 * to MinecraftDementia: joins, command registration, deaths, block breaks, block-item use, ticks
 * and shutdown. The nested Client initializer runs a tracker on each client tick, which sends that
 * payload when the state changes. The ModMenu entry point supplies the config screen.
 */
package evberia.dementiamod.variant.fabric.v1_21_11;

import evberia.dementiamod.variant.fabric.v1_21_11.client.DementiaConfigScreen;
import evberia.dementiamod.variant.fabric.v1_21_11.client.InventoryScreenTracker;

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
        MinecraftDementia.initialize(FabricLoader.getInstance().getConfigDir());

        // The payload type and codec are registered before the receiver below binds to TYPE; the
        // receiver stores each reported state on the player who sent it.
        PayloadTypeRegistry.playC2S().register(InventoryScreenStatePayload.TYPE,
            InventoryScreenStatePayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(InventoryScreenStatePayload.TYPE,
            (payload, context) -> MinecraftDementia.setInventoryScreenOpen(context.player(), payload.open()));

        // field_14140 is the joining player held by the connection listener.
        ServerPlayConnectionEvents.JOIN.register((listener, sender, server) ->
            MinecraftDementia.playerJoined(listener.field_14140));
        CommandRegistrationCallback.EVENT.register((dispatcher, registries, environment) ->
            MinecraftDementia.registerCommands(dispatcher));
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) ->
            MinecraftDementia.onLivingDeath(entity, source.method_5529()));
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) -> {
            if (level instanceof class_3218 serverLevel && player instanceof class_3222 serverPlayer) {
                MinecraftDementia.onBlockBreak(serverLevel, serverPlayer, pos, state);
            }
        });
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // UseBlockCallback runs on both sides, so only server-side calls go further, and only
            // when the held stack's item is a class_1747.
            if (level instanceof class_3218 serverLevel && player instanceof class_3222 serverPlayer) {
                class_1799 stack = serverPlayer.method_5998(hand);
                if (stack.method_7909() instanceof class_1747) {
                    // This callback runs before vanilla handles the use, so MinecraftDementia sees
                    // the stack and target before the block is placed.
                    MinecraftDementia.onUseItemOnBlock(serverLevel, serverPlayer,
                        new class_1750(player, hand, stack, hit), stack);
                }
            }
            // Every path returns the same pass result, so vanilla handling and other listeners
            // still run.
            return class_1269.field_5811;
        });
        ServerTickEvents.END_SERVER_TICK.register(MinecraftDementia::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> MinecraftDementia.onServerStopped());
    }

    public static final class Client implements ClientModInitializer {
        @Override
        public void onInitializeClient() {
            // A single tracker per client, so its remembered state carries across ticks and is
            // cleared when the connection goes away.
            InventoryScreenTracker tracker = new InventoryScreenTracker();
            // canSend is true only when the connected server has announced this payload channel,
            // so servers without the mod never receive it.
            ClientTickEvents.END_CLIENT_TICK.register(client -> tracker.tick(client,
                client.method_1562() != null
                    && ClientPlayNetworking.canSend(InventoryScreenStatePayload.TYPE),
                ClientPlayNetworking::send));
        }
    }

    public static final class ModMenu implements ModMenuApi {
        @Override
        public ConfigScreenFactory<?> getModConfigScreenFactory() {
            // The constructor reference receives the parent screen from Mod Menu, and the config
            // screen returns to it when closed.
            return DementiaConfigScreen::new;
        }
    }
}
