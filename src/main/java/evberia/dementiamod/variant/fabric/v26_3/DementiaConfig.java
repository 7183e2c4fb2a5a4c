/*
 * Holds the mod's default-player toggle and seven chance values, read from and written to a
 * pretty-printed JSON file in the config directory. load starts from the field defaults, overlays
 * what the file holds, clamps each chance into 0..1 and writes the result back, so a readable file
 * ends up matching the values in use. save does the same normalize-then-write for an edited
 * instance.
 */
package evberia.dementiamod.variant.fabric.v26_3;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class DementiaConfig
{
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "minecraftdementia.json";

    /**
     * The chance defaults below are repeated in normalize as fallbacks for non-finite values, so
     * changing one means changing both.
     */
    public boolean everyoneAffectedByDefault = true;
    public float minedBlockRestoreChance = 0.20f;
    public float placedBlockUndoChance = 0.10f;
    public float inventoryStackMoveChance = 0.40f;
    public float containerItemReturnChance = 0.30f;
    public float advancementForgetChance = 0.01f;
    public float randomBlockSelfMineChance = 0.01f;
    public float killedMobRespawnBehindChance = 0.10f;

    public static DementiaConfig load()
    {
        Path configPath = MinecraftDementia.configDirectory().resolve(FILE_NAME);
        DementiaConfig config = new DementiaConfig();

        if (Files.exists(configPath))
        {
            try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8))
            {
                // Gson fills a new instance, so a key absent from the file keeps its initializer
                // default; an empty file yields null and all defaults stay.
                DementiaConfig loaded = GSON.fromJson(reader, DementiaConfig.class);
                if (loaded != null)
                {
                    config = loaded;
                }
            }
            catch (IOException | RuntimeException exception)
            {
                MinecraftDementia.LOGGER.error("Could not read {}; using default chances without overwriting the file",
                    configPath, exception);
                // Returns before normalize and save, so an unreadable file is left on disk
                // untouched.
                return config;
            }
        }

        config.normalize();
        // Also creates the file with defaults when none existed.
        config.save(configPath);
        return config;
    }

    public DementiaConfig copy()
    {
        // Copies field by field, so a new option field must be added here as well.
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

    public void save()
    {
        // Normalizes first so out-of-range values are never written.
        normalize();
        save(MinecraftDementia.configDirectory().resolve(FILE_NAME));
    }

    private void normalize()
    {
        minedBlockRestoreChance = normalizeChance(minedBlockRestoreChance, 0.20f);
        placedBlockUndoChance = normalizeChance(placedBlockUndoChance, 0.10f);
        inventoryStackMoveChance = normalizeChance(inventoryStackMoveChance, 0.40f);
        containerItemReturnChance = normalizeChance(containerItemReturnChance, 0.30f);
        advancementForgetChance = normalizeChance(advancementForgetChance, 0.01f);
        randomBlockSelfMineChance = normalizeChance(randomBlockSelfMineChance, 0.01f);
        killedMobRespawnBehindChance = normalizeChance(killedMobRespawnBehindChance, 0.10f);
    }

    private static float normalizeChance(float chance, float defaultChance)
    {
        // NaN and infinities fall back to the default; finite values are clamped, so 1.5 becomes
        // 1.0 and -0.2 becomes 0.0.
        if (!Float.isFinite(chance))
        {
            return defaultChance;
        }
        return Math.max(0.0f, Math.min(1.0f, chance));
    }

    private void save(Path configPath)
    {
        try
        {
            // Write failures are logged rather than thrown, so callers keep their in-memory
            // values.
            Files.createDirectories(configPath.getParent());
            try (Writer writer = Files.newBufferedWriter(configPath, StandardCharsets.UTF_8))
            {
                GSON.toJson(this, writer);
            }
        }
        catch (IOException exception)
        {
            MinecraftDementia.LOGGER.error("Could not write {}", configPath, exception);
        }
    }
}
