/*
 * Static, synchronized registry of players, persisted as JSON, that decides who the mod affects.
 * It keeps three UUID-to-name maps: every player seen, players explicitly added, and players
 * explicitly removed. An exclusion always wins, then an explicit addition, then the caller's
 * everyone-affected default. Each public method loads the file lazily, changes the maps and saves
 * only when something changed. After a failed read, saving is disabled so the unreadable file is
 * not overwritten, and changes live only in memory until the next load.
 */
package evberia.dementiamod.variant.fabric.v26_1_1;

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
     * LinkedHashMap keeps insertion order, so the written file lists players in the order they
     * were first recorded.
     */
    private static final Map<UUID, String> KNOWN_PLAYERS = new LinkedHashMap<>();
    private static final Map<UUID, String> ASSIGNED_PLAYERS = new LinkedHashMap<>();
    private static final Map<UUID, String> EXCLUDED_PLAYERS = new LinkedHashMap<>();

    private static boolean loaded;
    /**
     * Set when the last load failed, and checked by save, which then skips writing.
     */
    private static boolean readFailed;

    private DementiaPlayerAssignments() {
    }

    public static synchronized void load() {
        Path path = MinecraftDementia.configDirectory().resolve(FILE_NAME);
        KNOWN_PLAYERS.clear();
        ASSIGNED_PLAYERS.clear();
        EXCLUDED_PLAYERS.clear();
        // Marked as loaded before reading, so a failed read is not retried on every call.
        loaded = true;
        readFailed = false;

        if (!Files.exists(path)) {
            // A missing file is created with three empty sections.
            save(path);
            return;
        }

        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            AssignmentData data = GSON.fromJson(reader, AssignmentData.class);
            if (data == null) {
                // An empty file parses to null and leaves all three maps empty without rewriting
                // the file.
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
            // Entries read before the failure stay in the maps.
            readFailed = true;
            MinecraftDementia.LOGGER.error("Could not read {}; using default player assignments without overwriting the file", path, exception);
        }
    }

    public static synchronized boolean contains(UUID playerUuid, boolean everyoneAffectedByDefault) {
        ensureLoaded();
        return containsInternal(playerUuid, everyoneAffectedByDefault);
    }

    public static synchronized void registerDefault(UUID playerUuid, String playerName) {
        ensureLoaded();
        // Saves only when the name is new or changed. A renamed player also gets the new name in
        // any addition or exclusion entry, without any change in membership. playerName must not
        // be null, because equals is called on it.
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

    public static synchronized boolean add(UUID playerUuid, String playerName, boolean everyoneAffectedByDefault) {
        ensureLoaded();
        // Returns true only when the player was not affected before. With the default on and no
        // exclusion, wasEnabled is true and the result is false, yet the explicit assignment is
        // still stored and saved.
        boolean wasEnabled = containsInternal(playerUuid, everyoneAffectedByDefault);
        KNOWN_PLAYERS.put(playerUuid, playerName);
        boolean wasExcluded = EXCLUDED_PLAYERS.remove(playerUuid) != null;
        String previousName = ASSIGNED_PLAYERS.put(playerUuid, playerName);
        if (wasExcluded || previousName == null || !previousName.equals(playerName)) {
            save();
        }
        return !wasEnabled;
    }

    public static synchronized boolean remove(UUID playerUuid, String playerName, boolean everyoneAffectedByDefault) {
        ensureLoaded();
        boolean wasEnabled = containsInternal(playerUuid, everyoneAffectedByDefault);
        KNOWN_PLAYERS.put(playerUuid, playerName);
        String previousAssignment = ASSIGNED_PLAYERS.remove(playerUuid);
        String previousName = EXCLUDED_PLAYERS.put(playerUuid, playerName);
        // Returns false when the player was already excluded under the same name and had no
        // addition, since nothing changed. With the default on and only a known entry, both maps
        // change, the file is saved and true is returned.
        if (previousAssignment != null || !playerName.equals(previousName)) {
            save();
            return wasEnabled;
        }
        return false;
    }

    public static synchronized List<String> names(boolean everyoneAffectedByDefault) {
        ensureLoaded();
        // Starts from the additions, adds every known player when the default is on, then strips
        // the exclusions. For a UUID in both maps, the known name replaces the assigned one.
        Map<UUID, String> affectedPlayers = new LinkedHashMap<>(ASSIGNED_PLAYERS);
        if (everyoneAffectedByDefault) {
            affectedPlayers.putAll(KNOWN_PLAYERS);
        }
        affectedPlayers.keySet().removeAll(EXCLUDED_PLAYERS.keySet());
        List<String> names = new ArrayList<>(affectedPlayers.values());
        // Natural String order compares UTF-16 code units, so uppercase names sort before
        // lowercase ones. The returned list cannot be modified and may repeat a name shared by two
        // UUIDs.
        names.sort(Comparator.naturalOrder());
        return List.copyOf(names);
    }

    private static boolean containsInternal(UUID playerUuid, boolean everyoneAffectedByDefault) {
        if (EXCLUDED_PLAYERS.containsKey(playerUuid)) {
            return false;
        }
        return ASSIGNED_PLAYERS.containsKey(playerUuid) || everyoneAffectedByDefault;
    }

    /**
     * Called only from synchronized methods, so the lock is already held, and load's own lock is
     * reentrant.
     */
    private static void ensureLoaded() {
        if (!loaded) {
            load();
        }
    }

    private static void loadEntry(Path path, Map<UUID, String> destination, Map.Entry<String, String> entry) {
        try {
            // A malformed UUID key causes only that entry to be skipped.
            destination.put(UUID.fromString(entry.getKey()), entry.getValue());
        } catch (IllegalArgumentException exception) {
            MinecraftDementia.LOGGER.warn("Ignoring invalid player UUID in {}", path, exception);
        }
    }

    private static void save() {
        save(MinecraftDementia.configDirectory().resolve(FILE_NAME));
    }

    private static void save(Path path) {
        if (readFailed) {
            return;
        }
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
     * Field names become the JSON keys. The initializers give empty maps when saving, while an
     * explicit null in the file leaves a field null, hence the null checks in load.
     */
    private static final class AssignmentData {
        private Map<String, String> players = new LinkedHashMap<>();
        private Map<String, String> assignedPlayers = new LinkedHashMap<>();
        private Map<String, String> excludedPlayers = new LinkedHashMap<>();
    }
}
