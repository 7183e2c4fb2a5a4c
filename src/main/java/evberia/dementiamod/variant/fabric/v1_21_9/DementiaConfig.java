/*
 * Holds the default-player flag and seven chance values, stored as pretty-printed JSON in
 * minecraftdementia.json under MinecraftDementia.configDirectory(). load reads the file, clamps
 * each chance and writes the result back, so missing fields are filled in and bad values corrected
 * on disk. A file that cannot be read yields defaults and is left as it is. save normalizes the
 * same way before writing.
 */
package evberia.dementiamod.variant.fabric.v1_21_9;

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
	public float minedBlockRestoreChance = 0.20f;
	public float placedBlockUndoChance = 0.10f;
	public float inventoryStackMoveChance = 0.40f;
	public float containerItemReturnChance = 0.30f;
	public float advancementForgetChance = 0.01f;
	public float randomBlockSelfMineChance = 0.01f;
	public float killedMobRespawnBehindChance = 0.10f;

	/**
	 * A missing file yields defaults that are then written out, creating the file.
	 */
	public static DementiaConfig load() {
		Path configPath = MinecraftDementia.configDirectory().resolve(FILE_NAME);
		DementiaConfig loaded = new DementiaConfig();
		if (Files.exists(configPath)) {
			try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
				// Gson builds the object with the no-arg constructor, so fields absent from the
				// JSON keep their initial defaults.
				DementiaConfig parsed = GSON.fromJson(reader, DementiaConfig.class);
				// An empty file parses to null, in which case the defaults are kept and written.
				if (parsed != null) {
					loaded = parsed;
				}
			} catch (IOException | RuntimeException e) {
				MinecraftDementia.LOGGER.error("Could not read {}; using default chances without overwriting the file", configPath, e);
				// Returns before normalize and save so a file that failed to parse is not
				// overwritten.
				return loaded;
			}
		}
		loaded.normalize();
		loaded.save(configPath);
		return loaded;
	}

	/**
	 * Field-by-field duplicate; any new setting must also be added here or copies will drop it.
	 */
	public DementiaConfig copy() {
		DementiaConfig c = new DementiaConfig();
		c.everyoneAffectedByDefault = everyoneAffectedByDefault;
		c.minedBlockRestoreChance = minedBlockRestoreChance;
		c.placedBlockUndoChance = placedBlockUndoChance;
		c.inventoryStackMoveChance = inventoryStackMoveChance;
		c.containerItemReturnChance = containerItemReturnChance;
		c.advancementForgetChance = advancementForgetChance;
		c.randomBlockSelfMineChance = randomBlockSelfMineChance;
		c.killedMobRespawnBehindChance = killedMobRespawnBehindChance;
		return c;
	}

	public void save() {
		normalize();
		save(MinecraftDementia.configDirectory().resolve(FILE_NAME));
	}

	/**
	 * Each default passed here matches the field's initializer, so a non-finite value falls back
	 * to the same chance a new config starts with.
	 */
	private void normalize() {
		minedBlockRestoreChance = normalizeChance(minedBlockRestoreChance, 0.20f);
		placedBlockUndoChance = normalizeChance(placedBlockUndoChance, 0.10f);
		inventoryStackMoveChance = normalizeChance(inventoryStackMoveChance, 0.40f);
		containerItemReturnChance = normalizeChance(containerItemReturnChance, 0.30f);
		advancementForgetChance = normalizeChance(advancementForgetChance, 0.01f);
		randomBlockSelfMineChance = normalizeChance(randomBlockSelfMineChance, 0.01f);
		killedMobRespawnBehindChance = normalizeChance(killedMobRespawnBehindChance, 0.10f);
	}

	/**
	 * NaN or infinite values fall back to the default; finite ones are clamped, so 1.5 becomes 1
	 * and -0.2 becomes 0.
	 */
	private static float normalizeChance(float chance, float defaultChance) {
		if (!Float.isFinite(chance)) {
			return defaultChance;
		}
		return Math.max(0f, Math.min(1f, chance));
	}

	private void save(Path configPath) {
		try {
			// Creates the config folder first so writing works on a fresh install.
			Files.createDirectories(configPath.getParent());
			try (Writer writer = Files.newBufferedWriter(configPath, StandardCharsets.UTF_8)) {
				GSON.toJson(this, writer);
			}
		} catch (IOException e) {
			MinecraftDementia.LOGGER.error("Could not write {}", configPath, e);
		}
	}
}
