/*
 * Keeps three UUID-to-name maps (known, assigned and excluded players) and decides from them plus
 * an everyoneAffectedByDefault flag whether a player is affected. Exclusion always wins; otherwise
 * an explicit assignment or the flag makes a player affected. Every public method is static and
 * synchronized on the class, loads the file lazily on first use and writes changes to
 * minecraftdementia-players.json. After a failed read, saves are blocked until load runs again and
 * succeeds, so the broken file survives.
 */
package evberia.dementiamod.variant.fabric.v1_21_2;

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

    // Players are keyed by UUID; the stored name is kept for display.
    private static final Map<UUID, String> KNOWN_PLAYERS = new LinkedHashMap<>();  // LinkedHashMap keeps insertion order in the saved file.
    /**
     * Explicit opt-ins: add puts entries here and remove takes them out.
     */
    private static final Map<UUID, String> ASSIGNED_PLAYERS = new LinkedHashMap<>();
    /**
     * Explicit opt-outs; membership here overrides both ASSIGNED_PLAYERS and the default flag.
     */
    private static final Map<UUID, String> EXCLUDED_PLAYERS = new LinkedHashMap<>();
    /**
     * Set at the start of load, before reading, so ensureLoaded does not load again even when the
     * read fails.
     */
    private static boolean loaded;
    // Set when the file could not be read, so later saves leave it untouched.
    private static boolean readFailed;

    private DementiaPlayerAssignments() {
    }

    public static synchronized void load() {
        final Path path = MinecraftDementia.configDirectory().resolve(FILE_NAME);
        // Clearing first makes a reload replace the in-memory state rather than merge into it.
        KNOWN_PLAYERS.clear();
        ASSIGNED_PLAYERS.clear();
        EXCLUDED_PLAYERS.clear();
        loaded = true;
        readFailed = false;

        if (!Files.exists(path)) {
            // A missing file is created with empty maps right away.
            save(path);
            return;
        }

        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            AssignmentData data = GSON.fromJson(reader, AssignmentData.class);
            // An empty document leaves all three maps empty and is not rewritten.
            if (data == null) return;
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
            // Entries read before the failure stay in the maps; only writing is blocked.
            readFailed = true;
            MinecraftDementia.LOGGER.error(
                    "Could not read {}; using default player assignments without overwriting the file",
                    path,
                    exception
            );
        }
    }

    public static synchronized boolean contains(UUID playerUuid, boolean everyoneAffectedByDefault) {
        ensureLoaded();
        return containsInternal(playerUuid, everyoneAffectedByDefault);
    }

    /**
     * Records the player as known without assigning or excluding them. It returns without saving
     * when the stored name already matches. On a first sighting (previousName null) or a rename,
     * it also updates the name in whichever list holds the UUID and then saves. When the default
     * flag is on, known players count as affected in names.
     */
    public static synchronized void registerDefault(UUID playerUuid, String playerName) {
        ensureLoaded();
        String previousName = KNOWN_PLAYERS.put(playerUuid, playerName);
        if (playerName.equals(previousName)) return;
        if (ASSIGNED_PLAYERS.containsKey(playerUuid)) {
            ASSIGNED_PLAYERS.put(playerUuid, playerName);
        }
        if (EXCLUDED_PLAYERS.containsKey(playerUuid)) {
            EXCLUDED_PLAYERS.put(playerUuid, playerName);
        }
        save();
    }

    /**
     * Returns true when the UUID was not already affected and has therefore been newly added.
     */
    public static synchronized boolean add(UUID playerUuid, String playerName, boolean everyoneAffectedByDefault) {
        ensureLoaded();
        // Moves the player out of EXCLUDED_PLAYERS into ASSIGNED_PLAYERS, and writes only if an
        // exclusion was removed or the assigned name is new or changed. With the flag on and no
        // exclusion, wasEnabled is already true, so the call still records an assignment but
        // returns false.
        final boolean wasEnabled = containsInternal(playerUuid, everyoneAffectedByDefault);
        KNOWN_PLAYERS.put(playerUuid, playerName);
        final boolean wasExcluded = EXCLUDED_PLAYERS.remove(playerUuid) != null;
        final String previousName = ASSIGNED_PLAYERS.put(playerUuid, playerName);
        if (wasExcluded || previousName == null || !previousName.equals(playerName)) {
            save();
        }
        return !wasEnabled;
    }

    public static synchronized boolean remove(UUID playerUuid, String playerName, boolean everyoneAffectedByDefault) {
        ensureLoaded();
        // Mirror of add: it drops any assignment, records an exclusion and returns whether the
        // player was affected before. It saves when an assignment was removed or the excluded name
        // is new or different, so removing an already excluded player under the same name writes
        // nothing.
        final boolean wasEnabled = containsInternal(playerUuid, everyoneAffectedByDefault);
        KNOWN_PLAYERS.put(playerUuid, playerName);
        final String previousAssignment = ASSIGNED_PLAYERS.remove(playerUuid);
        final String previousName = EXCLUDED_PLAYERS.put(playerUuid, playerName);
        if (previousAssignment != null || !playerName.equals(previousName)) {
            save();
        }
        return wasEnabled;
    }

    public static synchronized List<String> names(boolean everyoneAffectedByDefault) {
        ensureLoaded();
        // With assigned {A}, known {A, B, C} and excluded {C}, the result is [A, B] when the flag
        // is on and [A] when it is off. putAll lets the KNOWN_PLAYERS name win for a shared UUID,
        // and two UUIDs with the same name both appear.
        final Map<UUID, String> affectedPlayers = new LinkedHashMap<>(ASSIGNED_PLAYERS);
        if (everyoneAffectedByDefault) affectedPlayers.putAll(KNOWN_PLAYERS);
        affectedPlayers.keySet().removeAll(EXCLUDED_PLAYERS.keySet());
        final List<String> names = new ArrayList<>(affectedPlayers.values());
        names.sort(Comparator.naturalOrder());
        // The natural String order is case-sensitive, and the returned list cannot be modified.
        return List.copyOf(names);
    }

    private static boolean containsInternal(UUID playerUuid, boolean everyoneAffectedByDefault) {
        if (EXCLUDED_PLAYERS.containsKey(playerUuid)) return false;
        return ASSIGNED_PLAYERS.containsKey(playerUuid) || everyoneAffectedByDefault;
    }

    private static void ensureLoaded() {
        if (!loaded) load();
    }

    private static void loadEntry(Path path, Map<UUID, String> destination, Map.Entry<String, String> entry) {
        try {
            // A malformed UUID key skips only that entry with a warning; the other entries still
            // load.
            destination.put(UUID.fromString(entry.getKey()), entry.getValue());
        } catch (IllegalArgumentException exception) {
            MinecraftDementia.LOGGER.warn("Ignoring invalid player UUID in {}", path, exception);
        }
    }

    private static void save() {
        save(MinecraftDementia.configDirectory().resolve(FILE_NAME));
    }

    private static void save(Path path) {
        // Blocks every write after a failed read, including those from add, remove and
        // registerDefault, while their in-memory changes still take effect.
        if (readFailed) return;
        // UUIDs are written in string form under the keys players, assignedPlayers and
        // excludedPlayers, in each map's insertion order.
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
     * Gson maps the file onto this class. The initialized maps let save fill them directly, while
     * load null-checks each one because the file may set a key to null.
     */
    private static final class AssignmentData {
        private Map<String, String> players = new LinkedHashMap<>();
        private Map<String, String> assignedPlayers = new LinkedHashMap<>();
        private Map<String, String> excludedPlayers = new LinkedHashMap<>();
    }
}
