/*
 * Holds the mod's eight settings and persists them as pretty-printed JSON via Gson in the mod
 * config directory. load() starts from the field defaults, overlays whatever the file holds,
 * clamps every chance to 0..1 and writes the result back. When reading fails, it returns the
 * defaults and leaves the file alone. save() applies the same clamping before writing, and copy()
 * gives a separate instance so that edits to one do not change the other.
 */
package evberia.dementiamod.variant.fabric.v1_21_6;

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
	 * Field names double as JSON keys; Gson builds the object through the no-argument constructor,
	 * so keys missing from the file keep these initial values.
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
				// Gson returns null for an empty file; the defaults are then kept and written out
				// below.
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
				// Skips normalize and save so that an unreadable file is not replaced with
				// defaults.
				return config;
			}
		}
		config.normalize();
		// Writing back after each successful load fills in missing keys and stores the clamped
		// values.
		config.save(configPath);
		return config;
	}

	/**
	 * A new field must be copied here as well as clamped in normalize, or copies will revert it to
	 * its default.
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
		this.normalize();
		this.save(MinecraftDementia.configDirectory().resolve(FILE_NAME));
	}

	private void normalize() {
		this.minedBlockRestoreChance = normalizeChance(this.minedBlockRestoreChance, 0.20F);
		this.placedBlockUndoChance = normalizeChance(this.placedBlockUndoChance, 0.10F);
		this.inventoryStackMoveChance = normalizeChance(this.inventoryStackMoveChance, 0.40F);
		this.containerItemReturnChance = normalizeChance(this.containerItemReturnChance, 0.30F);
		this.advancementForgetChance = normalizeChance(this.advancementForgetChance, 0.01F);
		this.randomBlockSelfMineChance = normalizeChance(this.randomBlockSelfMineChance, 0.01F);
		this.killedMobRespawnBehindChance = normalizeChance(this.killedMobRespawnBehindChance, 0.10F);
	}

	/**
	 * Non-finite values (NaN or infinity) fall back to the field's default; others are clamped,
	 * e.g. 1.5 becomes 1.0 and -0.2 becomes 0.0.
	 */
	private static float normalizeChance(float chance, float defaultChance) {
		if (!Float.isFinite(chance)) {
			return defaultChance;
		}
		return Math.max(0.0F, Math.min(1.0F, chance));
	}

	private void save(Path configPath) {
		try {
			// Creates the config directory if needed; a write failure is only logged, and the
			// in-memory values stay in use.
			Files.createDirectories(configPath.getParent());
			try (Writer writer = Files.newBufferedWriter(configPath, StandardCharsets.UTF_8)) {
				GSON.toJson(this, writer);
			}
		} catch (IOException exception) {
			MinecraftDementia.LOGGER.error("Could not write {}", configPath, exception);
		}
	}
}
