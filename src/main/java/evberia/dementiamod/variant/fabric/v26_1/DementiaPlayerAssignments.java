/*
 * Tracks which players the mod affects, using three shared UUID-to-name maps: every player seen,
 * players explicitly added and players explicitly removed. An exclusion beats an assignment, and
 * an assignment beats the everyone-by-default flag that callers pass in. Public methods are
 * synchronized and load the JSON file lazily on first use. Changes are stored by rewriting the
 * whole file, except after a failed read.
 */
package evberia.dementiamod.variant.fabric.v26_1;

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
	 * Set before reading, so a failed or partial load is not retried by later calls.
	 */
	private static boolean loaded;
	/**
	 * While true, changes still apply in memory but are not written to disk until load succeeds
	 * again.
	 */
	private static boolean readFailed;

	private DementiaPlayerAssignments() {
	}

	public static synchronized void load() {
		Path path = MinecraftDementia.configDirectory().resolve(FILE_NAME);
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
			readFailed = true;
			MinecraftDementia.LOGGER.error("Could not read {}; using default player assignments without overwriting the file", path, exception);
		}
	}

	public static synchronized boolean contains(UUID playerUuid, boolean everyoneAffectedByDefault) {
		ensureLoaded();
		return containsInternal(playerUuid, everyoneAffectedByDefault);
	}

	/**
	 * Records the latest name for a UUID and copies a changed name into whichever of the other
	 * maps holds that player. A first registration counts as a change, because the previous name
	 * is null, so it triggers a save. Assignment and exclusion themselves are not altered.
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
	 * Clears any exclusion and assigns the player, returning true only if the player was not
	 * affected before. With everyone affected by default and no exclusion, the result is false,
	 * yet the assignment is still recorded.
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
	 * Drops any assignment and excludes the player, returning whether the player was affected
	 * before. With the default flag off and an unknown player, it saves the new exclusion and
	 * returns false.
	 */
	public static synchronized boolean remove(UUID playerUuid, String playerName, boolean everyoneAffectedByDefault) {
		ensureLoaded();
		boolean wasEnabled = containsInternal(playerUuid, everyoneAffectedByDefault);
		KNOWN_PLAYERS.put(playerUuid, playerName);
		String previousAssignment = ASSIGNED_PLAYERS.remove(playerUuid);
		String previousName = EXCLUDED_PLAYERS.put(playerUuid, playerName);
		// Nothing changed only when there was no assignment and the same exclusion already
		// existed.
		if (previousAssignment == null && playerName.equals(previousName)) {
			return false;
		}
		save();
		return wasEnabled;
	}

	/**
	 * Builds the affected set keyed by UUID, adds every known player when the default flag is on,
	 * then removes exclusions, so two UUIDs sharing a name both appear. Names sort in natural
	 * string order, uppercase before lowercase, and the returned list cannot be modified.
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

	private static void ensureLoaded() {
		if (!loaded) {
			load();
		}
	}

	/**
	 * A key that is not a valid UUID is skipped with a warning, and the other entries still load.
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

	private static final class AssignmentData {
		private Map<String, String> players = new LinkedHashMap<>();
		private Map<String, String> assignedPlayers = new LinkedHashMap<>();
		private Map<String, String> excludedPlayers = new LinkedHashMap<>();
	}
}
