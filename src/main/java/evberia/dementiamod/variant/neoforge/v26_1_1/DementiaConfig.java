/*
 * Holds the default-affected flag and seven chance values, stored as pretty-printed JSON in the
 * config directory. load starts from the defaults and replaces them with the parsed file if there
 * is one. It then clamps the chances and writes the result back. copy gives an independent
 * snapshot for editing, and save clamps and then writes.
 */
package evberia.dementiamod.variant.neoforge.v26_1_1;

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
     * Public fields are what Gson serializes, by field name. After normalize, each chance lies in
     * 0..1.
     */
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
        DementiaConfig config = new DementiaConfig();
        if (Files.exists(configPath)) {
            try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
                // Gson builds the object through the no-arg constructor, so keys missing from the
                // JSON keep their initializer defaults. An empty file parses to null and leaves
                // the defaults in place.
                DementiaConfig loaded = GSON.fromJson(reader, DementiaConfig.class);
                if (loaded != null) {
                    config = loaded;
                }
            } catch (IOException | RuntimeException exception) {
                MinecraftDementia.LOGGER.error(
                        "Could not read {}; using default chances without overwriting the file",
                        configPath,
                        exception
                );
                // Returns defaults without normalize or save, so an unreadable file is left
                // untouched on disk.
                return config;
            }
        }
        config.normalize();
        // Rewriting here also creates the file when it is absent, and stores clamped values and
        // any missing keys.
        config.save(configPath);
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

    private void normalize() {
        minedBlockRestoreChance = normalizeChance(minedBlockRestoreChance, 0.20F);
        placedBlockUndoChance = normalizeChance(placedBlockUndoChance, 0.10F);
        inventoryStackMoveChance = normalizeChance(inventoryStackMoveChance, 0.40F);
        containerItemReturnChance = normalizeChance(containerItemReturnChance, 0.30F);
        advancementForgetChance = normalizeChance(advancementForgetChance, 0.01F);
        randomBlockSelfMineChance = normalizeChance(randomBlockSelfMineChance, 0.01F);
        killedMobRespawnBehindChance = normalizeChance(killedMobRespawnBehindChance, 0.10F);
    }

    /**
     * NaN or infinite values fall back to the field default. Anything else is clamped, for example
     * 1.5 → 1.0 and −0.2 → 0.0.
     */
    private static float normalizeChance(float chance, float defaultChance) {
        if (!Float.isFinite(chance)) {
            return defaultChance;
        }
        return Math.max(0.0F, Math.min(1.0F, chance));
    }

    /**
     * Write failures are logged, not thrown, so callers continue with the in-memory values.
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
