package evberia.dementiamod.variant.fabric.v1_21_4;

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

/**
 * Stores the global per-player Dementia assignment state for Fabric servers.
 *
 * <p>The file contains every known player so that operators can inspect and
 * hand-edit the complete list. Unset players follow
 * {@code everyoneAffectedByDefault}; explicit exclusions always win, and
 * explicit assignments enable players regardless of the default.</p>
 */
public final class DementiaPlayerAssignments {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "minecraftdementia-players.json";
    /**
     * All three maps are guarded by the class monitor, and every public entry point is
     * synchronized. Insertion order keeps the saved file order stable.
     */
    private static final Map<UUID, String> KNOWN_PLAYERS = new LinkedHashMap<>();
    private static final Map<UUID, String> ASSIGNED_PLAYERS = new LinkedHashMap<>();
    private static final Map<UUID, String> EXCLUDED_PLAYERS = new LinkedHashMap<>();
    /**
     * Set before reading, so ensureLoaded never recurses and a failed read is not retried on every
     * access.
     */
    private static boolean loaded;
    /** Set when the last load could not read the file, so the file is left untouched. */
    private static boolean readFailed;

    private DementiaPlayerAssignments() {
    }

    /** Loads the persisted lists, creating the file when it is missing. */
    public static synchronized void load() {
        final Path file = MinecraftDementia.configDirectory().resolve(FILE_NAME);
        // Clearing first makes a reload replace the lists rather than merge into them. A read
        // failure therefore leaves all three lists empty.
        KNOWN_PLAYERS.clear();
        ASSIGNED_PLAYERS.clear();
        EXCLUDED_PLAYERS.clear();
        loaded = true;
        readFailed = false;
        if (!Files.exists(file)) {
            // A missing file is created holding three empty lists.
            save(file);
            return;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            AssignmentData data = GSON.fromJson(reader, AssignmentData.class);
            if (data == null) {
                // An empty file leaves every list empty and is not rewritten.
                return;
            }
            if (data.players != null) {
                for (Map.Entry<String, String> entry : data.players.entrySet()) {
                    loadEntry(file, KNOWN_PLAYERS, entry);
                }
            }
            if (data.assignedPlayers != null) {
                for (Map.Entry<String, String> entry : data.assignedPlayers.entrySet()) {
                    loadEntry(file, ASSIGNED_PLAYERS, entry);
                }
            }
            if (data.excludedPlayers != null) {
                for (Map.Entry<String, String> entry : data.excludedPlayers.entrySet()) {
                    loadEntry(file, EXCLUDED_PLAYERS, entry);
                }
            }
        } catch (IOException | RuntimeException exception) {
            readFailed = true;
            MinecraftDementia.LOGGER.error(
                "Could not read {}; using default player assignments without overwriting the file", file, exception);
        }
    }

    /** Whether the player currently has Dementia effects enabled. */
    public static synchronized boolean contains(UUID playerUuid, boolean everyoneAffectedByDefault) {
        ensureLoaded();
        return containsInternal(playerUuid, everyoneAffectedByDefault);
    }

