// Stand-in for Fabric Loader's FabricLoader: the game's config directory and the loaded mods, set by the stand-in
// host when it starts.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDirectory;
    private final Map<String, ModContainer> mods;

    private FabricLoader(Path gameDirectory, Map<String, ModContainer> mods) {
        this.gameDirectory = gameDirectory;
        this.mods = mods;
    }

    /**
     * Called by the host before any entrypoint runs.
     */
    public static void start(Path gameDirectory, Map<String, ModContainer> mods) {
        instance = new FabricLoader(gameDirectory, mods);
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    public Path getConfigDir() {
        return gameDirectory.resolve("config");
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }
}
