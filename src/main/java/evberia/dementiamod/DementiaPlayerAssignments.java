/*
 * Keeps track of which players the mod affects, as three UUID-to-name maps held in static state
 * behind the class lock: every player seen, players explicitly added, and players explicitly
 * excluded. Every public method calls ensureLoaded first, so the file is read on first use even if
 * load was never called. Whether a player is affected is not stored but worked out from the
 * exclusion list, the assignment list and a default flag passed in by the caller. The mutating
 * methods rewrite the whole file only when something changed, and nothing is written once a read
 * has failed.
 */
package evberia.dementiamod;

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

import net.neoforged.fml.loading.FMLPaths;

public final class DementiaPlayerAssignments {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "minecraftdementia-players.json";
    /**
     * Insertion order is kept, so the saved JSON lists players in the order they were first
     * recorded.
     */
    private static final Map<UUID, String> KNOWN_PLAYERS = new LinkedHashMap<>();
    private static final Map<UUID, String> ASSIGNED_PLAYERS = new LinkedHashMap<>();
    private static final Map<UUID, String> EXCLUDED_PLAYERS = new LinkedHashMap<>();
    private static boolean loaded;
    /**
     * Set when the file could not be read or parsed; it blocks every later save so the unreadable
     * file is never replaced.
     */
    private static boolean readFailed;

    private DementiaPlayerAssignments() {
    }

    public static synchronized void load() {
        Path path = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
        // Clearing first makes a reload replace the in-memory state instead of merging into it.
        KNOWN_PLAYERS.clear();
        ASSIGNED_PLAYERS.clear();
        EXCLUDED_PLAYERS.clear();
        // Marked loaded before reading, so ensureLoaded does not retry after a failed read.
        loaded = true;
        readFailed = false;

        // A missing file is created right away with three empty maps.
        if (!Files.exists(path)) {
            save(path);
            return;
        }

        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            AssignmentData data = GSON.fromJson(reader, AssignmentData.class);
            // An empty file leaves all three maps empty and is not rewritten.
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
            // The maps keep whatever was stored before the exception, and later changes live only
            // in memory.
            readFailed = true;
            MinecraftDementia.LOGGER.error("Could not read {}; using default player assignments without overwriting the file", path, exception);
        }
    }

    public static synchronized boolean contains(UUID playerUuid, boolean everyoneAffectedByDefault) {
        ensureLoaded();
        return containsInternal(playerUuid, everyoneAffectedByDefault);
    }

    /**
     * Only a new or changed name is written; a rename is copied into the assigned and excluded
     * lists too, so all three maps show the same name, all in one save.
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
     * Returns true only when the player was not affected before. With the default on and no
     * exclusion, the player was already affected, so it returns false even though an assignment is
     * added and saved.
     */
    public static synchronized boolean add(UUID playerUuid, String playerName, boolean everyoneAffectedByDefault) {
        ensureLoaded();
        boolean wasEnabled = containsInternal(playerUuid, everyoneAffectedByDefault);
        KNOWN_PLAYERS.put(playerUuid, playerName);
        // Adding lifts any exclusion, since exclusions would otherwise override the assignment.
        boolean wasExcluded = EXCLUDED_PLAYERS.remove(playerUuid) != null;
        String previousName = ASSIGNED_PLAYERS.put(playerUuid, playerName);
        if (wasExcluded || previousName == null || !previousName.equals(playerName)) {
            save();
        }
        return !wasEnabled;
    }

    /**
     * With the default on and the player in no list, there is no old assignment and no old name,
     * so the file is saved and true is returned. If the player is already excluded under the same
     * name and not assigned, nothing changes and false is returned.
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

    /**
     * Starts from the assigned players, adds every known player when the default is on, then drops
     * the excluded ones. The names use String natural order, which is case-sensitive, so "Zed"
     * sorts before "alice". The returned list is unmodifiable.
     */
    public static synchronized List<String> names(boolean everyoneAffectedByDefault) {
        ensureLoaded();
        Map<UUID, String> affectedPlayers = new LinkedHashMap<>(ASSIGNED_PLAYERS);
        if (everyoneAffectedByDefault) {
            affectedPlayers.putAll(KNOWN_PLAYERS);
        }
        affectedPlayers.keySet().removeAll(EXCLUDED_PLAYERS.keySet());
        List<String> names = new ArrayList<>(affectedPlayers.values());
        names.sort(Comparator.naturalOrder());
        return List.copyOf(names);
    }

    // Exclusions win over both explicit assignments and the default.
    private static boolean containsInternal(UUID playerUuid, boolean everyoneAffectedByDefault) {
        if (EXCLUDED_PLAYERS.containsKey(playerUuid)) {
            return false;
        }
        // Assigned with the default off gives true; unassigned with the default on also gives
        // true.
        return ASSIGNED_PLAYERS.containsKey(playerUuid) || everyoneAffectedByDefault;
    }

    /**
     * Called from synchronized methods, so the nested synchronized load reuses the lock already
     * held.
     */
    private static void ensureLoaded() {
        if (!loaded) {
            load();
        }
    }

    /**
     * A key that is not a valid UUID drops only that one entry, with a warning, and the rest of
     * the file still loads.
     */
    private static void loadEntry(Path path, Map<UUID, String> destination, Map.Entry<String, String> entry) {
        try {
            destination.put(UUID.fromString(entry.getKey()), entry.getValue());
        } catch (IllegalArgumentException exception) {
            MinecraftDementia.LOGGER.warn("Ignoring invalid player UUID in {}", path, exception);
        }
    }

    private static void save() {
        // After a failed read, in-memory changes last for the session but are never written.
        if (readFailed) {
            return;
        }
        save(FMLPaths.CONFIGDIR.get().resolve(FILE_NAME));
    }

    private static void save(Path path) {
        // UUIDs are turned back into string keys because the JSON maps are keyed by text.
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
     * The JSON shape of the file; the field names are the JSON keys. The initialized maps let save
     * fill them directly, while load null-checks them because the JSON can set a map to null.
     */
    private static final class AssignmentData {
        private Map<String, String> players = new LinkedHashMap<>();
        private Map<String, String> assignedPlayers = new LinkedHashMap<>();
        private Map<String, String> excludedPlayers = new LinkedHashMap<>();
    }
}
