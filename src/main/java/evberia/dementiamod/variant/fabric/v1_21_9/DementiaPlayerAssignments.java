/*
 * Keeps three UUID-to-name maps: every player seen, players explicitly assigned, and players
 * explicitly excluded, stored together in minecraftdementia-players.json. A player counts as
 * affected unless excluded, and then only if assigned or the caller's everyoneAffectedByDefault is
 * true. All public methods are static and synchronized over the shared maps, and each loads the
 * file on first use. After a failed read, every later change stays in memory only until a later
 * load succeeds.
 */
package evberia.dementiamod.variant.fabric.v1_21_9;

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
 * Stores known players and the explicit affected-player overrides in their own file.
 */
public final class DementiaPlayerAssignments {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String FILE_NAME = "minecraftdementia-players.json";
	/**
	 * Insertion-ordered maps, so the file lists players in the order they were first recorded.
	 */
	private static final Map<UUID, String> KNOWN_PLAYERS = new LinkedHashMap<>();
	private static final Map<UUID, String> ASSIGNED_PLAYERS = new LinkedHashMap<>();
	private static final Map<UUID, String> EXCLUDED_PLAYERS = new LinkedHashMap<>();
	/**
	 * Set before reading so that ensureLoaded does not reload, even after a failed read.
	 */
	private static boolean loaded;
	/**
	 * Blocks writes so a file that could not be parsed is not replaced by partial data.
	 */
	private static boolean readFailed;

	private DementiaPlayerAssignments() {
	}

	/**
	 * Clears all three maps first, so a reload never mixes old entries with the file's contents.
	 */
	public static synchronized void load() {
		Path path = MinecraftDementia.configDirectory().resolve(FILE_NAME);
		KNOWN_PLAYERS.clear();
		ASSIGNED_PLAYERS.clear();
		EXCLUDED_PLAYERS.clear();
		loaded = true;
		readFailed = false;
		if (!Files.exists(path)) {
			// A missing file is created right away, with three empty maps.
			save(path);
			return;
		}

		try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			AssignmentData data = GSON.fromJson(reader, AssignmentData.class);
			// An empty file parses to null and leaves all three maps empty.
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
		} catch (IOException | RuntimeException e) {
			// The file is not rewritten until a later load reads it.
			readFailed = true;
			MinecraftDementia.LOGGER.error("Could not read {}; using default player assignments without overwriting the file", path, e);
		}
	}

	public static synchronized boolean contains(UUID playerUuid, boolean everyoneAffectedByDefault) {
		ensureLoaded();
		return containsInternal(playerUuid, everyoneAffectedByDefault);
	}

	/**
	 * Saves only when the name is new or changed; put returns null for a first-time player, and
	 * "Alex".equals(null) is false, so that case saves too.
	 */
	public static synchronized void registerDefault(UUID playerUuid, String playerName) {
		ensureLoaded();
		String previousName = KNOWN_PLAYERS.put(playerUuid, playerName);
		if (!playerName.equals(previousName)) {
			// Keeps the names in the override maps in step with the latest known name.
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
	 * Moves the player from excluded to assigned. Returns true only if the player was not affected
	 * before, so with the default flag on and no exclusion it returns false even though the
	 * assignment is still stored.
	 */
	public static synchronized boolean add(UUID playerUuid, String playerName, boolean everyoneAffectedByDefault) {
		ensureLoaded();
		boolean wasEnabled = containsInternal(playerUuid, everyoneAffectedByDefault);
		KNOWN_PLAYERS.put(playerUuid, playerName);
		boolean wasExcluded = EXCLUDED_PLAYERS.remove(playerUuid) != null;
		String previousName = ASSIGNED_PLAYERS.put(playerUuid, playerName);
		// Skips the write when the player was already assigned under the same name and not
		// excluded.
		if (wasExcluded || previousName == null || !previousName.equals(playerName)) {
			save();
		}
		return !wasEnabled;
	}

	/**
	 * Moves the player from assigned to excluded and returns whether they were affected before.
	 * The early return covers a player already excluded under the same name and not assigned,
	 * where nothing changed.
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
	 * Starts from assigned players, adds every known player when the default flag is on, then
	 * removes exclusions. Names are sorted in natural String order, where uppercase letters come
	 * before lowercase. The returned list is unmodifiable, and two UUIDs with the same name both
	 * appear.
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
	 * Exclusion wins over both an assignment and the default flag.
	 */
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
			// UUID.fromString throws IllegalArgumentException for a malformed key; that entry is
			// skipped and the rest still load.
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
	 * Writes the in-memory maps with UUID keys turned back into strings.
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

	/**
	 * Field names become the JSON keys. The maps start empty so save can fill them, but a JSON
	 * file may set them to null, hence the null checks in load.
	 */
	private static final class AssignmentData {
		private Map<String, String> players = new LinkedHashMap<>();
		private Map<String, String> assignedPlayers = new LinkedHashMap<>();
		private Map<String, String> excludedPlayers = new LinkedHashMap<>();
	}
}
