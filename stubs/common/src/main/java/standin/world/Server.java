// Stand-in host: what the Minecraft stand-ins' servers share: the level, the players online, the command tree and
// the tasks (incoming packets) run at the start of the next tick.
package standin.world;

import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class Server {
    private final Terrain terrain;
    private final List<Body> online = new ArrayList<>();
    private final CommandDispatcher<Source> dispatcher = new CommandDispatcher<>();
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    protected Server(Terrain terrain) {
        this.terrain = terrain;
    }

    public final Terrain terrain() {
        return terrain;
    }

    public final List<Body> online() {
        return online;
    }

    public final Body online(UUID uuid) {
        for (Body body : online) {
            if (body.uuid().equals(uuid)) {
                return body;
            }
        }
        return null;
    }

    public final Body online(String name) {
        for (Body body : online) {
            if (body.persona().name().equals(name)) {
                return body;
            }
        }
        return null;
    }

    /**
     * Typed on the flavour's command source class by the flavour.
     */
    public final CommandDispatcher<Source> commands() {
        return dispatcher;
    }

    public final void submit(Runnable task) {
        tasks.add(task);
    }

    public final void runTasks() {
        while (!tasks.isEmpty()) {
            tasks.remove().run();
        }
    }
}
