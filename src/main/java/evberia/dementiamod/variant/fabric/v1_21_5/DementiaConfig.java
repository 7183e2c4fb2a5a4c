/*
 * Holds the mod's tunable values and saves them as pretty-printed JSON in the config directory.
 * load starts from defaults, overlays the file when present, clamps every chance into 0..1 and
 * writes the result back. A read failure returns defaults without writing, so a broken file is
 * left as it was. copy duplicates the fields, and save normalizes again before writing.
 */
package evberia.dementiamod.variant.fabric.v1_21_5;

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
     * These initialisers are the defaults; normalize repeats the same numbers as fallbacks for
     * non-finite values, so a changed default must be changed in both places.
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
                DementiaConfig loaded = GSON.fromJson(reader, DementiaConfig.class);
                // Gson returns null for an empty file, in which case the defaults stay.
                if (loaded != null) {
                    config = loaded;
                }
            } catch (IOException | RuntimeException exception) {
                MinecraftDementia.LOGGER.error(
                        "Could not read {}; using default chances without overwriting the file",
                        configPath,
                        exception);
                return config;
            }
        }

        config.normalize();
        // The file is rewritten even when it already existed, so out-of-range values are stored
        // back in their clamped form.
        config.save(configPath);
        return config;
    }

    /**
     * Copies field by field; a newly added field must be copied here too, or copies would carry
     * its default instead.
     */
    public DementiaConfig copy() {
        DementiaConfig copy = new DementiaConfig();
        copy.everyoneAffectedByDefault = everyoneAffectedByDefault;
        copy.minedBlockRestoreChance = minedBlockRestoreChance;
        copy.placedBlockUndoChance = placedBlockUndoChance;
        copy.inventoryStackMoveChance = inventoryStackMoveChance;
        copy.containerItemReturnChance = containerItemReturnChance;
        copy.advancementForgetChance = advancementForgetChance;
        copy.randomBlockSelfMineChance = randomBlockSelfMineChance;
        copy.killedMobRespawnBehindChance = killedMobRespawnBehindChance;
        return copy;
    }

    public void save() {
        normalize();
        save(MinecraftDementia.configDirectory().resolve(FILE_NAME));
    }

    private void normalize() {
        minedBlockRestoreChance = normalizeChance(minedBlockRestoreChance, 0.2F);
        placedBlockUndoChance = normalizeChance(placedBlockUndoChance, 0.1F);
        inventoryStackMoveChance = normalizeChance(inventoryStackMoveChance, 0.4F);
        containerItemReturnChance = normalizeChance(containerItemReturnChance, 0.3F);
        advancementForgetChance = normalizeChance(advancementForgetChance, 0.01F);
        randomBlockSelfMineChance = normalizeChance(randomBlockSelfMineChance, 0.01F);
        killedMobRespawnBehindChance = normalizeChance(killedMobRespawnBehindChance, 0.1F);
    }

    /**
     * NaN and infinities fall back to the field's default; finite values are clamped, e.g. 1.5
     * becomes 1.0 and -0.2 becomes 0.0.
     */
    private static float normalizeChance(float chance, float defaultChance) {
        if (!Float.isFinite(chance)) {
            return defaultChance;
        }
        return Math.max(0.0F, Math.min(1.0F, chance));
    }

    /**
     * Creates the parent directory first; a failed write is only logged, and the values in memory
     * stay in use.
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
