/*
 * Holds the mod's chance settings and stores them as pretty-printed JSON in the config directory.
 * load reads the file over a default instance, clamps every chance into 0 to 1 and writes the
 * result back, so keys missing from the file get filled in. save does the same clamping for an
 * instance edited in place, and copy gives a detached duplicate.
 */
package evberia.dementiamod.variant.fabric.v26_1;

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
		DementiaConfig config = new DementiaConfig();

		if (Files.exists(configPath)) {
			try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
				DementiaConfig loaded = GSON.fromJson(reader, DementiaConfig.class);
				// fromJson gives null for an empty file; the defaults are then kept and written
				// back.
				if (loaded != null) {
					config = loaded;
				}
			} catch (IOException | RuntimeException exception) {
				MinecraftDementia.LOGGER.error("Could not read {}; using default chances without overwriting the file", configPath, exception);
				return config;
			}
		}

		// Normalizing before the save means the rewritten file already holds clamped values.
		config.normalize();
		config.save(configPath);
		return config;
	}

	/**
	 * Every field must be listed here; a new setting left out would silently reset to its default
	 * in copies.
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
		minedBlockRestoreChance = normalizeChance(minedBlockRestoreChance, 0.20F);
		placedBlockUndoChance = normalizeChance(placedBlockUndoChance, 0.10F);
		inventoryStackMoveChance = normalizeChance(inventoryStackMoveChance, 0.40F);
		containerItemReturnChance = normalizeChance(containerItemReturnChance, 0.30F);
		advancementForgetChance = normalizeChance(advancementForgetChance, 0.01F);
		randomBlockSelfMineChance = normalizeChance(randomBlockSelfMineChance, 0.01F);
		killedMobRespawnBehindChance = normalizeChance(killedMobRespawnBehindChance, 0.10F);
	}

	/**
	 * Non-finite values fall back to the field's default and all others are clamped: 1.5 becomes
	 * 1.0, -0.2 becomes 0.0, and 0.3 stays.
	 */
	private static float normalizeChance(float chance, float defaultChance) {
		if (!Float.isFinite(chance)) {
			return defaultChance;
		}
		return Math.max(0.0F, Math.min(1.0F, chance));
	}

	/**
	 * Write failures are only logged, so callers keep working with the in-memory values. The
	 * writer replaces any existing file contents.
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
