/*
 * Connects the mod to Fabric. The server-side initializer passes the config directory to
 * MinecraftDementia.initialize before any registration. It then registers the client-to-server
 * payload and its receiver and forwards join, command, death, block-break, block-use, tick and
 * shutdown events to MinecraftDementia. The nested Client initializer reports inventory screen
 * state on each client tick through an InventoryScreenTracker. The nested ModMenu class supplies
 * DementiaConfigScreen as the config screen.
 */
package evberia.dementiamod.variant.fabric.v1_21_1;

import evberia.dementiamod.variant.fabric.v1_21_1.client.DementiaConfigScreen;
import evberia.dementiamod.variant.fabric.v1_21_1.client.InventoryScreenTracker;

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
        // The payload type is registered for the client-to-server direction with its codec. The
        // receiver below passes the sending player and the payload's open flag to
        // setInventoryScreenOpen.
        PayloadTypeRegistry.playC2S().register(InventoryScreenStatePayload.TYPE, InventoryScreenStatePayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
                InventoryScreenStatePayload.TYPE,
                (payload, context) -> MinecraftDementia.setInventoryScreenOpen(context.player(), payload.open())
        );
        ServerPlayConnectionEvents.JOIN.register((listener, sender, server) -> MinecraftDementia.playerJoined(listener.field_14140));
        CommandRegistrationCallback.EVENT.register((dispatcher, registries, environment) -> MinecraftDementia.registerCommands(dispatcher));
        // Forwards the dead entity together with the result of source.method_5529().
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> MinecraftDementia.onLivingDeath(entity, source.method_5529()));
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) -> {
            // Only a class_3218 level with a class_3222 player is forwarded, and other
            // combinations are ignored.
            if (level instanceof class_3218 serverLevel && player instanceof class_3222 serverPlayer) {
                MinecraftDementia.onBlockBreak(serverLevel, serverPlayer, pos, state);
            }
        });
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            if (level instanceof class_3218 serverLevel && player instanceof class_3222 serverPlayer) {
                class_1799 stack = serverPlayer.method_5998(hand);
                // Only a held item that is a class_1747 is forwarded, with a class_1750 built from
                // the player, hand, stack and hit.
                if (stack.method_7909() instanceof class_1747) {
                    MinecraftDementia.onUseItemOnBlock(serverLevel, serverPlayer, new class_1750(player, hand, stack, hit), stack);
                }
            }
            // Every path returns class_1269.field_5811, so the checks above never change what this
            // callback reports.
            return class_1269.field_5811;
        });
        ServerTickEvents.END_SERVER_TICK.register(MinecraftDementia::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> MinecraftDementia.onServerStopped());
    }

    public static final class Client implements ClientModInitializer {
        @Override
        public void onInitializeClient() {
            InventoryScreenTracker tracker = new InventoryScreenTracker();
            // One tracker instance is kept across ticks so its state carries from tick to tick.
            // The second argument is true only when method_1562 is non-null and the payload can be
            // sent, and ClientPlayNetworking::send is passed as the sender.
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
            // The constructor reference serves as the factory, so DementiaConfigScreen must accept
            // the parent screen that ModMenu passes in.
            return DementiaConfigScreen::new;
        }
    }
}
