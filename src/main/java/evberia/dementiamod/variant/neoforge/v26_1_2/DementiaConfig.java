/*
 * Holds the chance settings as public fields that Gson reads from and writes to
 * minecraftdementia.json in the mod's config directory. load starts from the defaults and replaces
 * them with the parsed file if present. It clamps every chance and writes the result back, which
 * also creates the file on first run. A failed read returns defaults and skips writing, so the
 * unreadable file is kept as it is. save normalizes and then writes. copy duplicates every field.
 */
package evberia.dementiamod.variant.neoforge.v26_1_2;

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
     * Chances are probabilities from 0 to 1. Gson builds instances through the no-arg constructor,
     * so a field missing from the file keeps its initializer value.
     */
    public boolean everyoneAffectedByDefault = true;
    public float minedBlockRestoreChance = 0.2F;
    public float placedBlockUndoChance = 0.1F;
    public float inventoryStackMoveChance = 0.4F;
    public float containerItemReturnChance = 0.3F;
    public float advancementForgetChance = 0.01F;
    public float randomBlockSelfMineChance = 0.01F;
    public float killedMobRespawnBehindChance = 0.1F;

    public static DementiaConfig load() {
        Path path = MinecraftDementia.configDirectory().resolve(FILE_NAME);
        DementiaConfig config = new DementiaConfig();
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                DementiaConfig nullableConfig = GSON.fromJson(reader, DementiaConfig.class);
                // Gson returns null for an empty file. In that case the defaults are kept and
                // written back.
                if (nullableConfig != null) {
                    config = nullableConfig;
                }
            } catch (IOException | RuntimeException exception) {
                // Returns before normalize and save, so the file on disk is not replaced.
                MinecraftDementia.LOGGER.error("Could not read {}; using default chances without overwriting the file", path, exception);
                return config;
            }
        }

        config.normalize();
        config.save(path);
        return config;
    }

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

    /**
     * Each fallback matches the field's initializer, so a non-finite value reverts to its declared
     * default.
     */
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
     * NaN and infinities fall back to the default. Other values are clamped: 1.5 becomes 1.0 and
     * -0.2 becomes 0.0.
     */
    private static float normalizeChance(float chance, float defaultChance) {
        if (!Float.isFinite(chance)) {
            return defaultChance;
        }

        return Math.max(0.0F, Math.min(1.0F, chance));
    }

    /**
     * Creates the config directory if needed. Write errors are logged, not thrown, so callers
     * continue with the in-memory values.
     */
    private void save(Path path) {
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException exception) {
            MinecraftDementia.LOGGER.error("Could not write {}", path, exception);
        }
    }
}
