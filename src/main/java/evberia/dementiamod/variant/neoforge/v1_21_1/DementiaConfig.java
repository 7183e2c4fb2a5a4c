/*
 * Holds the mod's chance settings as public fields and stores them in minecraftdementia.json under
 * MinecraftDementia.configDirectory(). load parses the file with Gson over the field defaults,
 * clamps each chance into 0..1 with normalize and writes the result back, so keys missing from the
 * file are filled in. save follows the same normalize-then-write path, and copy builds a new
 * instance with every field duplicated.
 */
package evberia.dementiamod.variant.neoforge.v1_21_1;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class DementiaConfig {
    /**
     * GSON and FILE_NAME are static, so Gson leaves them out of the JSON, and only the instance
     * fields below are written.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "minecraftdementia.json";

    public boolean everyoneAffectedByDefault = true;
    /**
     * These starting values are repeated as fallbacks in normalize, so a change to one must be
     * made in both places.
     */
    public float minedBlockRestoreChance = 0.20F;
    public float placedBlockUndoChance = 0.10F;
    public float inventoryStackMoveChance = 0.40F;
    public float containerItemReturnChance = 0.30F;
    public float advancementForgetChance = 0.01F;
    public float randomBlockSelfMineChance = 0.01F;
    public float killedMobRespawnBehindChance = 0.10F;

    public static DementiaConfig load() {
        Path configPath = MinecraftDementia.configDirectory().resolve(FILE_NAME);
        DementiaConfig config = new DementiaConfig();
        // With no file, the defaults are normalized and written, which creates it. An empty file
        // makes fromJson return null, and the defaults are kept.
        if (Files.exists(configPath)) {
            try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
                DementiaConfig loaded = GSON.fromJson(reader, DementiaConfig.class);
                if (loaded != null) {
                    config = loaded;
                }
            } catch (IOException | RuntimeException exception) {
                MinecraftDementia.LOGGER.error("Could not read {}; using default chances without overwriting the file", configPath, exception);
                return config;
            }
        }

        config.normalize();
        config.save(configPath);
        return config;
    }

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
        this.minedBlockRestoreChance = normalizeChance(this.minedBlockRestoreChance, 0.20F);
        this.placedBlockUndoChance = normalizeChance(this.placedBlockUndoChance, 0.10F);
        this.inventoryStackMoveChance = normalizeChance(this.inventoryStackMoveChance, 0.40F);
        this.containerItemReturnChance = normalizeChance(this.containerItemReturnChance, 0.30F);
        this.advancementForgetChance = normalizeChance(this.advancementForgetChance, 0.01F);
        this.randomBlockSelfMineChance = normalizeChance(this.randomBlockSelfMineChance, 0.01F);
        this.killedMobRespawnBehindChance = normalizeChance(this.killedMobRespawnBehindChance, 0.10F);
    }

    /**
     * NaN and infinite values fall back to the field's default; finite values are clamped, so 1.5
     * becomes 1.0 and -0.2 becomes 0.0.
     */
    private static float normalizeChance(float chance, float defaultChance) {
        if (!Float.isFinite(chance)) {
            return defaultChance;
        }
        return Math.max(0.0F, Math.min(1.0F, chance));
    }

    /**
     * The config directory is created if needed; a write failure is only logged, and the values in
     * memory stay as they are.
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
