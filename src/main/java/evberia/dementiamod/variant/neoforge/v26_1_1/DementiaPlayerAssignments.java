/*
 * Decides which players are affected, using three UUID-to-name maps: known players, explicit
 * assignments and exclusions. A player counts as affected when not excluded and either assigned or
 * covered by the everyone-by-default flag. Every public method is synchronized and loads the file
 * on first use. Changes rewrite the whole file, except after a failed read, when writes are
 * suppressed until a later load succeeds.
 */
package evberia.dementiamod.variant.neoforge.v26_1_1;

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
     * Insertion-ordered maps keep the saved JSON in a stable order. The stored name is used for
     * listing and is refreshed when a player's name changes.
     */
    private static final Map<UUID, String> KNOWN_PLAYERS = new LinkedHashMap<>();
    private static final Map<UUID, String> ASSIGNED_PLAYERS = new LinkedHashMap<>();
    private static final Map<UUID, String> EXCLUDED_PLAYERS = new LinkedHashMap<>();
    /**
     * Set at the start of load, so ensureLoaded never triggers a second load even when that read
     * fails.
     */
    private static boolean loaded;
    /**
     * True after an unreadable file, which blocks every save so the bad file is not replaced with
     * partial state.
     */
    private static boolean readFailed;

    private DementiaPlayerAssignments() {
    }

    public static synchronized void load() {
        Path path = MinecraftDementia.configDirectory().resolve(FILE_NAME);
        KNOWN_PLAYERS.clear();
        ASSIGNED_PLAYERS.clear();
        EXCLUDED_PLAYERS.clear();
        // The maps are cleared first, so a reload replaces earlier state instead of merging into
        // it.
        loaded = true;
        readFailed = false;
        if (!Files.exists(path)) {
            // A missing file is created with three empty maps.
            save(path);
            return;
        }

        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            AssignmentData data = GSON.fromJson(reader, AssignmentData.class);
            // An empty file parses to null and leaves all maps empty, without marking a read
            // failure.
            if (data == null) {
                return;
            }
            if (data.players != null) {
                for (var entry : data.players.entrySet()) {
                    loadEntry(path, KNOWN_PLAYERS, entry);
                }
            }
            if (data.assignedPlayers != null) {
                for (var entry : data.assignedPlayers.entrySet()) {
                    loadEntry(path, ASSIGNED_PLAYERS, entry);
                }
            }
            if (data.excludedPlayers != null) {
                for (var entry : data.excludedPlayers.entrySet()) {
                    loadEntry(path, EXCLUDED_PLAYERS, entry);
                }
            }
        } catch (IOException | RuntimeException exception) {
            // The file is not rewritten until a later load reads it.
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
     * Records the player's current name. When it changes, including a first sighting where the
     * previous name is null, any assignment or exclusion entry is renamed too, without changing
     * membership, and the file is saved.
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
     * Clears any exclusion and records an explicit assignment. It returns true only if the player
     * was not affected before. For example, with the default flag on and no exclusion, it returns
     * false even though an assignment is added.
     */
    public static synchronized boolean add(UUID playerUuid, String playerName, boolean everyoneAffectedByDefault) {
        ensureLoaded();
        boolean wasEnabled = containsInternal(playerUuid, everyoneAffectedByDefault);
        KNOWN_PLAYERS.put(playerUuid, playerName);
        boolean wasExcluded = EXCLUDED_PLAYERS.remove(playerUuid) != null;
        String previousName = ASSIGNED_PLAYERS.put(playerUuid, playerName);

        // Saves only when an exclusion was lifted or the assignment is new or renamed.
        if (wasExcluded || previousName == null || !previousName.equals(playerName)) {
            save();
        }
        return !wasEnabled;
    }

    /**
     * Drops any assignment and records an exclusion. It returns whether the player was affected
     * before the call.
     */
    public static synchronized boolean remove(UUID playerUuid, String playerName, boolean everyoneAffectedByDefault) {
        ensureLoaded();
        boolean wasEnabled = containsInternal(playerUuid, everyoneAffectedByDefault);
        KNOWN_PLAYERS.put(playerUuid, playerName);
        String previousAssignment = ASSIGNED_PLAYERS.remove(playerUuid);
        String previousName = EXCLUDED_PLAYERS.put(playerUuid, playerName);

        // A new exclusion has a null previous name, which fails equals and so triggers a save.
        if (previousAssignment != null || !playerName.equals(previousName)) {
            save();
        }
        return wasEnabled;
    }

    /**
     * Builds the affected set: assigned players, plus all known players when the default flag is
     * on, minus every exclusion. The names are returned sorted and unmodifiable. When a UUID is in
     * both maps, putAll replaces its assigned name with the known name.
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

    /**
     * An exclusion overrides both an explicit assignment and the default flag.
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
     * A key that is not a valid UUID is skipped with a warning; the other entries still load.
     */
    private static void loadEntry(Path path, Map<UUID, String> destination, Map.Entry<String, String> entry) {
        try {
            destination.put(UUID.fromString(entry.getKey()), entry.getValue());
        } catch (IllegalArgumentException exception) {
            MinecraftDementia.LOGGER.warn("Ignoring invalid player UUID in {}", path, exception);
        }
    }

    private static void save() {
        if (readFailed) {
            return;
        }
        save(MinecraftDementia.configDirectory().resolve(FILE_NAME));
    }

    /**
     * Rebuilds the JSON from the three maps each time and overwrites the whole file; write errors
     * are only logged.
     */
    private static void save(Path path) {
        AssignmentData data = new AssignmentData();
        for (var entry : KNOWN_PLAYERS.entrySet()) {
            data.players.put(entry.getKey().toString(), entry.getValue());
        }
        for (var entry : ASSIGNED_PLAYERS.entrySet()) {
            data.assignedPlayers.put(entry.getKey().toString(), entry.getValue());
        }
        for (var entry : EXCLUDED_PLAYERS.entrySet()) {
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
     * JSON shape: players, assignedPlayers and excludedPlayers, each an object keyed by UUID
     * string with the player's name as value.
     */
    private static final class AssignmentData {
        private Map<String, String> players = new LinkedHashMap<>();
        private Map<String, String> assignedPlayers = new LinkedHashMap<>();
        private Map<String, String> excludedPlayers = new LinkedHashMap<>();
    }
}
