/*
 * Connects Fabric's server, client and Mod Menu hooks to the static handlers in MinecraftDementia.
 * The server initializer sets up the config directory, registers the serverbound payload type and
 * its receiver, and then forwards join, command, death, block-break, block-use, tick and shutdown
 * events. The client initializer runs an InventoryScreenTracker each client tick. The tracker's
 * payloads reach setInventoryScreenOpen through the receiver registered here.
 */
package evberia.dementiamod.variant.fabric.v1_21_4;

import evberia.dementiamod.variant.fabric.v1_21_4.client.DementiaConfigScreen;
import evberia.dementiamod.variant.fabric.v1_21_4.client.InventoryScreenTracker;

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

/**
 * Registers all Fabric callbacks and forwards them to shared behavior logic.
 */
public final class FabricEntrypoint implements ModInitializer {
    /**
     * Initialization runs before any callback is registered, so no event handled here can reach
     * MinecraftDementia before the config directory is known.
     */
    @Override
    public void onInitialize() {
        // The Fabric loader API exposes the configuration directory.
        MinecraftDementia.initialize(FabricLoader.getInstance().getConfigDir());
        // Register the serverbound client UI-state channel.
        PayloadTypeRegistry.playC2S().register(InventoryScreenStatePayload.TYPE, InventoryScreenStatePayload.CODEC);

        // Track whether each player reports an open inventory screen.
        ServerPlayNetworking.registerGlobalReceiver(
            InventoryScreenStatePayload.TYPE,
            (payload, context) -> MinecraftDementia.setInventoryScreenOpen(context.player(), payload.open()));

        // Each play-connection join is forwarded with the handler's field_14140.
        ServerPlayConnectionEvents.JOIN.register((listener, sender, server) ->
            MinecraftDementia.playerJoined(listener.field_14140));

        CommandRegistrationCallback.EVENT.register((dispatcher, context, environment) ->
            MinecraftDementia.registerCommands(dispatcher));

        // Fires after a living entity dies; the damage source is reduced to its method_5529 result
        // before forwarding.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) ->
            MinecraftDementia.onLivingDeath(entity, source.method_5529()));

        // The event's level and player are general types, so they are narrowed here.
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) -> {
            // Breaks that do not involve a class_3218 level and a class_3222 player are ignored.
            if (level instanceof class_3218 serverLevel && player instanceof class_3222 serverPlayer) {
                MinecraftDementia.onBlockBreak(serverLevel, serverPlayer, pos, state);
            }
        });

        // This callback fires on both logical sides; only the logical server
        // handles block placement.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // This check also drops the client-side invocation.
            if (level instanceof class_3218 serverLevel && player instanceof class_3222 serverPlayer) {
                final class_1799 heldItem = serverPlayer.method_5998(hand);
                // Only held items that are class_1747 instances are forwarded. For these, a
                // class_1750 context is rebuilt from the same player, hand, stack and hit.
                if (heldItem.method_7909() instanceof class_1747) {
                    MinecraftDementia.onUseItemOnBlock(serverLevel, serverPlayer, new class_1750(
                        player, hand, heldItem, hit), heldItem);
                }
            }
            // Every path returns class_1269.field_5811, whether or not the use was forwarded.
            return class_1269.field_5811;
        });

        // The method reference is called at the end of each server tick.
        ServerTickEvents.END_SERVER_TICK.register(MinecraftDementia::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> MinecraftDementia.onServerStopped());
    }

    /**
     * Client entrypoint that reports inventory screen transitions.
     */
    public static final class Client implements ClientModInitializer {
        /**
         * A single tracker instance is captured by the tick lambda, so its last-sent state
         * persists across ticks and connections.
         */
        @Override
        public void onInitializeClient() {
            final InventoryScreenTracker tracker = new InventoryScreenTracker();
            // Sending is allowed only with a live network handler and a server that accepts this
            // payload type; otherwise the tracker resets its state.
            ClientTickEvents.END_CLIENT_TICK.register(client -> tracker.tick(client,
                client.method_1562() != null
                    && ClientPlayNetworking.canSend(InventoryScreenStatePayload.TYPE),
                ClientPlayNetworking::send));
        }
    }

    /** Exposes the client-side configuration screen to Mod Menu. */
    public static final class ModMenu implements ModMenuApi {
        @Override
        public ConfigScreenFactory<?> getModConfigScreenFactory() {
            // The one-argument public constructor matches the factory's parent-screen parameter.
            return DementiaConfigScreen::new;
        }
    }
}
