/*
 * Tracks which players are affected, persisted as three UUID-keyed name maps in
 * minecraftdementia-players.json: every player seen, players explicitly added and players
 * explicitly removed. A player counts as affected unless excluded, and then if explicitly assigned
 * or if everyone is affected by default, a flag each caller passes in. Every public method is
 * synchronized on the class and loads the file on first use. Changes that alter stored entries
 * rewrite the whole file, except after a failed read, when writing is suppressed.
 */
package evberia.dementiamod.variant.fabric.v1_21_7;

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
     * Insertion-ordered so the file lists players in the order they were first recorded.
     */
    private static final Map<UUID, String> KNOWN_PLAYERS = new LinkedHashMap<>();
    private static final Map<UUID, String> ASSIGNED_PLAYERS = new LinkedHashMap<>();
    private static final Map<UUID, String> EXCLUDED_PLAYERS = new LinkedHashMap<>();
    /**
     * Set at the start of load, so an empty or unreadable file is not re-read on every call
     * through ensureLoaded.
     */
    private static boolean loaded;
    /**
     * Set when the file exists but could not be read, so it is not overwritten.
     */
    private static boolean readFailed;

    private DementiaPlayerAssignments() {
    }

    public static synchronized void load() {
        Path path = MinecraftDementia.configDirectory().resolve(FILE_NAME);
        // Clearing first lets load be called again to replace the in-memory state with the file's
        // contents.
        KNOWN_PLAYERS.clear();
        ASSIGNED_PLAYERS.clear();
        EXCLUDED_PLAYERS.clear();
        loaded = true;
        readFailed = false;

        // A missing file is created at once with three empty maps.
        if (!Files.exists(path)) {
            save(path);
            return;
        }

        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            AssignmentData data = GSON.fromJson(reader, AssignmentData.class);
            // An empty file parses to null and leaves all three maps empty without rewriting the
            // file.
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
            // Entries read before the failure stay in the maps; the flag then blocks every save
            // until a later load succeeds.
            readFailed = true;
            MinecraftDementia.LOGGER.error(
                    "Could not read {}; using default player assignments without overwriting the file",
                    path, exception);
        }
    }

    public static synchronized boolean contains(UUID playerUuid, boolean everyoneAffectedByDefault) {
        ensureLoaded();
        return containsInternal(playerUuid, everyoneAffectedByDefault);
    }

    public static synchronized void registerDefault(UUID playerUuid, String playerName) {
        ensureLoaded();
        String previousName = KNOWN_PLAYERS.put(playerUuid, playerName);
        // A first sighting (previous name null) or a new name both count as changes, and the name
        // is also updated in whichever explicit list holds the player before saving.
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
        boolean wasEnabled = containsInternal(playerUuid, everyoneAffectedByDefault);
        KNOWN_PLAYERS.put(playerUuid, playerName);
        boolean wasExcluded = EXCLUDED_PLAYERS.remove(playerUuid) != null;
        String previousName = ASSIGNED_PLAYERS.put(playerUuid, playerName);
        // Saves when the player leaves the exclusion list, is newly assigned, or is assigned under
        // a different name than before.
        if (wasExcluded || previousName == null || !previousName.equals(playerName)) {
            save();
        }
        // True only if the player was not affected before; with everyone affected by default and
        // no exclusion, adding returns false.
        return !wasEnabled;
    }

    public static synchronized boolean remove(UUID playerUuid, String playerName,
            boolean everyoneAffectedByDefault) {
        ensureLoaded();
        boolean wasEnabled = containsInternal(playerUuid, everyoneAffectedByDefault);
        KNOWN_PLAYERS.put(playerUuid, playerName);
        String previousAssignment = ASSIGNED_PLAYERS.remove(playerUuid);
        String previousName = EXCLUDED_PLAYERS.put(playerUuid, playerName);
        // Saves when an assignment was dropped or the exclusion entry is new or renamed; a repeat
        // removal under the same name writes nothing.
        if (previousAssignment != null || !playerName.equals(previousName)) {
            save();
        }
        // True only if the player was affected before this call.
        return wasEnabled;
    }

    public static synchronized List<String> names(boolean everyoneAffectedByDefault) {
        ensureLoaded();
        Map<UUID, String> affectedPlayers = new LinkedHashMap<>(ASSIGNED_PLAYERS);
        if (everyoneAffectedByDefault) {
            // Known names overwrite assigned names for the same UUID, so the list uses the most
            // recently registered name.
            affectedPlayers.putAll(KNOWN_PLAYERS);
        }
        // Exclusion is applied last so it overrides both explicit assignment and the default.
        affectedPlayers.keySet().removeAll(EXCLUDED_PLAYERS.keySet());
        List<String> names = new ArrayList<>(affectedPlayers.values());
        // Sorted by String natural order, which is case-sensitive, and returned as an unmodifiable
        // copy.
        names.sort(Comparator.naturalOrder());
        return List.copyOf(names);
    }

    private static boolean containsInternal(UUID playerUuid, boolean everyoneAffectedByDefault) {
        // Exclusion wins over both an explicit assignment and the everyone-by-default flag.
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
            // A malformed UUID key is skipped with a warning while the remaining entries still
            // load.
            destination.put(UUID.fromString(entry.getKey()), entry.getValue());
        } catch (IllegalArgumentException exception) {
            MinecraftDementia.LOGGER.warn("Ignoring invalid player UUID in {}",
                    path, exception);
        }
    }

    private static void save() {
        save(MinecraftDementia.configDirectory().resolve(FILE_NAME));
    }

    private static void save(Path path) {
        // Keeps an unreadable file from being replaced by the partial in-memory state.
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
     * Gson's JSON shape for the file: field names become the keys players, assignedPlayers and
     * excludedPlayers. The initialized maps let save fill them directly, while load checks for
     * null in case the file holds explicit nulls.
     */
    private static final class AssignmentData {
        private Map<String, String> players = new LinkedHashMap<>();
        private Map<String, String> assignedPlayers = new LinkedHashMap<>();
        private Map<String, String> excludedPlayers = new LinkedHashMap<>();
    }
}
