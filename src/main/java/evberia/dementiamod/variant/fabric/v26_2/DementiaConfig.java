/*
 * Keeps the mod's chance settings and the "everyone affected by default" flag in a pretty-printed
 * JSON file in the config directory. load reads the file with Gson, or falls back to the field
 * defaults, then clamps every chance into 0..1 and writes the result back. When the file cannot be
 * parsed, defaults are returned and the file is left untouched. save normalizes and rewrites the
 * current instance, and copy gives a separate instance with the same values.
 */
package evberia.dementiamod.variant.fabric.v26_2;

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
	 * Each chance is a probability from 0 to 1 once normalize has run, and each initializer here
	 * is also the fallback passed to normalizeChance.
	 */
	public boolean everyoneAffectedByDefault = true;
	public float minedBlockRestoreChance = 0.20F;
	public float placedBlockUndoChance = 0.10F;
	public float inventoryStackMoveChance = 0.40F;
	public float containerItemReturnChance = 0.30F;
	public float advancementForgetChance = 0.01F;
	public float randomBlockSelfMineChance = 0.01F;
	public float killedMobRespawnBehindChance = 0.10F;

	/**
	 * A missing file is created here, because the default instance falls through to normalize and
	 * save.
	 */
	public static DementiaConfig load() {
		Path configPath = MinecraftDementia.configDirectory().resolve(FILE_NAME);
		DementiaConfig config = new DementiaConfig();

		if (Files.exists(configPath)) {
			try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
				// Gson returns null for an empty file, which keeps the defaults. Because the class
				// has a no-arg constructor, fields absent from the JSON keep their initial values.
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
				// Returning before save keeps the unreadable file intact for the user to repair;
				// the default values are already within range.
				return config;
			}
		}

		config.normalize();
		config.save(configPath);
		return config;
	}

	/**
	 * Copies every field one by one, so a field added to the class must also be added here or the
	 * copy silently keeps its default.
	 */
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
	 * Non-finite input such as NaN or infinity gets the default, and finite values are clamped, so
	 * 1.5 becomes 1.0 and -0.2 becomes 0.0.
	 */
	private static float normalizeChance(float chance, float defaultChance) {
		if (!Float.isFinite(chance)) {
			return defaultChance;
		}
		return Math.max(0.0F, Math.min(1.0F, chance));
	}

	/**
	 * Write failures are only logged, so the in-memory values stay in effect even when they did
	 * not reach disk.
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
