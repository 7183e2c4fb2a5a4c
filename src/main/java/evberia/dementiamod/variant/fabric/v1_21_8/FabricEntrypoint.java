/*
 * Wires the mod into Fabric. The common entrypoint initializes MinecraftDementia with the loader's
 * config directory, then routes payload, join, command, death, block-break, block-use, tick and
 * shutdown events to it. Block events are forwarded only when the level and player are class_3218
 * and class_3222. The client entrypoint reports inventory-screen state to the server each tick
 * through InventoryScreenTracker, and the ModMenu entrypoint supplies DementiaConfigScreen.
 */
package evberia.dementiamod.variant.fabric.v1_21_8;

import evberia.dementiamod.variant.fabric.v1_21_8.client.DementiaConfigScreen;
import evberia.dementiamod.variant.fabric.v1_21_8.client.InventoryScreenTracker;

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
        // Runs before any handler is registered, so MinecraftDementia has its config directory
        // before any of them can run.
        MinecraftDementia.initialize(FabricLoader.getInstance().getConfigDir());

        // Registers the payload type and codec for client-to-server traffic so the receiver below
        // can decode it; the receiver records the flag against the sending player.
        PayloadTypeRegistry.playC2S().register(InventoryScreenStatePayload.TYPE, InventoryScreenStatePayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(InventoryScreenStatePayload.TYPE, (payload, context) ->
                MinecraftDementia.setInventoryScreenOpen(context.player(), payload.open()));
        ServerPlayConnectionEvents.JOIN.register((listener, sender, server) ->
                MinecraftDementia.playerJoined(listener.field_14140));

        CommandRegistrationCallback.EVENT.register((dispatcher, registries, environment) ->
                MinecraftDementia.registerCommands(dispatcher));
        // After each living death, passes the entity and source.method_5529() to onLivingDeath.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) ->
                MinecraftDementia.onLivingDeath(entity, source.method_5529()));
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) -> {
            // The level and the player must both be the matching types; other calls are ignored.
            if (level instanceof class_3218 serverLevel && player instanceof class_3222 serverPlayer) {
                MinecraftDementia.onBlockBreak(serverLevel, serverPlayer, pos, state);
            }
        });
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            if (level instanceof class_3218 serverLevel && player instanceof class_3222 serverPlayer) {
                class_1799 stack = serverPlayer.method_5998(hand);
                // Only fires when the held item is a class_1747; a class_1750 is built from the
                // player, hand, stack and hit for the handler.
                if (stack.method_7909() instanceof class_1747) {
                    MinecraftDementia.onUseItemOnBlock(
                            serverLevel,
                            serverPlayer,
                            new class_1750(player, hand, stack, hit),
                            stack);
                }
            }
            // The same result is returned on every path, whether or not the handler ran.
            return class_1269.field_5811;
        });
        ServerTickEvents.END_SERVER_TICK.register(MinecraftDementia::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> MinecraftDementia.onServerStopped());
    }

    public static final class Client implements ClientModInitializer {
        @Override
        public void onInitializeClient() {
            // One tracker for the client's lifetime, holding the last state sent.
            InventoryScreenTracker tracker = new InventoryScreenTracker();
            // canSend is false without a connection or when ClientPlayNetworking.canSend reports
            // false for the payload type; the tracker then resets and resends once it becomes
            // true.
            ClientTickEvents.END_CLIENT_TICK.register(client -> tracker.tick(
                    client,
                    client.method_1562() != null && ClientPlayNetworking.canSend(InventoryScreenStatePayload.TYPE),
                    ClientPlayNetworking::send));
        }
    }

    public static final class ModMenu implements ModMenuApi {
        @Override
        public ConfigScreenFactory<?> getModConfigScreenFactory() {
            // The constructor that takes a parent screen serves as the factory.
            return DementiaConfigScreen::new;
        }
    }
}
