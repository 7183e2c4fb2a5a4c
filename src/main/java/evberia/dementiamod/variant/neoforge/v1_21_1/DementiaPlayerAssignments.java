/*
 * Tracks which players the mod affects, keyed by UUID, in three static maps saved to
 * minecraftdementia-players.json: players seen through registerDefault, add or remove; players
 * added explicitly; and players removed explicitly. Every public method is synchronized on the
 * class and loads the file lazily through ensureLoaded. A player is affected when they are
 * assigned or everyoneAffectedByDefault holds, unless they are excluded, since exclusion always
 * wins. add and remove move a player between the two lists and save only when something changed.
 */
package evberia.dementiamod.variant.neoforge.v1_21_1;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class DementiaPlayerAssignments {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "minecraftdementia-players.json";
    private static final Map<UUID, String> KNOWN_PLAYERS = new LinkedHashMap<>();
    private static final Map<UUID, String> ASSIGNED_PLAYERS = new LinkedHashMap<>();
    private static final Map<UUID, String> EXCLUDED_PLAYERS = new LinkedHashMap<>();
    /**
     * Set at the start of load, even when the read then fails, so ensureLoaded never retries a
     * failed read.
     */
    private static boolean loaded;
    /**
     * Set by a failed read and cleared only by the next load; while it is set, changes stay in
     * memory only.
     */
    private static boolean readFailed;

    private DementiaPlayerAssignments() {
    }

    public static synchronized void load() {
        Path path = MinecraftDementia.configDirectory().resolve(FILE_NAME);
        KNOWN_PLAYERS.clear();
        ASSIGNED_PLAYERS.clear();
        EXCLUDED_PLAYERS.clear();
        loaded = true;
        readFailed = false;

        // A missing file is created at once, holding three empty maps.
        if (!Files.exists(path)) {
            save(path);
            return;
        }

        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            AssignmentData data = GSON.fromJson(reader, AssignmentData.class);
            // An empty file gives null and leaves all maps empty; readFailed stays false, so the
            // next change overwrites it.
            if (data == null) {
                return;
            }

            if (data.players != null) {
                for (Map.Entry<String, String> entry : data.players.entrySet()) {
                    loadEntry(path, KNOWN_PLAYERS, entry);
                }
            }
            if (data.assignedPlayers != null) {
                for (Map.Entry<String, String> entry : data.assignedPlayers.entrySet()) {
                    loadEntry(path, ASSIGNED_PLAYERS, entry);
                }
            }
            if (data.excludedPlayers != null) {
                for (Map.Entry<String, String> entry : data.excludedPlayers.entrySet()) {
                    loadEntry(path, EXCLUDED_PLAYERS, entry);
                }
            }
        } catch (IOException | RuntimeException exception) {
            readFailed = true;
            MinecraftDementia.LOGGER.error("Could not read {}; using default player assignments without overwriting the file", path, exception);
        }
    }

    public static synchronized boolean contains(UUID playerUuid, boolean everyoneAffectedByDefault) {
        ensureLoaded();
        return containsInternal(playerUuid, everyoneAffectedByDefault);
    }

    /**
     * Records the name a UUID is seen with. A new player or a changed name also refreshes that
     * name in the assigned and excluded lists and saves. playerName must not be null, because
     * equals is called on it.
     */
    public static synchronized void registerDefault(UUID playerUuid, String playerName) {
        ensureLoaded();
        String previousName = KNOWN_PLAYERS.put(playerUuid, playerName);
        if (!playerName.equals(previousName)) {
            if (ASSIGNED_PLAYERS.containsKey(playerUuid)) {
                ASSIGNED_PLAYERS.put(playerUuid, playerName);
            }
            if (EXCLUDED_PLAYERS.containsKey(playerUuid)) {
                EXCLUDED_PLAYERS.put(playerUuid, playerName);
            }
            save();
        }
    }

    /**
     * Returns true only when the player was not affected before the call. Example: with
     * everyoneAffectedByDefault true and empty lists, wasEnabled is true, so the player is still
     * written to the assigned list but false is returned.
     */
    public static synchronized boolean add(UUID playerUuid, String playerName, boolean everyoneAffectedByDefault) {
        ensureLoaded();
        boolean wasEnabled = containsInternal(playerUuid, everyoneAffectedByDefault);
        KNOWN_PLAYERS.put(playerUuid, playerName);
        boolean wasExcluded = EXCLUDED_PLAYERS.remove(playerUuid) != null;
        String previousName = ASSIGNED_PLAYERS.put(playerUuid, playerName);
        if (wasExcluded || previousName == null || !previousName.equals(playerName)) {
            save();
        }
        return !wasEnabled;
    }

    /**
     * Returns true only when the player was affected before the call and a list changed. A
     * repeated remove with the same name finds the exclusion already there, so it returns false
     * and does not save.
     */
    public static synchronized boolean remove(UUID playerUuid, String playerName, boolean everyoneAffectedByDefault) {
        ensureLoaded();
        boolean wasEnabled = containsInternal(playerUuid, everyoneAffectedByDefault);
        KNOWN_PLAYERS.put(playerUuid, playerName);
        String previousAssignment = ASSIGNED_PLAYERS.remove(playerUuid);
        String previousName = EXCLUDED_PLAYERS.put(playerUuid, playerName);
        if (previousAssignment != null || !playerName.equals(previousName)) {
            save();
            return wasEnabled;
        }
        return false;
    }

    public static synchronized List<String> names(boolean everyoneAffectedByDefault) {
        ensureLoaded();
        // Starts from the assigned players and adds every known player when everyone is affected
        // by default, so known names overwrite assigned ones for the same UUID. It then drops
        // excluded UUIDs and sorts by String natural order, which puts "Zed" before "alice".
        Map<UUID, String> affectedPlayers = new LinkedHashMap<>(ASSIGNED_PLAYERS);
        if (everyoneAffectedByDefault) {
            affectedPlayers.putAll(KNOWN_PLAYERS);
        }
        affectedPlayers.keySet().removeAll(EXCLUDED_PLAYERS.keySet());

        List<String> names = new ArrayList<>(affectedPlayers.values());
        names.sort(Comparator.naturalOrder());
        return List.copyOf(names);
    }

    private static boolean containsInternal(UUID playerUuid, boolean everyoneAffectedByDefault) {
        if (EXCLUDED_PLAYERS.containsKey(playerUuid)) {
            return false;
        }
        return ASSIGNED_PLAYERS.containsKey(playerUuid) || everyoneAffectedByDefault;
    }

    private static void ensureLoaded() {
        if (!loaded) {
            load();
        }
    }

    /**
     * Skips, with a warning, any key that is not a valid UUID, so one bad entry does not fail the
     * whole load.
     */
    private static void loadEntry(Path path, Map<UUID, String> destination,
            Map.Entry<String, String> entry) {
        try {
            destination.put(UUID.fromString(entry.getKey()), entry.getValue());
        } catch (IllegalArgumentException exception) {
            MinecraftDementia.LOGGER.warn("Ignoring invalid player UUID in {}", path, exception);
        }
    }

    private static void save() {
        // A file that could not be read is left as it is.
        if (readFailed) {
            return;
        }
        save(MinecraftDementia.configDirectory().resolve(FILE_NAME));
    }

    /**
     * Copies the three maps with UUIDs as strings, keeping insertion order, and writes them as
     * pretty-printed JSON; write errors are only logged.
     */
    private static void save(Path path) {
        AssignmentData data = new AssignmentData();
        for (Map.Entry<UUID, String> entry : KNOWN_PLAYERS.entrySet()) {
            data.players.put(entry.getKey().toString(), entry.getValue());
        }
        for (Map.Entry<UUID, String> entry : ASSIGNED_PLAYERS.entrySet()) {
            data.assignedPlayers.put(entry.getKey().toString(), entry.getValue());
        }
        for (Map.Entry<UUID, String> entry : EXCLUDED_PLAYERS.entrySet()) {
            data.excludedPlayers.put(entry.getKey().toString(), entry.getValue());
        }

        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException exception) {
            MinecraftDementia.LOGGER.error("Could not write {}", path, exception);
        }
    }

    /**
     * Gson shape of the file. The maps start empty so save can fill them directly, but a JSON null
     * sets a field to null, which load checks for.
     */
    private static final class AssignmentData {
        private Map<String, String> players = new LinkedHashMap<>();
        private Map<String, String> assignedPlayers = new LinkedHashMap<>();
        private Map<String, String> excludedPlayers = new LinkedHashMap<>();
    }
}
