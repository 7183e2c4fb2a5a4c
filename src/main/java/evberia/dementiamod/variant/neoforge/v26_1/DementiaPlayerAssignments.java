/*
 * Keeps a JSON record, minecraftdementia-players.json, of which players the mod affects. Players
 * seen by name, players added explicitly and players removed explicitly each live in a static map
 * keyed by UUID. A player is affected unless excluded, and only when assigned or when everyone is
 * affected by default. Every public method is synchronized and loads lazily through ensureLoaded.
 * Each change rewrites the whole file unless the last read failed.
 */
package evberia.dementiamod.variant.neoforge.v26_1;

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
     * Every player seen, with their last known name; when everyone is affected by default, all of
     * these count as affected.
     */
    private static final Map<UUID, String> KNOWN_PLAYERS = new LinkedHashMap<>();
    /**
     * Players added explicitly; they are affected even when the default is off.
     */
    private static final Map<UUID, String> ASSIGNED_PLAYERS = new LinkedHashMap<>();
    /**
     * Players removed explicitly; this overrides both other maps.
     */
    private static final Map<UUID, String> EXCLUDED_PLAYERS = new LinkedHashMap<>();
    private static boolean loaded;
    /** True while the file on disk could not be read, so it must not be replaced. */
    private static boolean readFailed;

    private DementiaPlayerAssignments() {
    }

    public static synchronized void load() {
        Path path = MinecraftDementia.configDirectory().resolve(FILE_NAME);
        KNOWN_PLAYERS.clear();
        ASSIGNED_PLAYERS.clear();
        EXCLUDED_PLAYERS.clear();
        // Set before reading, so a failed read is not retried by later calls.
        loaded = true;
        readFailed = false;

        if (!Files.exists(path)) {
            // A missing file is created at once, holding three empty maps.
            save(path);
            return;
        }

        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            AssignmentData data = GSON.fromJson(reader, AssignmentData.class);
            if (data == null) {
                // An empty file leaves all maps empty and the file is not rewritten until the next
                // change.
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
            // Entries read before the error stay loaded. Later changes are kept in memory only,
            // so the unreadable file is not replaced.
            readFailed = true;
            MinecraftDementia.LOGGER.error("Could not read {}; using default player assignments without overwriting the file", path, exception);
        }
    }

    public static synchronized boolean contains(UUID playerUuid, boolean everyoneAffectedByDefault) {
        ensureLoaded();
        return containsInternal(playerUuid, everyoneAffectedByDefault);
    }

    /**
     * Records a player's current name. Only a new player or a changed name saves the file, and the
     * new name is also copied into the assigned or excluded entry, without changing which one the
     * player is in.
     */
    public static synchronized void registerDefault(UUID playerUuid, String playerName) {
        ensureLoaded();
        String previous = KNOWN_PLAYERS.put(playerUuid, playerName);
        if (!playerName.equals(previous)) {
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
     * Takes the player out of the excluded map and into the assigned one. It returns true only if
     * the player was not affected before. With the default on and no exclusion, it returns false
     * even though the player is now assigned.
     */
    public static synchronized boolean add(UUID playerUuid, String playerName, boolean everyoneAffectedByDefault) {
        ensureLoaded();
        boolean wasEnabled = containsInternal(playerUuid, everyoneAffectedByDefault);
        KNOWN_PLAYERS.put(playerUuid, playerName);
        boolean wasExcluded = EXCLUDED_PLAYERS.remove(playerUuid) != null;
        String previous = ASSIGNED_PLAYERS.put(playerUuid, playerName);
        // Saves only when an exclusion was lifted, the player is newly assigned or the stored name
        // changed.
        if (wasExcluded || previous == null || !previous.equals(playerName)) {
            save();
        }
        return !wasEnabled;
    }

    /**
     * Mirror of add: moves the player into the excluded map and returns true only if they were
     * affected before the call.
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
     * Example: A assigned, B only known, C excluded. With the default on this gives [A, B]; with
     * it off it gives [A]. Names sort by String.compareTo, so upper case comes before lower case.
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
        // Returns an unmodifiable copy so callers cannot change the list.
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
     * A key that is not a UUID is skipped with a warning and disappears from the file at the next
     * save.
     */
    private static void loadEntry(Path path, Map<UUID, String> destination, Map.Entry<String, String> entry) {
        try {
            destination.put(UUID.fromString(entry.getKey()), entry.getValue());
        } catch (IllegalArgumentException exception) {
            MinecraftDementia.LOGGER.warn("Ignoring invalid player UUID in {}", path, exception);
        }
    }

    private static void save() {
        // Changes made after a failed read stay in memory only, so the unreadable file is kept as
        // it was.
        if (readFailed) {
            return;
        }
        save(MinecraftDementia.configDirectory().resolve(FILE_NAME));
    }

    /**
     * UUIDs become string keys in the same order the maps hold them.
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
     * JSON shape of the file; Gson maps the three field names to its keys.
     */
    private static final class AssignmentData {
        private Map<String, String> players = new LinkedHashMap<>();
        private Map<String, String> assignedPlayers = new LinkedHashMap<>();
        private Map<String, String> excludedPlayers = new LinkedHashMap<>();
    }
}
