// Stand-in host: what Fabric Loader and Fabric API do on intermediary names: the mod's entrypoints run at start, and
// the Fabric events fire as the game does (the break event after the block is gone, the use callback before
// anything is placed).
package standin.intermediary;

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
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3965;
import net.minecraft.class_7157;
import net.minecraft.server.MinecraftServer;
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
        // Commands are registered when the server has started, with environment ALL.
        CommandRegistrationCallback.EVENT.invoker().register(
                (CommandDispatcher<class_2168>) (CommandDispatcher<?>) server.commands(), new class_7157(), class_2170.class_5364.ALL);
    }

    @Override
    public void joined(Body player) {
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(
                new class_3244((class_3222) player), new PacketSender(), (MinecraftServer) host.server());
    }

    /**
     * Always allows the break and fires no before-break event, unlike Fabric API, where a
     * PlayerBlockBreakEvents.BEFORE listener that returns false cancels the break.
     */
    @Override
    public boolean breaking(Body player, int x, int y, int z, BlockVariant state) {
        return true;
    }

    @Override
    public void broken(Body player, int x, int y, int z, BlockVariant state, Slots blockEntity) {
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(
                ((class_1657) player).method_37908(), (class_1657) player, new class_2338(x, y, z), (class_2680) state, (class_2586) blockEntity);
    }

    @Override
    public boolean using(Body player, int[] clicked, int[] facing) {
        class_3965 hit = new class_3965(new class_2338(clicked[0], clicked[1], clicked[2]), new class_2338(facing[0], facing[1], facing[2]));
        return UseBlockCallback.EVENT.invoker().interact((class_1657) player, ((class_1657) player).method_37908(), class_1268.MAIN_HAND, hit)
                == class_1269.field_5811;
    }

    /**
     * Always allows the death, unlike Fabric API, where ServerLivingEntityEvents.ALLOW_DEATH
     * listeners can cancel it.
     */
    @Override
    public boolean dying(Body mob, Body killer) {
        return true;
    }

    @Override
    public void died(Body mob, Body killer) {
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath((class_1309) mob, new class_1282((class_1297) killer));
    }

    @Override
    public void serverTick(boolean end) {
        if (end) {
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick((MinecraftServer) host.server());
        }
    }

    @Override
    public void clientTick(boolean end) {
        if (end) {
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick((class_310) host.client());
        }
    }

    @Override
    public void stopped(Server server) {
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped((MinecraftServer) server);
    }

    @Override
    public Page configScreen() {
        try {
            // The first modmenu entrypoint's screen is returned, made with a null parent where Mod
            // Menu passes its own mod list screen.
            for (Object modMenu : entrypoints.get("modmenu")) {
                return ((ModMenuApi) modMenu).getModConfigScreenFactory().create(null);
            }
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
        throw new IllegalStateException("The mod has no modmenu entrypoint");
    }
}
