/*
 * Loads the mod's tuning values from a pretty-printed JSON file in the game's config directory,
 * clamps each chance into the 0 to 1 range, and writes the result back. load() starts from the
 * field defaults, swaps in the parsed object when the file exists, then normalizes and saves.
 * save() runs the same normalize-then-write steps for a config edited in memory. copy() gives an
 * independent duplicate with every field carried over.
 */
package evberia.dementiamod;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

public final class DementiaConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "minecraftdementia.json";

    /**
     * The initializers are the defaults: because the class has a no-argument constructor, Gson
     * keeps these values for any field the JSON omits.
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
        Path configPath = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
        DementiaConfig config = new DementiaConfig();

        if (Files.exists(configPath)) {
            try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
                DementiaConfig loaded = GSON.fromJson(reader, DementiaConfig.class);
                // Gson returns null for an empty file, in which case the defaults built above are
                // kept.
                if (loaded != null) {
                    config = loaded;
                }
            } catch (IOException | RuntimeException exception) {
                MinecraftDementia.LOGGER.error("Could not read {}; using default chances without overwriting the file", configPath, exception);
                // Returning here skips normalize and save, so an unreadable file stays untouched
                // on disk while the game runs on defaults.
                return config;
            }
        }

        // Normalizing before the write means a hand-edited value such as 1.5 is rewritten to the
        // file as 1.0.
        config.normalize();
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
        save(FMLPaths.CONFIGDIR.get().resolve(FILE_NAME));
    }

    /**
     * Only the chances are checked; each falls back to the same default as its field initializer,
     * and the boolean is left alone.
     */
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
     * NaN or an infinity gives the default; anything finite is clamped, so -0.3 becomes 0.0 and
     * 2.0 becomes 1.0.
     */
    private static float normalizeChance(float chance, float defaultChance) {
        if (!Float.isFinite(chance)) {
            return defaultChance;
        }
        return Math.clamp(chance, 0.0F, 1.0F);
    }

    private void save(Path configPath) {
        try {
            // Creating the directory first lets the very first save succeed; write errors are only
            // logged, never thrown to the caller.
            Files.createDirectories(configPath.getParent());
            try (Writer writer = Files.newBufferedWriter(configPath, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException exception) {
            MinecraftDementia.LOGGER.error("Could not write {}", configPath, exception);
        }
    }
}
