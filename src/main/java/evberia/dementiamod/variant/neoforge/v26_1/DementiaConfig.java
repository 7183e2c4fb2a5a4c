/*
 * Holds the mod's switches and chance values and stores them as pretty-printed JSON in
 * minecraftdementia.json. load reads the file, clamps every chance into 0 to 1, and writes the
 * result back. save clamps and writes the current object. copy returns an independent instance
 * with the same values.
 */
package evberia.dementiamod.variant.neoforge.v26_1;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The chances are fractions from 0.0 to 1.0; normalize keeps them there.
 */
public final class DementiaConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "minecraftdementia.json";

    public boolean everyoneAffectedByDefault = true;
    public float minedBlockRestoreChance = 0.20F;
    public float placedBlockUndoChance = 0.10F;
    public float inventoryStackMoveChance = 0.40F;
    public float containerItemReturnChance = 0.30F;
    public float advancementForgetChance = 0.01F;
    public float randomBlockSelfMineChance = 0.01F;
    public float killedMobRespawnBehindChance = 0.10F;

    /**
     * Starts from defaults. Gson fills a DementiaConfig through its no-arg constructor, so keys
     * missing from the file keep the field defaults. A missing file is written out with defaults.
     */
    public static DementiaConfig load() {
        Path configPath = MinecraftDementia.configDirectory().resolve(FILE_NAME);
        DementiaConfig config = new DementiaConfig();

        if (Files.exists(configPath)) {
            try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
                DementiaConfig loaded = GSON.fromJson(reader, DementiaConfig.class);
                // An empty file makes Gson return null; the defaults are then kept.
                if (loaded != null) {
                    config = loaded;
                }
            } catch (IOException | RuntimeException exception) {
                MinecraftDementia.LOGGER.error("Could not read {}; using default chances without overwriting the file", configPath, exception);
                // Returns before normalize and save, so a broken file stays on disk untouched.
                return config;
            }
        }

        config.normalize();
        // Writing back adds missing keys to the file and replaces out-of-range values with their
        // clamped ones.
        config.save(configPath);
        return config;
    }

    /**
     * Copies field by field, so a new setting has to be added here as well as to normalize.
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
        normalize();
        save(MinecraftDementia.configDirectory().resolve(FILE_NAME));
    }

    private void normalize() {
        // The fallback defaults repeat the field initializers and have to match them.
        this.minedBlockRestoreChance = normalizeChance(this.minedBlockRestoreChance, 0.20F);
        this.placedBlockUndoChance = normalizeChance(this.placedBlockUndoChance, 0.10F);
        this.inventoryStackMoveChance = normalizeChance(this.inventoryStackMoveChance, 0.40F);
        this.containerItemReturnChance = normalizeChance(this.containerItemReturnChance, 0.30F);
        this.advancementForgetChance = normalizeChance(this.advancementForgetChance, 0.01F);
        this.randomBlockSelfMineChance = normalizeChance(this.randomBlockSelfMineChance, 0.01F);
        this.killedMobRespawnBehindChance = normalizeChance(this.killedMobRespawnBehindChance, 0.10F);
    }

    /**
     * NaN or infinite values fall back to the default; others are clamped, e.g. 1.5 gives 1.0 and
     * -0.2 gives 0.0.
     */
    private static float normalizeChance(float chance, float defaultChance) {
        if (!Float.isFinite(chance)) {
            return defaultChance;
        }
        return Math.max(0.0F, Math.min(1.0F, chance));
    }

    /**
     * Creates the config directory if needed. A write failure is only logged, so callers carry on
     * with the in-memory values.
     */
    private void save(Path configPath) {
        try {
            Files.createDirectories(configPath.getParent());
            try (Writer writer = Files.newBufferedWriter(configPath, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException exception) {
            MinecraftDementia.LOGGER.error("Could not write {}", configPath, exception);
        }
    }
}
