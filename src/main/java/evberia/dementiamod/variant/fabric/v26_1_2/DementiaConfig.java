/*
 * Holds the mod's everyone-by-default flag and seven effect chances, stored as pretty-printed JSON
 * in the mod's config directory. load reads the file through Gson, clamps every chance into 0..1
 * and writes the result back, so a missing file gets created and out-of-range values get corrected
 * on disk. copy gives a separate instance, and save normalizes before writing.
 */
package evberia.dementiamod.variant.fabric.v26_1_2;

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
    public float minedBlockRestoreChance = 0.20F;
    public float placedBlockUndoChance = 0.10F;
    public float inventoryStackMoveChance = 0.40F;
    public float containerItemReturnChance = 0.30F;
    public float advancementForgetChance = 0.01F;
    public float randomBlockSelfMineChance = 0.01F;
    public float killedMobRespawnBehindChance = 0.10F;

    public static DementiaConfig load() {
        Path configPath = MinecraftDementia.configDirectory().resolve(FILE_NAME);
        // Gson builds instances through this class's no-argument constructor, so keys absent from
        // the file keep the field defaults below.
        DementiaConfig config = new DementiaConfig();
        if (Files.exists(configPath)) {
            try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
                DementiaConfig loaded = GSON.fromJson(reader, DementiaConfig.class);
                // fromJson yields null for an empty file; the defaults are then kept and written
                // over it.
                if (loaded != null) {
                    config = loaded;
                }
            } catch (IOException | RuntimeException exception) {
                MinecraftDementia.LOGGER.error("Could not read {}; using default chances without overwriting the file", configPath, exception);
                // Returning here skips normalize and save, so an unreadable file is left as it is
                // on disk.
                return config;
            }
        }

        config.normalize();
        config.save(configPath);
        return config;
    }

    public DementiaConfig copy() {
        // Each field is copied by hand; a field added to the class must be added here too, or
        // copies fall back to its default.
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
        // These fallbacks repeat the field initializers, so a non-finite value in the file gets
        // the same default as a missing key.
        this.minedBlockRestoreChance = normalizeChance(this.minedBlockRestoreChance, 0.20F);
        this.placedBlockUndoChance = normalizeChance(this.placedBlockUndoChance, 0.10F);
        this.inventoryStackMoveChance = normalizeChance(this.inventoryStackMoveChance, 0.40F);
        this.containerItemReturnChance = normalizeChance(this.containerItemReturnChance, 0.30F);
        this.advancementForgetChance = normalizeChance(this.advancementForgetChance, 0.01F);
        this.randomBlockSelfMineChance = normalizeChance(this.randomBlockSelfMineChance, 0.01F);
        this.killedMobRespawnBehindChance = normalizeChance(this.killedMobRespawnBehindChance, 0.10F);
    }

    private static float normalizeChance(float chance, float defaultChance) {
        // Math.min and Math.max would pass NaN through, so non-finite values take the default;
        // finite values are clamped, e.g. 1.5 becomes 1.0 and -0.2 becomes 0.0.
        if (!Float.isFinite(chance)) {
            return defaultChance;
        }
        return Math.max(0.0F, Math.min(1.0F, chance));
    }

    private void save(Path configPath) {
        try {
            // Creates the config directory if needed; a failed write is only logged and leaves the
            // in-memory values in place.
            Files.createDirectories(configPath.getParent());
            try (Writer writer = Files.newBufferedWriter(configPath, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException exception) {
            MinecraftDementia.LOGGER.error("Could not write {}", configPath, exception);
        }
    }
}
