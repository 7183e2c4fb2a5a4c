// Stand-in for FML's FMLPaths: the game's folders, under the game directory the host starts in.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private static Path gameDirectory;

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /**
     * Called by the host before any mod is constructed.
     */
    public static void setup(Path gameDirectory) {
        FMLPaths.gameDirectory = gameDirectory;
    }

    public Path get() {
        return gameDirectory.resolve(relative);
    }
}
