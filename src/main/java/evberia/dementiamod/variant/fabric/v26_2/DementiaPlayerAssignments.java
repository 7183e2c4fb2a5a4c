/*
 * Tracks which players the mod affects, using three UUID-to-last-known-name maps: every player
 * seen, players explicitly added, and players explicitly removed. An exclusion always wins, then
 * an explicit assignment, and otherwise the caller's default flag decides. The maps are loaded
 * lazily from a JSON file on first use, and each change rewrites the whole file. All public
 * methods are synchronized on the class, so the shared static maps and flags are only touched
 * under that lock. After a failed read, saving is disabled until a later load succeeds.
 */
package evberia.dementiamod.variant.fabric.v26_2;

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
	 * Set at the start of load, so a failed or empty read still counts as loaded and is not
	 * retried on every call.
	 */
	private static boolean loaded;
	/**
	 * While true, save does nothing, which keeps an unreadable file from being replaced by the
	 * defaults.
	 */
	private static boolean readFailed;

	private DementiaPlayerAssignments() {
	}

	public static synchronized void load() {
		Path path = MinecraftDementia.configDirectory().resolve(FILE_NAME);
		// The maps are cleared before reading, so calling load again discards any unsaved
		// in-memory state and resets readFailed.
		KNOWN_PLAYERS.clear();
		ASSIGNED_PLAYERS.clear();
		EXCLUDED_PLAYERS.clear();
		loaded = true;
		readFailed = false;

		if (!Files.exists(path)) {
			save(path);
			return;
		}

		try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			AssignmentData data = GSON.fromJson(reader, AssignmentData.class);
			// An empty file parses to null and leaves all three maps empty.
			if (data == null) {
				return;
			}
			// The null checks cover sections written explicitly as null in the JSON. Missing
			// sections already start as empty maps from the AssignmentData initializers.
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
			readFailed = true;
			MinecraftDementia.LOGGER.error(
					"Could not read {}; using default player assignments without overwriting the file",
					path,
					exception
			);
		}
	}

	/**
	 * Runs ensureLoaded, which may read the file, and so it holds the class lock.
	 */
	public static synchronized boolean contains(UUID playerUuid, boolean everyoneAffectedByDefault) {
		ensureLoaded();
		return containsInternal(playerUuid, everyoneAffectedByDefault);
	}

	/**
	 * Records the player's current name. If that name is new or changed, it also updates the name
	 * in whichever lists already hold the player and saves. Membership is never changed here.
	 * playerName must be non-null because equals is called on it.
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
	 * Returns true only when the player was not affected before, so a player already covered by
	 * the default flag returns false even though an explicit assignment is still recorded. Lifting
	 * an exclusion or a new or changed name triggers a save.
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
	 * Returns whether the player was affected before the call. It saves when an assignment was
	 * dropped, or when the excluded name is new or differs from the stored one.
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
	 * Builds the affected set from assigned players, adds all known players when the default flag
	 * is on, then drops every excluded UUID. The names are sorted in case-sensitive natural String
	 * order and returned as an unmodifiable list. Two UUIDs sharing a name give that name twice.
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
		if (EXCLUDED_PLAYERS.containsKey(playerUuid)) {
			return false;
		}
		return ASSIGNED_PLAYERS.containsKey(playerUuid) || everyoneAffectedByDefault;
	}

	/**
	 * Only called from synchronized methods, so the lazy load also runs under the class lock.
	 */
	private static void ensureLoaded() {
		if (!loaded) {
			load();
		}
	}

	/**
	 * A key that is not a valid UUID is skipped with a warning, so one bad entry does not stop the
	 * remaining entries from loading.
	 */
	private static void loadEntry(Path path, Map<UUID, String> destination, Map.Entry<String, String> entry) {
		try {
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
		// The UUID keys are turned back into strings in map insertion order, so the file keeps the
		// order in which players were first recorded.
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
	 * Mirrors the JSON layout, with the UUID strings as keys and player names as values.
	 */
	private static final class AssignmentData {
		private Map<String, String> players = new LinkedHashMap<>();
		private Map<String, String> assignedPlayers = new LinkedHashMap<>();
		private Map<String, String> excludedPlayers = new LinkedHashMap<>();
	}
}
