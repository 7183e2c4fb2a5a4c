// Stand-in host: what Fabric Loader does at start in both naming schemes: it reads the mod's fabric.mod.json, sets
// up FabricLoader with the game's "minecraft" version, and runs the "main" then "client" entrypoints.
package standin.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class FabricEntrypoints {
    private final ClassLoader mods;
    private final JsonObject entrypoints;

    /**
     * Sets up FabricLoader and runs the "main" and "client" entrypoints of the mod that mods loads.
     */
    public FabricEntrypoints(Path gameDirectory, String minecraftVersion, ClassLoader mods) throws Exception {
        this.mods = mods;
        try (InputStream json = mods.getResourceAsStream("fabric.mod.json")) {
            if (json == null) {
                throw new IOException("The mod has no fabric.mod.json");
            }
            try (Reader reader = new InputStreamReader(json, StandardCharsets.UTF_8)) {
                entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
            }
        }
        Files.createDirectories(gameDirectory.resolve("config"));
        FabricLoader.start(gameDirectory, Map.of("minecraft", () -> () -> () -> minecraftVersion));
        for (Object main : get("main")) {
            ((ModInitializer) main).onInitialize();
        }
        for (Object client : get("client")) {
            ((ClientModInitializer) client).onInitializeClient();
        }
    }

    /**
     * A new instance of each class named under the entrypoint.
     */
    public List<Object> get(String name) throws ReflectiveOperationException {
        List<Object> instances = new ArrayList<>();
        JsonArray classes = entrypoints.getAsJsonArray(name);
        if (classes != null) {
            for (JsonElement className : classes) {
                instances.add(Class.forName(className.getAsString(), true, mods).getDeclaredConstructor().newInstance());
            }
        }
        return instances;
    }
}