    /**
     * Adds a player to the known list and saves only when the stored name
     * changed.
     */
    public static synchronized void registerDefault(UUID playerUuid, String playerName) {
        ensureLoaded();
        final String previous = KNOWN_PLAYERS.put(playerUuid, playerName);
        // previous is null for a player seen for the first time, so the first registration always
        // saves. Renames are mirrored into the other two lists so the file shows current names.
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
     * Assigns Dementia to the player.
     *
     * @return {@code true} when the player was not affected before this call
     */
    public static synchronized boolean add(UUID playerUuid, String playerName, boolean everyoneAffectedByDefault) {
        ensureLoaded();
        // Captured before any change, so the return value reflects the state before this call.
        final boolean wasEnabled = containsInternal(playerUuid, everyoneAffectedByDefault);
        KNOWN_PLAYERS.put(playerUuid, playerName);
        // Exclusions win over assignments, so the exclusion has to go for the assignment to take
        // effect.
        final boolean removedExclusion = EXCLUDED_PLAYERS.remove(playerUuid) != null;
        final String previous = ASSIGNED_PLAYERS.put(playerUuid, playerName);
        if (removedExclusion || previous == null || !previous.equals(playerName)) {
            save();
        }
        // With the default on and no exclusion, this returns false because the player was already
        // affected.
        return !wasEnabled;
    }

    /**
     * Excludes the player from Dementia.
     *
     * @return {@code true} when the player was affected before this call
     */
    public static synchronized boolean remove(UUID playerUuid, String playerName, boolean everyoneAffectedByDefault) {
        ensureLoaded();
        final boolean wasEnabled = containsInternal(playerUuid, everyoneAffectedByDefault);
        KNOWN_PLAYERS.put(playerUuid, playerName);
        final String previousAssignment = ASSIGNED_PLAYERS.remove(playerUuid);
        // The exclusion is stored even when the default is off, so turning the default on later
        // still leaves this player out.
        final String previousExclusion = EXCLUDED_PLAYERS.put(playerUuid, playerName);
        // Saves when an assignment was dropped or the exclusion is new or carries a new name.
        if (previousAssignment != null || !playerName.equals(previousExclusion)) {
            save();
        }
        return wasEnabled;
    }

    /** Returns the effective affected-player names in sorted order. */
    public static synchronized List<String> names(boolean everyoneAffectedByDefault) {
        ensureLoaded();
        // Starts from the assigned players, adds the known ones when the default is on, then drops
        // exclusions. For example, known {A, B}, none assigned, excluded {B}, default on gives
        // [A].
        final Map<UUID, String> affectedPlayers = new LinkedHashMap<>(ASSIGNED_PLAYERS);
        if (everyoneAffectedByDefault) {
            affectedPlayers.putAll(KNOWN_PLAYERS);
        }
        affectedPlayers.keySet().removeAll(EXCLUDED_PLAYERS.keySet());
        final List<String> names = new ArrayList<>(affectedPlayers.values());
        // Natural string order is case-sensitive, so uppercase names sort before lowercase ones.
        names.sort(Comparator.naturalOrder());
        // The returned list is unmodifiable.
        return List.copyOf(names);
    }

    private static boolean containsInternal(UUID playerUuid, boolean everyoneAffectedByDefault) {
        // Checked first because an exclusion overrides both an assignment and the default.
        if (EXCLUDED_PLAYERS.containsKey(playerUuid)) {
            return false;
        }
        return ASSIGNED_PLAYERS.containsKey(playerUuid) || everyoneAffectedByDefault;
    }

    /** Loads the global list lazily on first access. */
    private static void ensureLoaded() {
        if (!loaded) {
            load();
        }
    }

    /** Converts one string entry to UUID or logs and ignores that entry. */
    private static void loadEntry(Path file, Map<UUID, String> destination, Map.Entry<String, String> entry) {
        try {
            destination.put(UUID.fromString(entry.getKey()), entry.getValue());
        } catch (IllegalArgumentException exception) {
            MinecraftDementia.LOGGER.warn("Ignoring invalid player UUID in {}", file, exception);
        }
    }

    private static void save() {
        if (readFailed) {
            MinecraftDementia.LOGGER.warn("Not writing {} because it could not be read", FILE_NAME);
            return;
        }
        save(MinecraftDementia.configDirectory().resolve(FILE_NAME));
    }

    /** Serializes known, assigned and excluded players in stable insertion order. */
    private static void save(Path file) {
        // Built solely from the in-memory maps, so entries skipped during load disappear from the
        // file on the next write.
        final AssignmentData data = new AssignmentData();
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
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException exception) {
            MinecraftDementia.LOGGER.error("Could not write {}", file, exception);
        }
    }

    private static final class AssignmentData {
        /** Every known player. */
        private Map<String, String> players = new LinkedHashMap<>();

        /** Explicitly assigned players. */
        private Map<String, String> assignedPlayers = new LinkedHashMap<>();

        /** Explicitly excluded players. */
        private Map<String, String> excludedPlayers = new LinkedHashMap<>();
    }
}
