/*
 * Keeps, in static maps guarded by the class lock, which players are affected. KNOWN_PLAYERS
 * records UUIDs and names seen, ASSIGNED_PLAYERS those added explicitly and EXCLUDED_PLAYERS those
 * removed explicitly. A player is affected when not excluded and either assigned or covered by the
 * everyone-by-default flag, so exclusion always wins. Public methods load
 * minecraftdementia-players.json on first use and, after a change, rewrite the whole file unless
 * the last read failed.
 */
package evberia.dementiamod.variant.fabric.v1_21_3;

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
import java.util.Map.Entry;
import java.util.UUID;

public final class DementiaPlayerAssignments {
   private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
   private static final String FILE_NAME = "minecraftdementia-players.json";
   private static final Map<UUID, String> KNOWN_PLAYERS = new LinkedHashMap<>();
   private static final Map<UUID, String> ASSIGNED_PLAYERS = new LinkedHashMap<>();
   private static final Map<UUID, String> EXCLUDED_PLAYERS = new LinkedHashMap<>();
   /**
    * Set before reading, so ensureLoaded does not retry a failed read; only an explicit load()
    * tries again.
    */
   private static boolean loaded;
   /**
    * True after an unreadable file; it blocks every save, so the file on disk stays untouched
    * until a load succeeds.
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
         // A missing file is created empty at once.
         save(path);
      } else {
         try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            DementiaPlayerAssignments.AssignmentData data = GSON.fromJson(reader, DementiaPlayerAssignments.AssignmentData.class);
            if (data == null) {
               // An empty file parses to null; the maps stay empty, readFailed stays false and
               // later saves write normally.
               return;
            }

            // A section is null when the JSON sets it so, which replaces the empty-map
            // initializer.
            if (data.players != null) {
               for (Entry<String, String> entry : data.players.entrySet()) {
                  loadEntry(path, KNOWN_PLAYERS, entry);
               }
            }

            if (data.assignedPlayers != null) {
               for (Entry<String, String> entry : data.assignedPlayers.entrySet()) {
                  loadEntry(path, ASSIGNED_PLAYERS, entry);
               }
            }

            if (data.excludedPlayers != null) {
               for (Entry<String, String> entry : data.excludedPlayers.entrySet()) {
                  loadEntry(path, EXCLUDED_PLAYERS, entry);
               }
            }
         } catch (IOException | RuntimeException exception) {
            readFailed = true;
            MinecraftDementia.LOGGER.error("Could not read {}; using default player assignments without overwriting the file", path, exception);
         }
      }
   }

   public static synchronized boolean contains(UUID playerUuid, boolean everyoneAffectedByDefault) {
      ensureLoaded();
      return containsInternal(playerUuid, everyoneAffectedByDefault);
   }

   public static synchronized void registerDefault(UUID playerUuid, String playerName) {
      ensureLoaded();
      String previousName = KNOWN_PLAYERS.put(playerUuid, playerName);
      // previousName is null for a first-seen player, so a new player also triggers a save, while
      // an unchanged name saves nothing; playerName must not be null.
      if (!playerName.equals(previousName)) {
         // Names in the other maps are refreshed only for entries that already exist, so this
         // never creates an assignment or an exclusion.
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
    * Returns true only if the player was not affected before; with everyoneAffectedByDefault true,
    * a plain player gives false yet still becomes assigned.
    */
   public static synchronized boolean add(UUID playerUuid, String playerName, boolean everyoneAffectedByDefault) {
      ensureLoaded();
      boolean wasEnabled = containsInternal(playerUuid, everyoneAffectedByDefault);
      KNOWN_PLAYERS.put(playerUuid, playerName);
      boolean wasExcluded = EXCLUDED_PLAYERS.remove(playerUuid) != null;
      String previousName = ASSIGNED_PLAYERS.put(playerUuid, playerName);
      // Saves when an exclusion was lifted, the assignment is new or the assigned name changed.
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
      // Nothing changed, because the player was not assigned and was already excluded under the
      // same name, so there is no save and the result is false.
      if (previousAssignment == null && playerName.equals(previousName)) {
         return false;
      } else {
         save();
         // Reports whether the player lost the effect: default false with an assignment gives
         // true, and default true without an exclusion also gives true.
         return wasEnabled;
      }
   }

   public static synchronized List<String> names(boolean everyoneAffectedByDefault) {
      ensureLoaded();
      // Starts from the assigned players, adds every known player when the default is on and
      // removes exclusions; putAll keeps insertion order but takes the known names.
      Map<UUID, String> affectedPlayers = new LinkedHashMap<>(ASSIGNED_PLAYERS);
      if (everyoneAffectedByDefault) {
         affectedPlayers.putAll(KNOWN_PLAYERS);
      }

      affectedPlayers.keySet().removeAll(EXCLUDED_PLAYERS.keySet());
      List<String> names = new ArrayList<>(affectedPlayers.values());
      // Natural String order is case-sensitive, so 'Zed' sorts before 'alex', and the returned
      // list is unmodifiable.
      names.sort(Comparator.naturalOrder());
      return List.copyOf(names);
   }

   private static boolean containsInternal(UUID playerUuid, boolean everyoneAffectedByDefault) {
      if (EXCLUDED_PLAYERS.containsKey(playerUuid)) {
         return false;
      } else {
         return ASSIGNED_PLAYERS.containsKey(playerUuid) || everyoneAffectedByDefault;
      }
   }

   private static void ensureLoaded() {
      if (!loaded) {
         load();
      }
   }

   private static void loadEntry(Path path, Map<UUID, String> destination, Entry<String, String> entry) {
      try {
         // Malformed UUID keys are skipped one at a time rather than failing the whole read.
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
      DementiaPlayerAssignments.AssignmentData data = new DementiaPlayerAssignments.AssignmentData();

      // UUIDs become string keys to match the JSON shape that AssignmentData defines.
      for (Entry<UUID, String> entry : KNOWN_PLAYERS.entrySet()) {
         data.players.put(entry.getKey().toString(), entry.getValue());
      }

      for (Entry<UUID, String> entry : ASSIGNED_PLAYERS.entrySet()) {
         data.assignedPlayers.put(entry.getKey().toString(), entry.getValue());
      }

      for (Entry<UUID, String> entry : EXCLUDED_PLAYERS.entrySet()) {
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
    * JSON layout of three objects, each mapping UUID strings to player names.
    */
   private static final class AssignmentData {
      private Map<String, String> players = new LinkedHashMap<>();
      private Map<String, String> assignedPlayers = new LinkedHashMap<>();
      private Map<String, String> excludedPlayers = new LinkedHashMap<>();
   }
}
