/*
 * Tracks which players are affected, persisted as JSON of three UUID-to-name maps: every seen
 * player, players explicitly added, and players explicitly removed. A player is affected unless
 * excluded, and then only if assigned or the default flag is set. All public methods are
 * synchronized and load the file lazily on first use. Each change saves the file unless the last
 * load failed, so a file that could not be read is never replaced.
 */
package evberia.dementiamod.variant.neoforge.v26_2;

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
	 * LinkedHashMaps keep insertion order, so the saved file lists entries in the order they were
	 * recorded.
	 */
	private static final Map<UUID, String> KNOWN_PLAYERS = new LinkedHashMap<>();
	private static final Map<UUID, String> ASSIGNED_PLAYERS = new LinkedHashMap<>();
	private static final Map<UUID, String> EXCLUDED_PLAYERS = new LinkedHashMap<>();
	private static boolean loaded;
	/**
	 * Set only by a failed read and cleared on the next load, it blocks every save until then.
	 */
	private static boolean readFailed;

	private DementiaPlayerAssignments() {
	}

	public static synchronized void load() {
		Path path = MinecraftDementia.configDirectory().resolve(FILE_NAME);
		KNOWN_PLAYERS.clear();
		ASSIGNED_PLAYERS.clear();
		EXCLUDED_PLAYERS.clear();
		// Marked loaded before reading, so a failed read is not retried on every call.
		loaded = true;
		readFailed = false;

		if (!Files.exists(path)) {
			// A missing file is created at once, holding empty maps.
			save(path);
			return;
		}

		try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			AssignmentData data = GSON.fromJson(reader, AssignmentData.class);
			// An empty file leaves all three maps empty and nothing is saved.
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
		// A previous name of null also differs, so a first-time player is recorded and saved. A
		// rename is copied into the assigned and excluded maps so every map shows the current
		// name.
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
	 * Assigns the player and lifts any exclusion. It returns true only when the player goes from
	 * unaffected to affected. Example: with the default on and no exclusion, the player is still
	 * assigned but the result is false. The file is saved only if the maps changed.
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
	 * Excludes the player and drops any assignment, returning whether they were affected before.
	 */
	public static synchronized boolean remove(UUID playerUuid, String playerName, boolean everyoneAffectedByDefault) {
		ensureLoaded();
		boolean wasEnabled = containsInternal(playerUuid, everyoneAffectedByDefault);
		KNOWN_PLAYERS.put(playerUuid, playerName);
		String previousAssignment = ASSIGNED_PLAYERS.remove(playerUuid);
		String previousName = EXCLUDED_PLAYERS.put(playerUuid, playerName);

		// Nothing changed: the player had no assignment and was already excluded under this name,
		// so there is no save and the result is false.
		if (previousAssignment == null && playerName.equals(previousName)) {
			return false;
		}

		save();
		return wasEnabled;
	}

	/**
	 * Builds the affected set as assigned players, plus all known players when the default is on,
	 * minus excluded ones. It returns the names sorted in natural string order as an unmodifiable
	 * list.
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
		// Exclusion is checked first, so it wins over both assignment and the default flag.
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
	 * An entry whose key is not a valid UUID is logged and skipped, and the rest of the file still
	 * loads.
	 */
	private static void loadEntry(Path path, Map<UUID, String> destination, Map.Entry<String, String> entry) {
		try {
			destination.put(UUID.fromString(entry.getKey()), entry.getValue());
		} catch (IllegalArgumentException exception) {
			MinecraftDementia.LOGGER.warn("Ignoring invalid player UUID in {}", path, exception);
		}
	}

	/**
	 * Skips writing after a failed read, so in-memory changes stay unsaved rather than replacing
	 * the file.
	 */
	private static void save() {
		if (readFailed) {
			return;
		}
		save(MinecraftDementia.configDirectory().resolve(FILE_NAME));
	}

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
	 * Gson's view of the file: UUIDs are stored as strings, since JSON object keys are strings.
	 */
	private static final class AssignmentData {
		private Map<String, String> players = new LinkedHashMap<>();
		private Map<String, String> assignedPlayers = new LinkedHashMap<>();
		private Map<String, String> excludedPlayers = new LinkedHashMap<>();
	}
}
