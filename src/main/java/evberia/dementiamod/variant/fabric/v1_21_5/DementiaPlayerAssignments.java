/*
 * Decides, per player UUID, whether a player is affected, using three UUID-to-name maps stored
 * together in one JSON file: players seen, players added and players removed. An excluded player
 * is never affected; otherwise a player is affected if added or if the caller's
 * everyone-by-default flag is set. Every public method is synchronized and loads the file lazily
 * on first use. Changes save at once, except after a failed read, when saving stays off so the
 * unreadable file is not replaced.
 */
package evberia.dementiamod.variant.fabric.v1_21_5;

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
     * LinkedHashMap keeps insertion order, so the saved file lists players in the order they were
     * first put in.
     */
    private static final Map<UUID, String> KNOWN_PLAYERS = new LinkedHashMap<>();
    private static final Map<UUID, String> ASSIGNED_PLAYERS = new LinkedHashMap<>();
    private static final Map<UUID, String> EXCLUDED_PLAYERS = new LinkedHashMap<>();
    /**
     * loaded gates the lazy load; readFailed stops every later save until a load succeeds.
     */
    private static boolean loaded;
    private static boolean readFailed;

    private DementiaPlayerAssignments() {
    }

    public static synchronized void load() {
        Path path = MinecraftDementia.configDirectory().resolve(FILE_NAME);
        KNOWN_PLAYERS.clear();
        ASSIGNED_PLAYERS.clear();
        EXCLUDED_PLAYERS.clear();
        // Marked loaded before reading, so ensureLoaded does not retry a broken file on every
        // call.
        loaded = true;
        readFailed = false;

        // A missing file is created at once holding three empty maps.
        if (!Files.exists(path)) {
            save(path);
            return;
        }

        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            AssignmentData data = GSON.fromJson(reader, AssignmentData.class);
            // An empty file yields null from Gson and leaves all three maps empty, without
            // rewriting the file.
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
            // Entries put in before the failure stay in the maps, but nothing will be written
            // back.
            readFailed = true;
            MinecraftDementia.LOGGER.error(
                    "Could not read {}; using default player assignments without overwriting the file",
                    path,
                    exception);
        }
    }

    public static synchronized boolean contains(UUID playerUuid, boolean everyoneAffectedByDefault) {
        ensureLoaded();
        return containsInternal(playerUuid, everyoneAffectedByDefault);
    }

    public static synchronized void registerDefault(UUID playerUuid, String playerName) {
        ensureLoaded();
        // A first sighting has no previous name, so it always saves; an unchanged name writes
        // nothing.
        String previous = KNOWN_PLAYERS.put(playerUuid, playerName);
        if (!playerName.equals(previous)) {
            // A rename is copied into the assigned and excluded maps only where the player already
            // has an entry, keeping names in all three maps the same.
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
     * Clears any exclusion and records an explicit assignment, returning true only when the player
     * was not affected before. With the default on and no entries, it returns false yet still
     * stores the assignment, so the player stays affected if the default is later turned off.
     */
    public static synchronized boolean add(UUID playerUuid, String playerName, boolean everyoneAffectedByDefault) {
        ensureLoaded();
        boolean wasEnabled = containsInternal(playerUuid, everyoneAffectedByDefault);
        KNOWN_PLAYERS.put(playerUuid, playerName);
        boolean wasExcluded = EXCLUDED_PLAYERS.remove(playerUuid) != null;
        String previous = ASSIGNED_PLAYERS.put(playerUuid, playerName);
        if (wasExcluded || previous == null || !previous.equals(playerName)) {
            save();
        }
        return !wasEnabled;
    }

    /**
     * Excludes the player even when the default is off and returns whether they had been affected.
     * It saves when an assignment was dropped or the exclusion entry is new or renamed.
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
     * Lists affected players' names sorted by String natural order (case-sensitive). For example,
     * with assigned {A}, known {A, B}, excluded {B} and the default on, the result is just A's
     * name. The returned list cannot be modified.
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

    private static boolean containsInternal(UUID playerUuid, boolean everyoneAffectedByDefault) {
        // Exclusion wins over both an explicit assignment and the default flag.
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
     * A key that is not a valid UUID is logged and skipped, and the rest of the file still loads.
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
     * UUID keys are written as their string form, the same form loadEntry parses back.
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
     * Field names are the JSON keys; load still null-checks each map, since a file may hold null
     * for a key.
     */
    private static final class AssignmentData {
        private Map<String, String> players = new LinkedHashMap<>();
        private Map<String, String> assignedPlayers = new LinkedHashMap<>();
        private Map<String, String> excludedPlayers = new LinkedHashMap<>();
    }
}
