// Stand-in host: what a mod loader does for the host: loads the mod's entrypoints and fires its events around what
// the game does.
package standin.host;

import java.nio.file.Path;

import standin.world.Body;
import standin.world.BlockVariant;
import standin.world.Page;
import standin.world.Server;
import standin.world.Slots;

public interface Loader {
    /**
     * Finds and starts the mod's entrypoints in the jar or folder at modLocation, loaded by mods.
     */
    void load(ClassLoader mods, Path modLocation) throws Exception;

    /**
     * The server has started: commands are registered.
     */
    void serverStarted(Server server);

    void joined(Body player);

    /**
     * Before a player's break; false when a listener cancelled it.
     */
    boolean breaking(Body player, int x, int y, int z, BlockVariant state);

    /**
     * After the block is gone.
     */
    void broken(Body player, int x, int y, int z, BlockVariant state, Slots blockEntity);

    /**
     * A player uses the held item on the clicked block, on the face towards facing; false stops
     * the use before anything is placed.
     */
    boolean using(Body player, int[] clicked, int[] facing);

    /**
     * Before a mob dies; false when a listener cancelled the death.
     */
    boolean dying(Body mob, Body killer);

    void died(Body mob, Body killer);

    void serverTick(boolean end);

    void clientTick(boolean end);

    void stopped(Server server);

    /**
     * The mod's config screen as the loader's mod list opens it, over no parent.
     */
    Page configScreen();
}
