/*
 * Holds the mod's settings as public fields and persists them with Gson as pretty-printed JSON in
 * the config directory. load parses the file, clamps every chance and writes the result back. If
 * reading fails, it returns defaults and does not save, so a broken file is left untouched. save
 * clamps the chances and writes the same file, and copy gives a detached instance for editing.
 */
package evberia.dementiamod.variant.neoforge.v26_2;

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
	 * Field initializers double as defaults: Gson builds instances through the no-argument
	 * constructor, so keys missing from the JSON keep these values.
	 */
	public boolean everyoneAffectedByDefault = true;
	public float minedBlockRestoreChance = 0.2f;
	public float placedBlockUndoChance = 0.1f;
	public float inventoryStackMoveChance = 0.4f;
	public float containerItemReturnChance = 0.3f;
	public float advancementForgetChance = 0.01f;
	public float randomBlockSelfMineChance = 0.01f;
	public float killedMobRespawnBehindChance = 0.1f;

	public static DementiaConfig load() {
		Path path = MinecraftDementia.configDirectory().resolve(FILE_NAME);
		DementiaConfig config = new DementiaConfig();

		if (Files.exists(path)) {
			try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
				DementiaConfig loaded = GSON.fromJson(reader, DementiaConfig.class);
				// An empty file makes Gson return null, and the defaults are kept then.
				if (loaded != null) {
					config = loaded;
				}
			} catch (IOException | RuntimeException exception) {
				MinecraftDementia.LOGGER.error("Could not read {}; using default chances without overwriting the file", path, exception);
				// Returns before normalize and save so the unreadable file is not overwritten.
				return config;
			}
		}

		config.normalize();
		// Writing back creates the file on first run and adds any fields the file lacked.
		config.save(path);
		return config;
	}

	/**
	 * Copies each field by hand; a new setting must be added here too or copies will carry its
	 * default.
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

	/**
	 * Defaults passed here repeat the field initializers and must be kept in step with them.
	 */
	private void normalize() {
		minedBlockRestoreChance = normalizeChance(minedBlockRestoreChance, 0.2f);
		placedBlockUndoChance = normalizeChance(placedBlockUndoChance, 0.1f);
		inventoryStackMoveChance = normalizeChance(inventoryStackMoveChance, 0.4f);
		containerItemReturnChance = normalizeChance(containerItemReturnChance, 0.3f);
		advancementForgetChance = normalizeChance(advancementForgetChance, 0.01f);
		randomBlockSelfMineChance = normalizeChance(randomBlockSelfMineChance, 0.01f);
		killedMobRespawnBehindChance = normalizeChance(killedMobRespawnBehindChance, 0.1f);
	}

	/**
	 * NaN or infinite values fall back to the default, and the rest are clamped to 0..1. Example:
	 * 1.5 becomes 1, and -0.2 becomes 0.
	 */
	private static float normalizeChance(float chance, float defaultChance) {
		if (!Float.isFinite(chance)) {
			return defaultChance;
		}

		return Math.max(0f, Math.min(1f, chance));
	}

	/**
	 * A write failure is only logged, so callers cannot tell the file was not saved.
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
