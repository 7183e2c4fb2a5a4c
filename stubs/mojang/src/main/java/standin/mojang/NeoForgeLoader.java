// Stand-in host: what NeoForge does. It constructs the jar's @Mod classes with the mod bus or the mod's container,
// fires the payload registration on the mod bus, and posts the game events on NeoForge.EVENT_BUS in the game's
// order (break and use events before the world changes).
package standin.mojang;

import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.UseItemOnBlockEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import standin.host.Host;
import standin.host.Loader;
import standin.world.BlockVariant;
import standin.world.Body;
import standin.world.Page;
import standin.world.Server;
import standin.world.Slots;

final class NeoForgeLoader implements Loader {
    private static final String MOD_ID = "minecraftdementia";

    private final Host host;
    private final String minecraftVersion;
    private final ModContainer container = new ModContainer();

    NeoForgeLoader(Host host, String minecraftVersion) {
        this.host = host;
        this.minecraftVersion = minecraftVersion;
    }

    @Override
    public void load(ClassLoader mods, Path modLocation) throws Exception {
        FMLPaths.setup(host.gameDirectory());
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        LoadingModList.setup(minecraftVersion);
        IEventBus modBus = BusBuilder.builder().build();
        List<Class<?>> modClasses = new ArrayList<>();
        for (String className : classNames(modLocation)) {
            try {
                Class<?> type = Class.forName(className, false, mods);
                if (type.isAnnotationPresent(Mod.class) && type.getAnnotation(Mod.class).value().equals(MOD_ID)) {
                    modClasses.add(type);
                }
            } catch (ClassNotFoundException | LinkageError ignored) {
                // Classes written against the other naming scheme do not load here; they hold no @Mod.
            }
        }
        // Classes for both sides first, then the client-only ones.
        modClasses.sort(Comparator.comparingInt(type -> -type.getAnnotation(Mod.class).dist().length));
        for (Class<?> modClass : modClasses) {
            Constructor<?> constructor = modClass.getConstructors()[0];
            Object[] arguments = new Object[constructor.getParameterCount()];
            for (int index = 0; index < arguments.length; index++) {
                Class<?> parameter = constructor.getParameterTypes()[index];
                // Any parameter other than the bus or the container gets Dist.CLIENT, whereas FML
                // rejects constructor parameter types it does not support.
                arguments[index] = parameter == IEventBus.class ? modBus : parameter == ModContainer.class ? container : Dist.CLIENT;
            }
            constructor.newInstance(arguments);
        }
        modBus.post(new RegisterPayloadHandlersEvent());
    }

    private static List<String> classNames(Path modLocation) throws IOException {
        List<String> entries = new ArrayList<>();
        if (Files.isDirectory(modLocation)) {
            try (Stream<Path> files = Files.walk(modLocation)) {
                files.forEach(file -> entries.add(modLocation.relativize(file).toString().replace('\\', '/')));
            }
        } else {
            try (ZipFile jar = new ZipFile(modLocation.toFile())) {
                jar.stream().forEach(entry -> entries.add(entry.getName()));
            }
        }
        List<String> classNames = new ArrayList<>();
        for (String entry : entries) {
            if (entry.endsWith(".class")) {
                classNames.add(entry.substring(0, entry.length() - ".class".length()).replace('/', '.'));
            }
        }
        return classNames;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void serverStarted(Server server) {
        // NeoForge's RegisterCommandsEvent also carries the command selection and a build context,
        // but here it gets only the dispatcher.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent((CommandDispatcher<CommandSourceStack>) (CommandDispatcher<?>) server.commands()));
    }

    @Override
    public void joined(Body player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent((Player) player));
    }

    @Override
    public boolean breaking(Body player, int x, int y, int z, BlockVariant state) {
        Level level = (Level) player.terrain();
        BlockPos pos = new BlockPos(x, y, z);
        return !cancelled(new BlockEvent.BreakEvent(level, pos, (BlockState) state, (Player) player))
                && !cancelled(new BreakBlockEvent(level, pos, (BlockState) state, (Player) player));
    }

    @Override
    public void broken(Body player, int x, int y, int z, BlockVariant state, Slots blockEntity) {
    }

    @Override
    public boolean using(Body player, int[] clicked, int[] facing) {
        Player user = (Player) player;
        BlockHitResult hit = new BlockHitResult(new BlockPos(clicked[0], clicked[1], clicked[2]), new BlockPos(facing[0], facing[1], facing[2]));
        UseOnContext context = new UseOnContext(user.level(), user, InteractionHand.MAIN_HAND, user.getMainHandItem(), hit);
        // Every phase fires back to back before anything is used. NeoForge fires the phases around
        // the item's and block's own handling and first posts PlayerInteractEvent.RightClickBlock,
        // which is never posted here.
        for (UseItemOnBlockEvent.UsePhase phase : UseItemOnBlockEvent.UsePhase.values()) {
            if (cancelled(new UseItemOnBlockEvent(context, phase))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean dying(Body mob, Body killer) {
        return !cancelled(new LivingDeathEvent((LivingEntity) mob, new DamageSource((Entity) killer)));
    }

    @Override
    public void died(Body mob, Body killer) {
    }

    @Override
    public void serverTick(boolean end) {
        MinecraftServer server = (MinecraftServer) host.server();
        NeoForge.EVENT_BUS.post(end ? new ServerTickEvent.Post(server) : new ServerTickEvent.Pre(server));
    }

    @Override
    public void clientTick(boolean end) {
        NeoForge.EVENT_BUS.post(end ? new ClientTickEvent.Post() : new ClientTickEvent.Pre());
    }

    @Override
    public void stopped(Server server) {
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
    }

    @Override
    public Page configScreen() {
        IConfigScreenFactory factory = container.getExtensionPoint(IConfigScreenFactory.class);
        if (factory == null) {
            throw new IllegalStateException("The mod registered no config screen");
        }
        // The parent screen is null here, whereas NeoForge's mod list passes itself as the parent.
        Screen screen = factory.createScreen(container, null);
        return screen;
    }

    private static boolean cancelled(ICancellableEvent event) {
        NeoForge.EVENT_BUS.post((net.neoforged.bus.api.Event) event);
        return event.isCanceled();
    }
}
