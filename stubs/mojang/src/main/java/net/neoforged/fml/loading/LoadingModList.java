// Stand-in for FML's LoadingModList: the mod files found while loading, set up by the host with the game's own
// "minecraft" file.
package net.neoforged.fml.loading;

import java.util.List;
import java.util.Map;

import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

public final class LoadingModList {
    private static LoadingModList instance;

    private final Map<String, ModFileInfo> files;

    private LoadingModList(Map<String, ModFileInfo> files) {
        this.files = files;
    }

    /**
     * Called by the host with the Minecraft version it runs.
     */
    public static void setup(String minecraftVersion) {
        instance = new LoadingModList(Map.of("minecraft", new ModFileInfo(List.of(new IModInfo("minecraft", minecraftVersion)))));
    }

    public static LoadingModList get() {
        return instance;
    }

    public ModFileInfo getModFileById(String modId) {
        return files.get(modId);
    }
}
