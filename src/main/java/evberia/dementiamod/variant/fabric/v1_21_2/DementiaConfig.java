/*
 * Holds the default-affected flag and seven chance values, read from and written to
 * minecraftdementia.json through Gson. load creates or rewrites the file with values clamped by
 * normalize, while a file that fails to parse is left as it is and defaults are used. The public
 * save also normalizes before writing, so every write from this class holds finite chances in
 * 0..1. copy gives callers a separate instance to edit.
 */
package evberia.dementiamod.variant.fabric.v1_21_2;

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
     * The public instance fields form the JSON schema. Gson writes each one under its field name,
     * and keys missing from the file keep these initial values because Gson builds the object
     * through the no-arg constructor.
     */
    public boolean everyoneAffectedByDefault = true;
    public float minedBlockRestoreChance = 0.20F;
    public float placedBlockUndoChance = 0.10F;
    public float inventoryStackMoveChance = 0.40F;
    public float containerItemReturnChance = 0.30F;
    public float advancementForgetChance = 0.01F;
    public float randomBlockSelfMineChance = 0.01F;
    public float killedMobRespawnBehindChance = 0.10F;

    /**
     * Loads the config, creating or rewriting the file when it can be read.
     *
     * <p>Invalid chance values are clamped instead of rejected. Malformed JSON is logged and default
     * values are returned without overwriting the broken file.</p>
     *
     * @return the parsed config or defaults when the existing file cannot be loaded safely
     */
    public static DementiaConfig load() {
        final Path configPath = MinecraftDementia.configDirectory().resolve(FILE_NAME);
        DementiaConfig config = new DementiaConfig();
        if (Files.exists(configPath)) {
            try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
                DementiaConfig loaded = GSON.fromJson(reader, DementiaConfig.class);
                // An empty document parses to null; the defaults are then kept and still written
                // out below.
                if (loaded != null) config = loaded;
            } catch (IOException | RuntimeException exception) {
                MinecraftDementia.LOGGER.error(
                        "Could not read {}; using default chances without overwriting the file",
                        configPath,
                        exception
                );
                // Returns before saving, so the unreadable file is not replaced by defaults.
                return config;
            }
        }
        config.normalize();
        // Rewrites even an unchanged file, so clamped values and any keys that were missing appear
        // in it after each load.
        config.save(configPath);
        return config;
    }

    /**
     * Copies the current values.
     *
     * @return an independent configuration with the same current values
     */
    public DementiaConfig copy() {
        // Every field must be copied here by hand; a new field left out would revert to its
        // initial value in copies.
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
     * Normalizes and writes this config to {@code minecraftdementia.json} in the config directory.
     */
    public void save() {
        this.normalize();
        this.save(MinecraftDementia.configDirectory().resolve(FILE_NAME));
    }

    private void normalize() {
        // The fallbacks repeat the field initializers and must be changed together with them.
        this.minedBlockRestoreChance = normalizeChance(this.minedBlockRestoreChance, 0.20F);
        this.placedBlockUndoChance = normalizeChance(this.placedBlockUndoChance, 0.10F);
        this.inventoryStackMoveChance = normalizeChance(this.inventoryStackMoveChance, 0.40F);
        this.containerItemReturnChance = normalizeChance(this.containerItemReturnChance, 0.30F);
        this.advancementForgetChance = normalizeChance(this.advancementForgetChance, 0.01F);
        this.randomBlockSelfMineChance = normalizeChance(this.randomBlockSelfMineChance, 0.01F);
        this.killedMobRespawnBehindChance = normalizeChance(this.killedMobRespawnBehindChance, 0.10F);
    }

    private static float normalizeChance(float chance, float defaultChance) {
        // NaN and infinities fall back to the default rather than being clamped. Finite values are
        // clamped, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
        if (!Float.isFinite(chance)) return defaultChance;
        return Math.max(0.0F, Math.min(1.0F, chance));
    }

    private void save(Path configPath) {
        try {
            // Creates the config directory if it is missing; failures here or while writing are
            // logged and never thrown to the caller.
            Files.createDirectories(configPath.getParent());
            try (Writer writer = Files.newBufferedWriter(configPath, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException exception) {
            MinecraftDementia.LOGGER.error("Could not write {}", configPath, exception);
        }
    }
}
