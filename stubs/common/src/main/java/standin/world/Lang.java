// Stand-in host: the English translations: the few game keys the screens use, then the mod's own en_us.json.
package standin.world;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Lang {
    private static final Map<String, String> ENTRIES = new HashMap<>(Map.of(
            "gui.cancel", "Cancel",
            "controls.reset", "Reset",
            "container.inventory", "Inventory",
            "container.chest", "Chest",
            "container.barrel", "Barrel"));

    private Lang() {
    }

    public static void load(InputStream json) throws java.io.IOException {
        try (Reader reader = new InputStreamReader(json, StandardCharsets.UTF_8)) {
            Map<String, String> entries = new Gson().fromJson(reader, new TypeToken<Map<String, String>>() { }.getType());
            ENTRIES.putAll(entries);
        }
    }

    /**
     * An unknown key shows as itself, as in the game.
     */
    public static String translate(String key) {
        return ENTRIES.getOrDefault(key, key);
    }
}
