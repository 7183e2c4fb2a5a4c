/*
 * Keeps a static record, shared by all callers, of which players the effects apply to, in three
 * UUID-to-name maps: every player seen, those explicitly added and those explicitly removed. A
 * removed player is never affected; anyone else is affected if added or if the caller's
 * everyone-by-default flag is set. Public methods are synchronized on the class, load lazily on
 * first use and rewrite the whole JSON file after a change, except after a failed read.
 */
package evberia.dementiamod.variant.fabric.v26_1_2;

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
     * Set at the start of load, before any file access, so ensureLoaded cannot re-enter load even
     * when reading fails.
     */
    private static boolean loaded;
    /**
     * While true, save writes nothing, so the unreadable file survives; each load resets it first.
     */
    private static boolean readFailed;

    private DementiaPlayerAssignments() {
    }

    public static synchronized void load() {
        Path path = MinecraftDementia.configDirectory().resolve(FILE_NAME);
        // The maps are cleared first, so a reload replaces the in-memory state rather than merging
        // into it.
        KNOWN_PLAYERS.clear();
        ASSIGNED_PLAYERS.clear();
        EXCLUDED_PLAYERS.clear();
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
                // An empty file parses to null; the maps stay empty and the next change overwrites
                // the file.
                return;
            }

            if (data.players != null) {
                for (Map.Entry<String, String> entry : data.players.entrySet()) {
                    // Entries are checked one by one, so a bad UUID key drops only that entry.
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
            // Nothing is written until a later load reads the file.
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

        String previousName = KNOWN_PLAYERS.put(playerUuid, playerName);
        // previousName is null for a new player, so first sightings are also saved; the name is
        // refreshed in whichever of the other two maps already holds the player.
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
        // Captured before anything changes, so the result reports whether this call actually made
        // the player affected.
        boolean wasEnabled = containsInternal(playerUuid, everyoneAffectedByDefault);
        KNOWN_PLAYERS.put(playerUuid, playerName);
        boolean wasExcluded = EXCLUDED_PLAYERS.remove(playerUuid) != null;

        // The player is assigned even when the default already affects them, so they stay affected
        // if the default is later turned off; with the default on and no exclusion, add records
        // the assignment but returns false.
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
        // Nothing changed if the player was not assigned and was already excluded under the same
        // name, so no write happens.
        if (previousAssignment == null && playerName.equals(previousName)) {
            return false;
        }

        save();
        // The exclusion is stored even if the player was not affected: with the default off the
        // call returns false, yet the player stays excluded if the default is later turned on.
        return wasEnabled;
    }

    public static synchronized List<String> names(boolean everyoneAffectedByDefault) {
        ensureLoaded();

        Map<UUID, String> affectedPlayers = new LinkedHashMap<>(ASSIGNED_PLAYERS);
        if (everyoneAffectedByDefault) {
            // With the default on, every known player joins; for a UUID in both maps, putAll keeps
            // the known name.
            affectedPlayers.putAll(KNOWN_PLAYERS);
        }
        affectedPlayers.keySet().removeAll(EXCLUDED_PLAYERS.keySet());

        List<String> names = new ArrayList<>(affectedPlayers.values());
        // Natural String order is case-sensitive, so uppercase names sort before lowercase ones;
        // the returned list is unmodifiable.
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

    private static void save(Path path) {
        AssignmentData data = new AssignmentData();
        for (Map.Entry<UUID, String> entry : KNOWN_PLAYERS.entrySet()) {
            // UUIDs are turned into string keys because AssignmentData holds them that way in the
            // JSON.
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
        /**
         * Initialized so that a new instance serializes as three empty objects; a file can still
         * set them to null, which load checks for.
         */
        private Map<String, String> players = new LinkedHashMap<>();
        private Map<String, String> assignedPlayers = new LinkedHashMap<>();
        private Map<String, String> excludedPlayers = new LinkedHashMap<>();
    }
}
