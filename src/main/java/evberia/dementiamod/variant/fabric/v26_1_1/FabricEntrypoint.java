/*
 * Connects Fabric's server and client events to MinecraftDementia's static hooks and offers the
 * settings screen to Mod Menu. The common initializer first passes the config directory to
 * MinecraftDementia, then registers the serverbound inventory-screen payload and its receiver. It
 * then forwards joins, commands, deaths, block breaks, block uses, server ticks and server
 * shutdown. The client initializer runs an InventoryScreenTracker each tick to send that payload.
 */
package evberia.dementiamod.variant.fabric.v26_1_1;

import evberia.dementiamod.variant.fabric.v26_1_1.client.DementiaConfigScreen;
import evberia.dementiamod.variant.fabric.v26_1_1.client.InventoryScreenTracker;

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

        // Registers the payload's codec for client-to-server play traffic, so the client can
        // encode it and the receiver on the next line can decode it.
        PayloadTypeRegistry.serverboundPlay().register(InventoryScreenStatePayload.TYPE, InventoryScreenStatePayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(InventoryScreenStatePayload.TYPE, (payload, context) -> MinecraftDementia.setInventoryScreenOpen(context.player(), payload.open()));

        ServerPlayConnectionEvents.JOIN.register((listener, sender, server) -> MinecraftDementia.playerJoined(listener.player));
        CommandRegistrationCallback.EVENT.register((dispatcher, registries, environment) -> MinecraftDementia.registerCommands(dispatcher));
        // source.getEntity() is null when the damage has no entity cause, such as a fall.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> MinecraftDementia.onLivingDeath(entity, source.getEntity()));
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) -> {
            // Only server-side levels and players are passed on to the hook.
            if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
                MinecraftDementia.onBlockBreak(serverLevel, serverPlayer, pos, state);
            }
        });
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
                ItemStack stack = serverPlayer.getItemInHand(hand);
                // Only block items count, since the hook receives a BlockPlaceContext describing
                // where that block would go.
                if (stack.getItem() instanceof BlockItem) {
                    MinecraftDementia.onUseItemOnBlock(serverLevel, serverPlayer, new BlockPlaceContext(player, hand, stack, hit), stack);
                }
            }
            // PASS lets vanilla handling and other callbacks proceed, so the hook observes the use
            // without cancelling placement.
            return InteractionResult.PASS;
        });
        ServerTickEvents.END_SERVER_TICK.register(MinecraftDementia::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> MinecraftDementia.onServerStopped());
    }

    public static final class Client implements ClientModInitializer {
        @Override
        public void onInitializeClient() {
            InventoryScreenTracker tracker = new InventoryScreenTracker();
            ClientTickEvents.END_CLIENT_TICK.register(client -> tracker.tick(client,
                    client.getConnection() != null && ClientPlayNetworking.canSend(InventoryScreenStatePayload.TYPE),
                    ClientPlayNetworking::send));
        }
    }

    public static final class ModMenu implements ModMenuApi {
        @Override
        public ConfigScreenFactory<?> getModConfigScreenFactory() {
            // Mod Menu passes its own screen as the parent, and the config screen returns to it on
            // close.
            return DementiaConfigScreen::new;
        }
    }
}
