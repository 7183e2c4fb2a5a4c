/*
 * Decides which players the effects apply to, using three static UUID-to-name maps: players seen,
 * players explicitly assigned, and players explicitly excluded. Exclusion wins, then assignment,
 * and otherwise the caller's everyone-by-default flag decides. Public methods are synchronized on
 * the class and load the file lazily on first use. Mutating methods rewrite the whole file when
 * membership or a stored name changes, unless the last read failed. In that case changes stay in
 * memory only and the unreadable file is left untouched.
 */
package evberia.dementiamod.variant.neoforge.v26_1_2;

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
    /**
     * Insertion-ordered maps keep the entry order in the saved file stable across saves.
     */
    private static final Map<UUID, String> KNOWN_PLAYERS = new LinkedHashMap<>();
    private static final Map<UUID, String> ASSIGNED_PLAYERS = new LinkedHashMap<>();
    private static final Map<UUID, String> EXCLUDED_PLAYERS = new LinkedHashMap<>();
    private static boolean loaded;
    private static boolean readFailed;

    private DementiaPlayerAssignments() {
    }

    public static synchronized void load() {
        Path path = MinecraftDementia.configDirectory().resolve(FILE_NAME);
        KNOWN_PLAYERS.clear();
        ASSIGNED_PLAYERS.clear();
        EXCLUDED_PLAYERS.clear();
        // Set before reading, so ensureLoaded does not call load again, even after a failed read.
        loaded = true;
        readFailed = false;

        // A missing file is created with three empty sections.
        if (!Files.exists(path)) {
            save(path);
            return;
        }

        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            AssignmentData data = GSON.fromJson(reader, AssignmentData.class);
            // An empty file yields null. The maps stay empty and nothing is written until the next
            // change.
            if (data == null) {
                return;
            }
            if (data.players != null) {
                for (Map.Entry<String, String> entry : data.players.entrySet()) {
                    // Each entry is parsed on its own, so one bad UUID key drops only that entry.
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
            // Blocks every later save, so a file with bad JSON is not overwritten with partial
            // data.
            readFailed = true;
            MinecraftDementia.LOGGER.error("Could not read {}; using default player assignments without overwriting the file", path, exception);
        }
    }

    public static synchronized boolean contains(UUID playerUuid, boolean everyoneAffectedByDefault) {
        ensureLoaded();
        return containsInternal(playerUuid, everyoneAffectedByDefault);
    }

    /**
     * Records or refreshes a player's last known name. When the name changed, or the player is new
     * (the previous name is null), it also updates the name in the assigned and excluded maps, but
     * only where the player is already listed, and then saves.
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
     * Assigns the player and lifts any exclusion. Returns true only if the player was not affected
     * before. For example, with everyone-by-default on and no exclusion, the player was already
     * affected, so it returns false even though an assignment is stored. Saves when an exclusion
     * was removed, the assignment is new, or the name changed.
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
     * Excludes the player and drops any assignment. Returns whether the player was affected before
     * the call. Saves when an assignment was removed, the exclusion is new, or the stored name
     * changed.
     */
    public static synchronized boolean remove(UUID playerUuid, String playerName, boolean everyoneAffectedByDefault) {
        ensureLoaded();
        boolean wasEnabled = containsInternal(playerUuid, everyoneAffectedByDefault);
        KNOWN_PLAYERS.put(playerUuid, playerName);
        String previousAssignment = ASSIGNED_PLAYERS.remove(playerUuid);
        String previousName = EXCLUDED_PLAYERS.put(playerUuid, playerName);
        if (previousAssignment != null || !playerName.equals(previousName)) {
            save();
        }
        return wasEnabled;
    }

    /**
     * Builds the names of the assigned players, plus all known players when the default is on,
     * minus the excluded ones. Names are sorted in natural String order, so uppercase comes before
     * lowercase, and returned as an unmodifiable list. For example, with assigned {A: "Zed"},
     * known {A: "Zed", B: "amy"}, B excluded and the default on, the result is ["Zed"].
     */
    public static synchronized List<String> names(boolean everyoneAffectedByDefault) {
        ensureLoaded();
        Map<UUID, String> affectedPlayers = new LinkedHashMap<>(ASSIGNED_PLAYERS);
        if (everyoneAffectedByDefault) {
            // For a UUID in both maps, the known name overwrites the assigned one here.
            affectedPlayers.putAll(KNOWN_PLAYERS);
        }
        affectedPlayers.keySet().removeAll(EXCLUDED_PLAYERS.keySet());
        List<String> names = new ArrayList<>(affectedPlayers.values());
        names.sort(Comparator.naturalOrder());
        return List.copyOf(names);
    }

    /**
     * Exclusion is checked first, so an excluded player is never affected, whatever their
     * assignment or the default.
     */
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
     * A malformed UUID key throws IllegalArgumentException and is logged and skipped.
     */
    private static void loadEntry(Path path, Map<UUID, String> destination, Map.Entry<String, String> entry) {
        try {
            destination.put(UUID.fromString(entry.getKey()), entry.getValue());
        } catch (IllegalArgumentException exception) {
            MinecraftDementia.LOGGER.warn("Ignoring invalid player UUID in {}", path, exception);
        }
    }

    private static void save() {
        // A file that could not be read is kept as it is.
        if (readFailed) {
            return;
        }
        save(MinecraftDementia.configDirectory().resolve(FILE_NAME));
    }

    /**
     * Converts the UUID keys to strings and always writes. Only the no-argument save checks
     * readFailed.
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
     * The field names are the JSON keys. The maps start empty so that save can fill them. A
     * section written as null in the file overrides that, which is why load null-checks each one.
     */
    private static final class AssignmentData {
        private Map<String, String> players = new LinkedHashMap<>();
        private Map<String, String> assignedPlayers = new LinkedHashMap<>();
        private Map<String, String> excludedPlayers = new LinkedHashMap<>();
    }
}
