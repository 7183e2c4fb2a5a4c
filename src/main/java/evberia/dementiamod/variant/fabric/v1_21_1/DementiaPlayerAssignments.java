/*
 * Tracks which players the mod affects, keyed by UUID with each player's last known name, and
 * stores this in one JSON file with three sections. KNOWN_PLAYERS records players that are seen,
 * ASSIGNED_PLAYERS those enabled on purpose and EXCLUDED_PLAYERS those disabled on purpose.
 * Exclusion wins over assignment, and assignment wins over the caller's everyone-by-default flag.
 * All state is static, every public method is synchronized and loads lazily on first use, and each
 * change to stored data rewrites the whole file. Writes stop after a failed read, so an unreadable
 * file survives.
 */
package evberia.dementiamod.variant.fabric.v1_21_1;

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
     * Insertion order is kept so the saved file lists entries in a stable order across rewrites.
     * The values are display names.
     */
    private static final Map<UUID, String> KNOWN_PLAYERS = new LinkedHashMap<>();
    private static final Map<UUID, String> ASSIGNED_PLAYERS = new LinkedHashMap<>();
    private static final Map<UUID, String> EXCLUDED_PLAYERS = new LinkedHashMap<>();
    /**
     * load sets this before it reads, so ensureLoaded never triggers a second load, even after a
     * failure.
     */
    private static boolean loaded;
    /**
     * True when the last load threw. While it is set, save() does nothing.
     */
    private static boolean readFailed;

    private DementiaPlayerAssignments() {
    }

    public static synchronized void load() {
        Path path = MinecraftDementia.configDirectory().resolve(FILE_NAME);
        // Clearing first lets load be called again to reload from disk, which drops any unsaved
        // in-memory state.
        KNOWN_PLAYERS.clear();
        ASSIGNED_PLAYERS.clear();
        EXCLUDED_PLAYERS.clear();
        loaded = true;
        readFailed = false;
        // A missing file is created at once with empty sections.
        if (!Files.exists(path)) {
            save(path);
            return;
        }
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            AssignmentData data = GSON.fromJson(reader, AssignmentData.class);
            // An empty file leaves all maps empty with readFailed false, so the next change writes
            // a fresh file.
            if (data == null) {
                return;
            }
            // Missing sections keep the empty maps from AssignmentData, but a section written as
            // null in the JSON arrives as null, hence these checks.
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
        } catch (IOException | RuntimeException e) {
            // Entries read before the failure stay in the maps, and nothing is written until a
            // later load succeeds.
            readFailed = true;
            MinecraftDementia.LOGGER.error("Could not read {}; using default player assignments without overwriting the file", path, e);
        }
    }

    public static synchronized boolean contains(UUID playerUuid, boolean everyoneAffectedByDefault) {
        ensureLoaded();
        return containsInternal(playerUuid, everyoneAffectedByDefault);
    }

    /**
     * Records the player's current name without changing whether they are affected. A rename also
     * updates the name in any assigned or excluded entry. The file is saved only for a new player,
     * since previousName is null and equals fails, or for a changed name.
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
     * Returns true only when the player was not affected before the call. For example, with
     * everyoneAffectedByDefault true and no exclusion, wasEnabled is true, so this returns false
     * even though an assignment is stored. It saves when an exclusion was lifted, the assignment
     * is new, or the name changed.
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
     * When the player was already excluded under the same name and had no assignment, nothing
     * changed, so it returns false without saving. Otherwise it saves and returns whether the
     * player was affected before the call.
     */
    public static synchronized boolean remove(UUID playerUuid, String playerName, boolean everyoneAffectedByDefault) {
        ensureLoaded();
        boolean wasEnabled = containsInternal(playerUuid, everyoneAffectedByDefault);
        KNOWN_PLAYERS.put(playerUuid, playerName);
        String previousAssignment = ASSIGNED_PLAYERS.remove(playerUuid);
        String previousName = EXCLUDED_PLAYERS.put(playerUuid, playerName);
        if (previousAssignment == null && playerName.equals(previousName)) {
            return false;
        }
        save();
        return wasEnabled;
    }

    /**
     * Starts from the assigned players, adds every known player when the default is on, then drops
     * the excluded ones. For a UUID in both maps, putAll keeps the known name. Names are sorted
     * naturally, two UUIDs with the same name both appear, and the returned list cannot be
     * modified.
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
     * Order of checks: exclusion first, then an explicit assignment, then the default flag.
     */
    private static boolean containsInternal(UUID playerUuid, boolean everyoneAffectedByDefault) {
        if (EXCLUDED_PLAYERS.containsKey(playerUuid)) {
            return false;
        }
        return ASSIGNED_PLAYERS.containsKey(playerUuid) || everyoneAffectedByDefault;
    }

    /**
     * Only called from synchronized methods. load is synchronized on the same class lock, which is
     * reentrant, so the nested call does not block.
     */
    private static void ensureLoaded() {
        if (!loaded) {
            load();
        }
    }

    /**
     * An entry whose key is not a valid UUID is skipped with a warning and disappears from the
     * file at the next save.
     */
    private static void loadEntry(Path path, Map<UUID, String> destination, Map.Entry<String, String> entry) {
        try {
            destination.put(UUID.fromString(entry.getKey()), entry.getValue());
        } catch (IllegalArgumentException e) {
            MinecraftDementia.LOGGER.warn("Ignoring invalid player UUID in {}", path, e);
        }
    }

    private static void save() {
        if (readFailed) {
            return;
        }
        save(MinecraftDementia.configDirectory().resolve(FILE_NAME));
    }

    /**
     * Rebuilds string-keyed maps from the UUID maps so the JSON keys are UUID strings in the same
     * form that load parses.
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
        } catch (IOException e) {
            MinecraftDementia.LOGGER.error("Could not write {}", path, e);
        }
    }

    private static final class AssignmentData {
        private Map<String, String> players = new LinkedHashMap<>();
        private Map<String, String> assignedPlayers = new LinkedHashMap<>();
        private Map<String, String> excludedPlayers = new LinkedHashMap<>();
    }
}
