/*
 * Tracks per player UUID whom the effects apply to, and persists this as a JSON file of three
 * UUID-to-name maps. KNOWN_PLAYERS records players seen on registration or in add/remove,
 * ASSIGNED_PLAYERS holds opt-ins and EXCLUDED_PLAYERS holds opt-outs. An exclusion wins over
 * everything, an assignment counts next, and everyone else follows the everyoneAffectedByDefault
 * flag the caller passes in. All public methods synchronize on the class and load the file lazily
 * on first use. Changes are written straight back unless the last read failed.
 */
package evberia.dementiamod.variant.fabric.v1_21_11;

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
     * Insertion order is kept, so the saved file lists players in the order they were loaded or
     * first added.
     */
    private static final Map<UUID, String> KNOWN_PLAYERS = new LinkedHashMap<>();
    private static final Map<UUID, String> ASSIGNED_PLAYERS = new LinkedHashMap<>();
    private static final Map<UUID, String> EXCLUDED_PLAYERS = new LinkedHashMap<>();
    private static boolean loaded;
    /**
     * Set when the file could not be parsed; it makes save() skip writing, so the unreadable file
     * is not replaced by partial data.
     */
    private static boolean readFailed;

    private DementiaPlayerAssignments() {
    }

    public static synchronized void load() {
        Path path = MinecraftDementia.configDirectory().resolve(FILE_NAME);
        KNOWN_PLAYERS.clear();
        ASSIGNED_PLAYERS.clear();
        EXCLUDED_PLAYERS.clear();
        // Marked as loaded before reading, so a failed read is not retried on every later call.
        loaded = true;
        readFailed = false;

        if (!Files.exists(path)) {
            // A missing file is written out with empty maps here, going around the readFailed
            // check, which was just reset.
            save(path);
            return;
        }

        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            AssignmentData data = GSON.fromJson(reader, AssignmentData.class);
            if (data == null) {
                // An empty file leaves all maps empty and is not rewritten until a change calls
                // save.
                return;
            }

            // These null checks cover maps that come out of parsing as null, e.g. a key written as
            // null in the file.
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
            // Entries read before the failure stay in the maps and are used for the rest of the
            // session.
            readFailed = true;
            MinecraftDementia.LOGGER.error("Could not read {}; using default player assignments without overwriting the file",
                path, exception);
        }
    }

    public static synchronized boolean contains(UUID playerUuid, boolean everyoneAffectedByDefault) {
        ensureLoaded();
        return containsInternal(playerUuid, everyoneAffectedByDefault);
    }

    public static synchronized void registerDefault(UUID playerUuid, String playerName) {
        ensureLoaded();
        // Records the current name; when it is new or has changed, copies it into any existing
        // opt-in or opt-out entry so the saved file shows current names, while an unchanged name
        // writes nothing.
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

    public static synchronized boolean add(UUID playerUuid, String playerName,
        boolean everyoneAffectedByDefault) {
        ensureLoaded();
        // Returns true only when the player goes from unaffected to affected; e.g. with the
        // default on and no entries, wasEnabled is already true, so the player is assigned but
        // false is returned.
        boolean wasEnabled = containsInternal(playerUuid, everyoneAffectedByDefault);
        KNOWN_PLAYERS.put(playerUuid, playerName);
        boolean wasExcluded = EXCLUDED_PLAYERS.remove(playerUuid) != null;
        String previousName = ASSIGNED_PLAYERS.put(playerUuid, playerName);
        // Saves only when something stored changed: an exclusion was lifted, the assignment is
        // new, or its name differs.
        if (wasExcluded || previousName == null || !previousName.equals(playerName)) {
            save();
        }
        return !wasEnabled;
    }

    public static synchronized boolean remove(UUID playerUuid, String playerName,
        boolean everyoneAffectedByDefault) {
        ensureLoaded();
        boolean wasEnabled = containsInternal(playerUuid, everyoneAffectedByDefault);
        KNOWN_PLAYERS.put(playerUuid, playerName);
        String previousAssignment = ASSIGNED_PLAYERS.remove(playerUuid);
        String previousName = EXCLUDED_PLAYERS.put(playerUuid, playerName);
        // If the player was already excluded under the same name and not assigned, nothing
        // changed: no save, and false. Otherwise the result is whether the player was affected
        // before, e.g. true on the first removal of a player affected by default.
        if (previousAssignment == null && playerName.equals(previousName)) {
            return false;
        }
        save();
        return wasEnabled;
    }

    public static synchronized List<String> names(boolean everyoneAffectedByDefault) {
        ensureLoaded();
        // Starts from the opt-ins, adds every known player when the default is on, then drops the
        // opt-outs. Sorting uses case-sensitive String order, and two UUIDs with the same name
        // both appear.
        Map<UUID, String> affectedPlayers = new LinkedHashMap<>(ASSIGNED_PLAYERS);
        if (everyoneAffectedByDefault) {
            affectedPlayers.putAll(KNOWN_PLAYERS);
        }
        affectedPlayers.keySet().removeAll(EXCLUDED_PLAYERS.keySet());

        List<String> names = new ArrayList<>(affectedPlayers.values());
        names.sort(Comparator.naturalOrder());
        // The returned list cannot be modified.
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

    private static void loadEntry(Path path, Map<UUID, String> destination,
        Map.Entry<String, String> entry) {
        try {
            // A bad UUID key skips only that entry, and the rest of the file still loads.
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

    private static void save(Path path) {
        // UUIDs are written back as strings, in the maps' current order.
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

    private static final class AssignmentData {
        private Map<String, String> players = new LinkedHashMap<>();
        private Map<String, String> assignedPlayers = new LinkedHashMap<>();
        private Map<String, String> excludedPlayers = new LinkedHashMap<>();
    }
}
