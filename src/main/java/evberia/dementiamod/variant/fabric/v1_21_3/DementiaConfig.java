/*
 * Holds the mod's eight settings, a default-on flag and seven chances from 0 to 1, and stores them
 * as pretty-printed JSON in minecraftdementia.json under MinecraftDementia.configDirectory(). load
 * reads or creates the file, clamps bad values and writes them back. save does the same for an
 * edited instance, and copy gives a separate instance with the same values.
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

public final class DementiaConfig {
   private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
   private static final String FILE_NAME = "minecraftdementia.json";
   public boolean everyoneAffectedByDefault = true;
   /**
    * The field initializers are the defaults, and normalize repeats the same numbers, so both
    * places must change together.
    */
   public float minedBlockRestoreChance = 0.2F;
   public float placedBlockUndoChance = 0.1F;
   public float inventoryStackMoveChance = 0.4F;
   public float containerItemReturnChance = 0.3F;
   public float advancementForgetChance = 0.01F;
   public float randomBlockSelfMineChance = 0.01F;
   public float killedMobRespawnBehindChance = 0.1F;

   public static DementiaConfig load() {
      Path configPath = MinecraftDementia.configDirectory().resolve(FILE_NAME);
      DementiaConfig config = new DementiaConfig();
      if (Files.exists(configPath)) {
         try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
            // Gson builds the object through the no-argument constructor, so keys missing from the
            // JSON keep their initializer defaults; an empty file yields null and the defaults
            // stay.
            DementiaConfig loaded = GSON.fromJson(reader, DementiaConfig.class);
            if (loaded != null) {
               config = loaded;
            }
         } catch (IOException | RuntimeException exception) {
            MinecraftDementia.LOGGER.error("Could not read {}; using default chances without overwriting the file", configPath, exception);
            // Returns unnormalized defaults and skips saving, so a broken file stays as written
            // for the user to repair.
            return config;
         }
      }

      config.normalize();
      // Writing back creates a missing file and stores out-of-range values in clamped form; for
      // example, 1.5 becomes 1.0.
      config.save(configPath);
      return config;
   }

   /**
    * Copies field by field, so any new setting must be added here too, or copies will hold its
    * default.
    */
   public DementiaConfig copy() {
      DementiaConfig copy = new DementiaConfig();
      copy.everyoneAffectedByDefault = this.everyoneAffectedByDefault;
      copy.minedBlockRestoreChance = this.minedBlockRestoreChance;
      copy.placedBlockUndoChance = this.placedBlockUndoChance;
      copy.inventoryStackMoveChance = this.inventoryStackMoveChance;
      copy.containerItemReturnChance = this.containerItemReturnChance;
      copy.advancementForgetChance = this.advancementForgetChance;
      copy.randomBlockSelfMineChance = this.randomBlockSelfMineChance;
      copy.killedMobRespawnBehindChance = this.killedMobRespawnBehindChance;
      return copy;
   }

   public void save() {
      this.normalize();
      this.save(MinecraftDementia.configDirectory().resolve(FILE_NAME));
   }

   private void normalize() {
      this.minedBlockRestoreChance = normalizeChance(this.minedBlockRestoreChance, 0.2F);
      this.placedBlockUndoChance = normalizeChance(this.placedBlockUndoChance, 0.1F);
      this.inventoryStackMoveChance = normalizeChance(this.inventoryStackMoveChance, 0.4F);
      this.containerItemReturnChance = normalizeChance(this.containerItemReturnChance, 0.3F);
      this.advancementForgetChance = normalizeChance(this.advancementForgetChance, 0.01F);
      this.randomBlockSelfMineChance = normalizeChance(this.randomBlockSelfMineChance, 0.01F);
      this.killedMobRespawnBehindChance = normalizeChance(this.killedMobRespawnBehindChance, 0.1F);
   }

   private static float normalizeChance(float chance, float defaultChance) {
      // NaN or infinite values fall back to the default, because clamping NaN would still give
      // NaN; finite values are clamped, so -0.3 becomes 0.0.
      if (!Float.isFinite(chance)) {
         return defaultChance;
      } else {
         return Math.max(0.0F, Math.min(1.0F, chance));
      }
   }

   private void save(Path configPath) {
      try {
         // Write failures are logged and not thrown, so callers never see an exception from
         // saving.
         Files.createDirectories(configPath.getParent());
         try (Writer writer = Files.newBufferedWriter(configPath, StandardCharsets.UTF_8)) {
            GSON.toJson(this, writer);
         }
      } catch (IOException exception) {
         MinecraftDementia.LOGGER.error("Could not write {}", configPath, exception);
      }
   }
}
