// Stand-in host: what Fabric Loader and Fabric API do on Mojang names: the mod's entrypoints run at start, and the
// Fabric events fire as the game does (the break event after the block is gone, the use callback before anything
// is placed).
package standin.mojang;

import com.mojang.brigadier.CommandDispatcher;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.nio.file.Path;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import standin.host.FabricEntrypoints;
import standin.host.Host;
import standin.host.Loader;
import standin.world.BlockVariant;
import standin.world.Body;
import standin.world.Page;
import standin.world.Server;
import standin.world.Slots;

final class FabricHost implements Loader {
    private final Host host;
    private final String minecraftVersion;
    private FabricEntrypoints entrypoints;

    FabricHost(Host host, String minecraftVersion) {
        this.host = host;
        this.minecraftVersion = minecraftVersion;
    }

    @Override
    public void load(ClassLoader mods, Path modLocation) throws Exception {
        entrypoints = new FabricEntrypoints(host.gameDirectory(), minecraftVersion, mods);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void serverStarted(Server server) {
        CommandRegistrationCallback.EVENT.invoker().register(
                (CommandDispatcher<CommandSourceStack>) (CommandDispatcher<?>) server.commands(), new CommandBuildContext(), Commands.CommandSelection.ALL);
    }

    @Override
    public void joined(Body player) {
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(
                new ServerGamePacketListenerImpl((ServerPlayer) player), new PacketSender(), (MinecraftServer) host.server());
    }

    /**
     * Always allows the break, whereas Fabric API first fires PlayerBlockBreakEvents.BEFORE, which
     * can cancel it.
     */
    @Override
    public boolean breaking(Body player, int x, int y, int z, BlockVariant state) {
        return true;
    }

    @Override
    public void broken(Body player, int x, int y, int z, BlockVariant state, Slots blockEntity) {
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(
                ((Player) player).level(), (Player) player, new BlockPos(x, y, z), (BlockState) state, (BlockEntity) blockEntity);
    }

    @Override
    public boolean using(Body player, int[] clicked, int[] facing) {
        BlockHitResult hit = new BlockHitResult(new BlockPos(clicked[0], clicked[1], clicked[2]), new BlockPos(facing[0], facing[1], facing[2]));
        return UseBlockCallback.EVENT.invoker().interact((Player) player, ((Player) player).level(), InteractionHand.MAIN_HAND, hit) == InteractionResult.PASS;
    }

    /**
     * Always allows the death, whereas Fabric API fires ServerLivingEntityEvents.ALLOW_DEATH here,
     * which can cancel it.
     */
    @Override
    public boolean dying(Body mob, Body killer) {
        return true;
    }

    @Override
    public void died(Body mob, Body killer) {
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath((LivingEntity) mob, new DamageSource((Entity) killer));
    }

    @Override
    public void serverTick(boolean end) {
        // Only the end of the tick fires; START_SERVER_TICK, which Fabric API also fires, is never
        // invoked.
        if (end) {
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick((MinecraftServer) host.server());
        }
    }

    @Override
    public void clientTick(boolean end) {
        // Likewise, START_CLIENT_TICK is never invoked.
        if (end) {
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick((Minecraft) host.client());
        }
    }

    @Override
    public void stopped(Server server) {
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped((MinecraftServer) server);
    }

    @Override
    public Page configScreen() {
        try {
            for (Object modMenu : entrypoints.get("modmenu")) {
                // Mod Menu passes the current screen as the parent, but here the parent is null
                // and only the first modmenu entrypoint is used.
                return ((ModMenuApi) modMenu).getModConfigScreenFactory().create(null);
            }
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
        throw new IllegalStateException("The mod has no modmenu entrypoint");
    }
}
