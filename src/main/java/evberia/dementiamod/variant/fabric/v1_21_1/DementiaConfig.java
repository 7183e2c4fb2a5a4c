/*
 * Holds the mod's tunable chances and the flag for affecting everyone by default, and stores them
 * as pretty-printed JSON in the config directory through Gson. load reads the file if it exists
 * and keeps the field defaults when the file is missing or Gson yields null. It then clamps each
 * chance and writes the result back, so the file lists every field. If the read fails, load
 * returns the defaults without normalizing or saving, which leaves the bad file untouched. copy
 * gives a separate instance, and save normalizes again before it writes.
 */
package evberia.dementiamod.variant.fabric.v1_21_1;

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

    /**
     * Gson builds instances through the no-argument constructor, so any key missing from the JSON
     * keeps the initial value given here.
     */
    public boolean everyoneAffectedByDefault = true;
    /**
     * After normalize, each chance is a fraction from 0 to 1. The fallback passed to
     * normalizeChance repeats these initial values, so a default has to be changed in both places.
     */
    public float minedBlockRestoreChance = 0.20f;
    public float placedBlockUndoChance = 0.10f;
    public float inventoryStackMoveChance = 0.40f;
    public float containerItemReturnChance = 0.30f;
    public float advancementForgetChance = 0.01f;
    public float randomBlockSelfMineChance = 0.01f;
    public float killedMobRespawnBehindChance = 0.10f;

    public static DementiaConfig load() {
        Path configPath = MinecraftDementia.configDirectory().resolve(FILE_NAME);
        DementiaConfig config = new DementiaConfig();
        // When no file exists, the defaults are normalized and saved, which creates the file on
        // the first load.
        if (Files.exists(configPath)) {
            try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
                DementiaConfig loaded = GSON.fromJson(reader, DementiaConfig.class);
                // An empty file makes fromJson return null, and the defaults then stand.
                if (loaded != null) {
                    config = loaded;
                }
            } catch (IOException | RuntimeException e) {
                // The catch also covers malformed JSON, because Gson throws a RuntimeException for
                // it. Returning here skips the save below, so the unreadable file is kept as it
                // is.
                MinecraftDementia.LOGGER.error("Could not read {}; using default chances without overwriting the file", configPath, e);
                return config;
            }
        }
        config.normalize();
        config.save(configPath);
        return config;
    }

    /**
     * Copies field by field, so any new field has to be added here too, or the copy will quietly
     * carry its default instead.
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

    /**
     * Normalizes this instance in place before writing, so out-of-range values set by callers
     * never reach the file.
     */
    public void save() {
        normalize();
        save(MinecraftDementia.configDirectory().resolve(FILE_NAME));
    }

    private void normalize() {
        minedBlockRestoreChance = normalizeChance(minedBlockRestoreChance, 0.20f);
        placedBlockUndoChance = normalizeChance(placedBlockUndoChance, 0.10f);
        inventoryStackMoveChance = normalizeChance(inventoryStackMoveChance, 0.40f);
        containerItemReturnChance = normalizeChance(containerItemReturnChance, 0.30f);
        advancementForgetChance = normalizeChance(advancementForgetChance, 0.01f);
        randomBlockSelfMineChance = normalizeChance(randomBlockSelfMineChance, 0.01f);
        killedMobRespawnBehindChance = normalizeChance(killedMobRespawnBehindChance, 0.10f);
    }

    /**
     * A non-finite value falls back to the default, and any other value is clamped. For example,
     * NaN or Infinity gives defaultChance, 1.5 gives 1.0, -0.2 gives 0.0, and 0.35 stays 0.35.
     */
    private static float normalizeChance(float chance, float defaultChance) {
        if (!Float.isFinite(chance)) {
            return defaultChance;
        }
        return Math.max(0.0f, Math.min(1.0f, chance));
    }

    private void save(Path configPath) {
        try {
            // Creating the parent directories lets the first save work before the config directory
            // exists. Write failures are only logged, so callers cannot tell that a save failed.
            Files.createDirectories(configPath.getParent());
            try (Writer writer = Files.newBufferedWriter(configPath, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            MinecraftDementia.LOGGER.error("Could not write {}", configPath, e);
        }
    }
}
