/*
 * Keeps three persistent UUID-to-name maps in one JSON file in the config directory: every player
 * seen, players explicitly turned on, and players explicitly turned off. Public methods are
 * synchronized on the class and load the file lazily on first use. add, remove and registerDefault
 * write the file back when they detect a changed entry. Whether a player is affected is never
 * stored; it is worked out from the maps and a default flag the caller passes in, with an
 * exclusion always overriding an assignment.
 */
package evberia.dementiamod.variant.fabric.v26_3;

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

public final class DementiaPlayerAssignments
{
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "minecraftdementia-players.json";
    private static final Map<UUID, String> KNOWN_PLAYERS = new LinkedHashMap<>();
    private static final Map<UUID, String> ASSIGNED_PLAYERS = new LinkedHashMap<>();
    private static final Map<UUID, String> EXCLUDED_PLAYERS = new LinkedHashMap<>();
    /**
     * Set at the start of load, even if reading then fails, so ensureLoaded does not retry the
     * read on every call.
     */
    private static boolean loaded;
    /**
     * While true, save() skips writing, so a file that could not be parsed is not replaced by the
     * partial in-memory maps.
     */
    private static boolean readFailed;

    private DementiaPlayerAssignments()
    {
    }

    public static synchronized void load()
    {
        Path path = MinecraftDementia.configDirectory().resolve(FILE_NAME);
        // Clearing first makes load a full reload rather than a merge with earlier state.
        KNOWN_PLAYERS.clear();
        ASSIGNED_PLAYERS.clear();
        EXCLUDED_PLAYERS.clear();
        loaded = true;
        readFailed = false;
        if (!Files.exists(path))
        {
            // A missing file is created holding three empty maps.
            save(path);
            return;
        }

        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8))
        {
            AssignmentData data = GSON.fromJson(reader, AssignmentData.class);
            if (data == null)
            {
                // An empty file leaves all maps empty and is not rewritten here.
                return;
            }

            if (data.players != null)
            {
                for (Map.Entry<String, String> entry : data.players.entrySet())
                {
                    loadEntry(path, KNOWN_PLAYERS, entry);
                }
            }

            if (data.assignedPlayers != null)
            {
                for (Map.Entry<String, String> entry : data.assignedPlayers.entrySet())
                {
                    loadEntry(path, ASSIGNED_PLAYERS, entry);
                }
            }

            if (data.excludedPlayers != null)
            {
                for (Map.Entry<String, String> entry : data.excludedPlayers.entrySet())
                {
                    loadEntry(path, EXCLUDED_PLAYERS, entry);
                }
            }
        }
        catch (IOException | RuntimeException exception)
        {
            // Entries read before the failure stay loaded. The file is not rewritten until a
            // later load reads it.
            readFailed = true;
            MinecraftDementia.LOGGER.error(
                "Could not read {}; using default player assignments without overwriting the file",
                path,
                exception
            );
        }
    }

    public static synchronized boolean contains(UUID playerUuid, boolean everyoneAffectedByDefault)
    {
        ensureLoaded();
        return containsInternal(playerUuid, everyoneAffectedByDefault);
    }

    public static synchronized void registerDefault(UUID playerUuid, String playerName)
    {
        ensureLoaded();
        String previousName = KNOWN_PLAYERS.put(playerUuid, playerName);
        // A first sighting has previousName null, so it counts as a change and is saved;
        // playerName must not be null because equals is called on it.
        if (!playerName.equals(previousName))
        {
            // Only refreshes the names of existing assignment or exclusion entries; it never
            // creates one.
            if (ASSIGNED_PLAYERS.containsKey(playerUuid))
            {
                ASSIGNED_PLAYERS.put(playerUuid, playerName);
            }
            if (EXCLUDED_PLAYERS.containsKey(playerUuid))
            {
                EXCLUDED_PLAYERS.put(playerUuid, playerName);
            }
            save();
        }
    }

    public static synchronized boolean add(UUID playerUuid, String playerName, boolean everyoneAffectedByDefault)
    {
        ensureLoaded();
        // Captured before the maps change so the result tells whether this call newly affects the
        // player.
        boolean wasEnabled = containsInternal(playerUuid, everyoneAffectedByDefault);
        KNOWN_PLAYERS.put(playerUuid, playerName);
        boolean wasExcluded = EXCLUDED_PLAYERS.remove(playerUuid) != null;
        String previousName = ASSIGNED_PLAYERS.put(playerUuid, playerName);
        // Skips the write only when the player was already assigned under the same name and was
        // not excluded.
        if (wasExcluded || previousName == null || !previousName.equals(playerName))
        {
            save();
        }
        // True only if the player was unaffected before; with the default flag on, an unexcluded
        // player was already affected, so this returns false even though an assignment was just
        // recorded.
        return !wasEnabled;
    }

    public static synchronized boolean remove(UUID playerUuid, String playerName, boolean everyoneAffectedByDefault)
    {
        ensureLoaded();
        boolean wasEnabled = containsInternal(playerUuid, everyoneAffectedByDefault);
        KNOWN_PLAYERS.put(playerUuid, playerName);
        String previousAssignment = ASSIGNED_PLAYERS.remove(playerUuid);
        String previousName = EXCLUDED_PLAYERS.put(playerUuid, playerName);
        // Saves when an assignment was dropped or the exclusion is new or renamed; with the
        // default flag off, removing an unassigned, unexcluded player still saves the new
        // exclusion but returns false.
        if (previousAssignment != null || !playerName.equals(previousName))
        {
            save();
            return wasEnabled;
        }
        // The player was already excluded under the same name, so nothing changed and nothing is
        // written.
        return false;
    }

    public static synchronized List<String> names(boolean everyoneAffectedByDefault)
    {
        ensureLoaded();
        // Starts from the assignments, adds every known player when the default flag is on, then
        // removes excluded UUIDs.
        Map<UUID, String> affectedPlayers = new LinkedHashMap<>(ASSIGNED_PLAYERS);
        if (everyoneAffectedByDefault)
        {
            affectedPlayers.putAll(KNOWN_PLAYERS);
        }
        affectedPlayers.keySet().removeAll(EXCLUDED_PLAYERS.keySet());

        List<String> names = new ArrayList<>(affectedPlayers.values());
        // String natural order is case-sensitive, so "Zed" sorts before "alex"; two UUIDs sharing
        // a name both appear.
        names.sort(Comparator.naturalOrder());
        return List.copyOf(names);
    }

    // Exclusion wins over assignment; otherwise the default decides
    private static boolean containsInternal(UUID playerUuid, boolean everyoneAffectedByDefault)
    {
        if (EXCLUDED_PLAYERS.containsKey(playerUuid))
        {
            return false;
        }
        return ASSIGNED_PLAYERS.containsKey(playerUuid) || everyoneAffectedByDefault;
    }

    private static void ensureLoaded()
    {
        if (!loaded)
        {
            load();
        }
    }

    private static void loadEntry(Path path, Map<UUID, String> destination, Map.Entry<String, String> entry)
    {
        try
        {
            // A key that is not a valid UUID string is skipped with a warning while the remaining
            // entries still load.
            destination.put(UUID.fromString(entry.getKey()), entry.getValue());
        }
        catch (IllegalArgumentException exception)
        {
            MinecraftDementia.LOGGER.warn("Ignoring invalid player UUID in {}", path, exception);
        }
    }

    private static void save()
    {
        if (readFailed)
        {
            return;
        }
        save(MinecraftDementia.configDirectory().resolve(FILE_NAME));
    }

    private static void save(Path path)
    {
        // AssignmentData starts with empty maps, so the file always contains all three keys even
        // when a map is empty.
        AssignmentData data = new AssignmentData();
        for (Map.Entry<UUID, String> entry : KNOWN_PLAYERS.entrySet())
        {
            data.players.put(entry.getKey().toString(), entry.getValue());
        }
        for (Map.Entry<UUID, String> entry : ASSIGNED_PLAYERS.entrySet())
        {
            data.assignedPlayers.put(entry.getKey().toString(), entry.getValue());
        }
        for (Map.Entry<UUID, String> entry : EXCLUDED_PLAYERS.entrySet())
        {
            data.excludedPlayers.put(entry.getKey().toString(), entry.getValue());
        }

        try
        {
            // Write failures are logged, not thrown, and the in-memory maps stay as they are.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8))
            {
                GSON.toJson(data, writer);
            }
        }
        catch (IOException exception)
        {
            MinecraftDementia.LOGGER.error("Could not write {}", path, exception);
        }
    }

    private static final class AssignmentData
    {
        /**
         * These field names are the JSON keys of the file.
         */
        private Map<String, String> players = new LinkedHashMap<>();
        private Map<String, String> assignedPlayers = new LinkedHashMap<>();
        private Map<String, String> excludedPlayers = new LinkedHashMap<>();
    }
}
