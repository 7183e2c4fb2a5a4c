/*
 * Connects the mod to Fabric's server, client and Mod Menu entry points. The server initializer
 * first initializes MinecraftDementia with the loader's config directory. It then registers the
 * inventory-screen payload and its receiver, and routes player join, command registration, entity
 * death, block break, block use, end-of-tick and server-stopped events into static
 * MinecraftDementia methods. The client initializer runs an InventoryScreenTracker on every client
 * tick, which reports container-screen state to the server through that payload. The Mod Menu hook
 * supplies DementiaConfigScreen as the settings screen.
 */
package evberia.dementiamod.variant.fabric.v26_1_2;

import evberia.dementiamod.variant.fabric.v26_1_2.client.DementiaConfigScreen;
import evberia.dementiamod.variant.fabric.v26_1_2.client.InventoryScreenTracker;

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
        // Runs before any hook below is registered, so every callback reaches a MinecraftDementia
        // that has already been initialized.
        MinecraftDementia.initialize(FabricLoader.getInstance().getConfigDir());
        // The payload type and codec are registered before the receiver, so the receiver is
        // attached to a type the networking layer can decode.
        PayloadTypeRegistry.serverboundPlay().register(InventoryScreenStatePayload.TYPE, InventoryScreenStatePayload.CODEC);
        // Each received payload sets the sending player's inventory-screen flag to the boolean it
        // carries.
        ServerPlayNetworking.registerGlobalReceiver(
            InventoryScreenStatePayload.TYPE,
            (payload, context) -> MinecraftDementia.setInventoryScreenOpen(context.player(), payload.open())
        );

        ServerPlayConnectionEvents.JOIN.register((listener, sender, server) -> MinecraftDementia.playerJoined(listener.player));
        // The registry access and environment arguments are ignored, so the same commands are
        // registered on every dispatcher.
        CommandRegistrationCallback.EVENT.register(
            (dispatcher, registries, environment) -> MinecraftDementia.registerCommands(dispatcher)
        );
        // The source's entity is the one credited with the kill, and vanilla returns null when no
        // entity caused the death.
        ServerLivingEntityEvents.AFTER_DEATH.register(
            (entity, source) -> MinecraftDementia.onLivingDeath(entity, source.getEntity())
        );
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) -> {
            // The pattern checks skip client-side calls, so MinecraftDementia only ever sees
            // server levels and server players.
            if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
                MinecraftDementia.onBlockBreak(serverLevel, serverPlayer, pos, state);
            }
        });
        // Only server-side clicks made with a BlockItem in the used hand are forwarded, with the
        // hit result wrapped in a placement context.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
                ItemStack stack = serverPlayer.getItemInHand(hand);
                if (stack.getItem() instanceof BlockItem) {
                    MinecraftDementia.onUseItemOnBlock(
                        serverLevel,
                        serverPlayer,
                        new BlockPlaceContext(player, hand, stack, hit),
                        stack
                    );
                }
            }
            // PASS is returned on every path, so this hook never consumes or cancels the
            // interaction and vanilla handling continues.
            return InteractionResult.PASS;
        });
        ServerTickEvents.END_SERVER_TICK.register(MinecraftDementia::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> MinecraftDementia.onServerStopped());
    }

    public static final class Client implements ClientModInitializer {
        @Override
        public void onInitializeClient() {
            InventoryScreenTracker tracker = new InventoryScreenTracker();
            // canSend is true only while connected and while the server accepts this payload type;
            // the tracker clears its state whenever it is false.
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
            // The constructor reference fits ConfigScreenFactory, which is given the parent screen
            // to return to.
            return DementiaConfigScreen::new;
        }
    }
}
