/*
 * Holds the mod's event chances and the everyone-affected flag, stored as pretty-printed JSON in
 * minecraftdementia.json under MinecraftDementia.configDirectory(). load reads the file over a
 * default instance, clamps the chances and writes the result back, which also creates the file on
 * first run. A read or parse failure returns defaults and leaves the file untouched. copy gives a
 * separate instance for editing, and save clamps before writing.
 */
package evberia.dementiamod.variant.fabric.v1_21_10;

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
     * Field initializers are the defaults; Gson builds through the implicit no-arg constructor, so
     * keys missing from the file keep these values.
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
                DementiaConfig loaded = GSON.fromJson(reader, DementiaConfig.class);
                // An empty file parses to null, in which case the defaults are kept.
                if (loaded != null) {
                    config = loaded;
                }
            } catch (IOException | RuntimeException exception) {
                MinecraftDementia.LOGGER.error("Could not read {}; using default chances without overwriting the file", configPath, exception);
                // Returning here skips normalize and save, so the unreadable file is not replaced
                // by defaults.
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
        // The fallback values repeat the field defaults and must be kept in step with them.
        this.minedBlockRestoreChance = normalizeChance(this.minedBlockRestoreChance, 0.20F);
        this.placedBlockUndoChance = normalizeChance(this.placedBlockUndoChance, 0.10F);
        this.inventoryStackMoveChance = normalizeChance(this.inventoryStackMoveChance, 0.40F);
        this.containerItemReturnChance = normalizeChance(this.containerItemReturnChance, 0.30F);
        this.advancementForgetChance = normalizeChance(this.advancementForgetChance, 0.01F);
        this.randomBlockSelfMineChance = normalizeChance(this.randomBlockSelfMineChance, 0.01F);
        this.killedMobRespawnBehindChance = normalizeChance(this.killedMobRespawnBehindChance, 0.10F);
    }

    /**
     * Non-finite input (NaN or infinity) falls back to the default; anything else is clamped to
     * 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
     */
    private static float normalizeChance(float chance, float defaultChance) {
        if (!Float.isFinite(chance)) {
            return defaultChance;
        }
        return Math.max(0.0F, Math.min(1.0F, chance));
    }

    /**
     * Write failures are logged and swallowed, so callers never see an exception and the in-memory
     * config stays in use.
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
