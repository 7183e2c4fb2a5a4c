/*
 * Wires the mod into Fabric. The server-side initializer calls MinecraftDementia.initialize with
 * Fabric's config directory and registers the client-to-server inventory-state payload and its
 * receiver. It forwards joins, command registration, deaths, block breaks, block placements,
 * server ticks and server shutdown to MinecraftDementia. The nested Client initializer drives an
 * InventoryScreenTracker every client tick to report screen changes. The nested ModMenu class
 * gives Mod Menu a factory that opens DementiaConfigScreen over the calling screen.
 */
package evberia.dementiamod.variant.fabric.v1_21_7;

import evberia.dementiamod.variant.fabric.v1_21_7.client.DementiaConfigScreen;
import evberia.dementiamod.variant.fabric.v1_21_7.client.InventoryScreenTracker;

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
        // Runs before any event is registered, so every handler below works with settings already
        // set up.
        MinecraftDementia.initialize(FabricLoader.getInstance().getConfigDir());

        // The payload type has to be registered with its codec before the receiver below can be
        // bound to it.
        PayloadTypeRegistry.playC2S().register(
                InventoryScreenStatePayload.TYPE,
                InventoryScreenStatePayload.CODEC);
        // Each received payload updates that player's inventory-screen state with the payload's
        // flag.
        ServerPlayNetworking.registerGlobalReceiver(
                InventoryScreenStatePayload.TYPE,
                (payload, context) -> MinecraftDementia.setInventoryScreenOpen(
                        context.player(), payload.open()));

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                MinecraftDementia.playerJoined(handler.field_14140));
        CommandRegistrationCallback.EVENT.register((dispatcher, context, environment) ->
                MinecraftDementia.registerCommands(dispatcher));

        // Passes the damage source's method_5529 result along with the entity that died.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, damageSource) ->
                MinecraftDementia.onLivingDeath(entity, damageSource.method_5529()));
        // Only server-side level and player instances are forwarded; other calls are ignored.
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) -> {
            if (level instanceof class_3218 serverLevel
                    && player instanceof class_3222 serverPlayer) {
                MinecraftDementia.onBlockBreak(serverLevel, serverPlayer, pos, state);
            }
        });
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            if (level instanceof class_3218 serverLevel
                    && player instanceof class_3222 serverPlayer) {
                class_1799 stack = serverPlayer.method_5998(hand);
                // Only stacks whose item is a class_1747 are reported, wrapped in a class_1750
                // built from the player, hand, stack and hit.
                if (stack.method_7909() instanceof class_1747) {
                    MinecraftDementia.onUseItemOnBlock(serverLevel, serverPlayer,
                            new class_1750(player, hand, stack, hit), stack);
                }
            }
            // Returns class_1269.field_5811 in every case, including ignored client-side and
            // non-matching calls, so the outcome does not depend on the checks above.
            return class_1269.field_5811;
        });
        // Called with the server at the end of each server tick.
        ServerTickEvents.END_SERVER_TICK.register(MinecraftDementia::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> MinecraftDementia.onServerStopped());
    }

    public static final class Client implements ClientModInitializer {
        @Override
        public void onInitializeClient() {
            // One tracker per client keeps the last sent state across ticks.
            InventoryScreenTracker tracker = new InventoryScreenTracker();
            // Sending is allowed only while connected and when the server accepts this payload
            // type; otherwise the tracker resets and resends once sending becomes possible.
            ClientTickEvents.END_CLIENT_TICK.register(client -> tracker.tick(client,
                    client.method_1562() != null
                            && ClientPlayNetworking.canSend(InventoryScreenStatePayload.TYPE),
                    ClientPlayNetworking::send));
        }
    }

    public static final class ModMenu implements ModMenuApi {
        @Override
        public ConfigScreenFactory<?> getModConfigScreenFactory() {
            // The factory is the screen constructor that takes the parent screen, so closing the
            // config returns to Mod Menu's screen.
            return DementiaConfigScreen::new;
        }
    }
}
