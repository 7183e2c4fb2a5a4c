package evberia.dementiamod.variant.fabric.v1_21_4;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Fabric JSON adapter for the survival-probability configuration.
 *
 * <p>Probability units are fractions from {@code 0.0} to {@code 1.0}. The
 * field names are the storage keys.</p>
 */
public final class DementiaConfig {
    /**
     * Pretty printing keeps the file readable for hand edits.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Config file name under the config directory. */
    private static final String FILE_NAME = "minecraftdementia.json";

    /** Whether players without an explicit assignment are affected. */
    public boolean everyoneAffectedByDefault = true;

    /** Chance to restore a mined block. */
    public float minedBlockRestoreChance = 0.2F;

    /** Chance to undo a placed block. */
    public float placedBlockUndoChance = 0.1F;

    /** Chance to move an inventory stack. */
    public float inventoryStackMoveChance = 0.4F;

    /** Chance to return an item taken from a container. */
    public float containerItemReturnChance = 0.3F;

    /** Chance to forget a granted advancement. */
    public float advancementForgetChance = 0.01F;

    /** Chance for a random nearby block to mine itself. */
    public float randomBlockSelfMineChance = 0.01F;

    /** Chance for a slain mob to respawn behind the player. */
    public float killedMobRespawnBehindChance = 0.1F;

    /**
     * Loads the config file, creating or normalizing it when needed.
     *
     * <p>Missing files are written immediately. A malformed existing file is
     * not overwritten; the method logs the error and returns default chances.</p>
     */
    public static DementiaConfig load() {
        final Path file = MinecraftDementia.configDirectory().resolve(FILE_NAME);
        // These field initializers double as values for keys absent from the file, since Gson
        // builds the object through the no-argument constructor.
        DementiaConfig config = new DementiaConfig();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                final DementiaConfig loaded = GSON.fromJson(reader, DementiaConfig.class);
                // An empty file yields null, which keeps the defaults and then gets rewritten
                // below.
                if (loaded != null) {
                    config = loaded;
                }
            } catch (IOException | RuntimeException exception) {
                MinecraftDementia.LOGGER.error(
                    "Could not read {}; using default chances without overwriting the file",
                    file, exception);
                // Returns before saving, so a file that failed to parse stays on disk unchanged
                // for the user to correct.
                return config;
            }
        }
        config.normalize();
        // Rewrites even a readable file, so clamped values and keys it lacked appear on disk.
        config.save(file);
        return config;
    }

    /** Creates a shallow primitive copy safe to display in a config screen. */
    public DementiaConfig copy() {
        // A newly added field must also be copied here, or copies silently revert it to its
        // default.
        final DementiaConfig copy = new DementiaConfig();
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

    /** Persists the current values after normalizing all chances. */
    public void save() {
        // Normalizing mutates this instance too; for example, 1.5 becomes 1.0 for every holder of
        // it.
        normalize();
        save(MinecraftDementia.configDirectory().resolve(FILE_NAME));
    }

    /**
     * Clamps all chances into probability range and replaces non-finite values
     * with their defaults.
     */
    private void normalize() {
        // Fallbacks repeat the field initializers and must be kept equal to them.
        minedBlockRestoreChance = normalizeChance(minedBlockRestoreChance, 0.2F);
        placedBlockUndoChance = normalizeChance(placedBlockUndoChance, 0.1F);
        inventoryStackMoveChance = normalizeChance(inventoryStackMoveChance, 0.4F);
        containerItemReturnChance = normalizeChance(containerItemReturnChance, 0.3F);
        advancementForgetChance = normalizeChance(advancementForgetChance, 0.01F);
        randomBlockSelfMineChance = normalizeChance(randomBlockSelfMineChance, 0.01F);
        killedMobRespawnBehindChance = normalizeChance(killedMobRespawnBehindChance, 0.1F);
    }

    /**
     * Converts one persisted value into a valid probability, falling back to
     * the default for non-finite values.
     */
    private static float normalizeChance(float value, float fallback) {
        // Required because the clamp below would pass NaN through unchanged.
        if (!Float.isFinite(value)) {
            return fallback;
        }
        // For example, -0.3 becomes 0.0, 1.7 becomes 1.0, and 0.25 stays 0.25.
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /** Serializes this config as UTF-8 pretty JSON. */
    private void save(Path file) {
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException exception) {
            // Write failures are only logged; the in-memory values stay in effect.
            MinecraftDementia.LOGGER.error("Could not write {}", file, exception);
        }
    }
}
