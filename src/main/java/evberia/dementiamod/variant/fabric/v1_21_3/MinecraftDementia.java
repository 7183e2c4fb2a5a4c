/*
 * Applies memory-loss effects to players who pass DementiaPlayerAssignments.contains: mined blocks
 * may come back at the price of an item, placed blocks may revert with the item handed back,
 * killed mobs may respawn behind the killer, storage stacks get swapped, items put into tracked
 * containers may drift back, completed advancements get revoked, and nearby blocks get mined into
 * the inventory. Event hooks (onBlockBreak, onUseItemOnBlock, onLivingDeath) queue work in static
 * maps and lists, and tick advances the shared serverTicks counter and drains those queues in a
 * fixed order. Hooks read the static config field directly, so initialize, applyConfig or
 * getConfigSnapshot must have set it first. onServerStopped clears every queue, and removeDementia
 * clears them for one player.
 */
package evberia.dementiamod.variant.fabric.v1_21_3;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1258;
import net.minecraft.class_1263;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_167;
import net.minecraft.class_1703;
import net.minecraft.class_1707;
import net.minecraft.class_174;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_179;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2595;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2985;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3719;
import net.minecraft.class_3730;
import net.minecraft.class_5321;
import net.minecraft.class_8779;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

public final class MinecraftDementia {
	public static final String MOD_ID = "minecraftdementia";
	public static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Radius of the sphere that mineRandomNearbyBlock draws candidate offsets from; an offset is
	 * kept only when its squared length is at most 25.
	 */
	private static final int RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS = 5;
	/**
	 * Random draws per mining roll; if none of them yields a usable block, nothing is mined until
	 * the next roll.
	 */
	private static final int RANDOM_BLOCK_SELECTION_ATTEMPTS = 32;

	/**
	 * Distances behind the player tried in turn by spawnKilledMobBehindPlayer: 3, then 4, then 5
	 * blocks.
	 */
	private static final int MOB_RESPAWN_MIN_DISTANCE_BLOCKS = 3;
	private static final int MOB_RESPAWN_MAX_DISTANCE_BLOCKS = 5;
	/**
	 * Every random delay here is uniform over 40..160 ticks inclusive; the maximum also sets when
	 * pending restorations and disappearances expire.
	 */
	private static final int MIN_RETURN_DELAY_TICKS = 40;
	private static final int MAX_RETURN_DELAY_TICKS = 160;
	/**
	 * Player storage, for copying, shifting, inserting and fitting checks, is the slot range from
	 * this value up to but not including 36.
	 */
	private static final int FIRST_STORAGE_SLOT = class_1661.method_7368();
	private static final int LAST_STORAGE_SLOT_EXCLUSIVE = 36;
	/**
	 * cos 75° is about 0.259, so isLookingAt counts a block as seen when it lies within 75° of the
	 * look direction, a 150° wide cone.
	 */
	private static final double LOOK_CONE_DOT_PRODUCT = Math.cos(Math.toRadians(75.0));
	/**
	 * hasPassiveCriterion checks every criterion's trigger against this set, and a single match
	 * keeps the advancement out of forgetting.
	 */
	private static final Set<class_179<?>> PASSIVE_ADVANCEMENT_TRIGGERS = Set.of(
		class_174.field_1184,
		class_174.field_1187,
		class_174.field_1194,
		class_174.field_1180,
		class_174.field_1195,
		class_174.field_1193,
		class_174.field_33872,
		class_174.field_1200,
		class_174.field_1211,
		class_174.field_35013,
		class_174.field_35014,
		class_174.field_21628,
		class_174.field_19250,
		class_174.field_19251
	);

	/**
	 * Keyed by dimension and position, so a second break at the same spot replaces the first
	 * entry; scheduleRestoration and processPlacementChecks each delete the key from the other
	 * map, so these two paths never leave a position pending in both.
	 */
	private static final Map<RestorationKey, PendingRestoration> PENDING_RESTORATIONS = new HashMap<>();
	private static final Map<RestorationKey, PendingDisappearance> PENDING_DISAPPEARANCES = new HashMap<>();
	/**
	 * Filled by onUseItemOnBlock, then checked and emptied at the start of the next tick, after
	 * the placement has run.
	 */
	private static final List<PlacementCheck> PLACEMENT_CHECKS = new ArrayList<>();
	/**
	 * At most one tracked container per player, holding before-snapshots of the container and of
	 * the player's storage.
	 */
	private static final Map<UUID, ContainerSession> CONTAINER_SESSIONS = new HashMap<>();
	private static final List<PendingContainerReturn> PENDING_CONTAINER_RETURNS = new ArrayList<>();
	/**
	 * Server tick of each player's next roll; a missing entry means the first pass schedules one
	 * random delay ahead instead of rolling at once.
	 */
	private static final Map<UUID, Long> NEXT_INVENTORY_SHIFT = new HashMap<>();
	private static final Map<UUID, Long> NEXT_ADVANCEMENT_FORGET = new HashMap<>();
	private static final Map<UUID, Long> NEXT_RANDOM_BLOCK_MINE = new HashMap<>();
	/**
	 * Players whose client reported an open screen; hasClosedAllInventories fails while a player
	 * is listed here.
	 */
	private static final Set<UUID> CLIENT_OPEN_INVENTORIES = new HashSet<>();

	private static Path configDirectory;
	private static DementiaConfig config;
	/**
	 * Counts tick calls, not world time; every due and expiry tick is compared with it, and it is
	 * reset only together with the queues in onServerStopped.
	 */
	private static long serverTicks;

	private MinecraftDementia() {
	}

	/** Loads persisted config and player assignments. */
	static void initialize(Path directory) {
		configDirectory = directory;
		config = DementiaConfig.load();
		DementiaPlayerAssignments.load();
		LOGGER.info("Dementia gameplay effects are active");
	}

	/** The directory the config files are stored in. */
	static Path configDirectory() {
		return configDirectory;
	}

	/**
	 * Returns a copy of the live config, so callers can edit it without affecting gameplay
	 * until it is applied.
	 */
	public static synchronized DementiaConfig getConfigSnapshot() {
		// Loads lazily when called before initialize has run.
		if (config == null) {
			config = DementiaConfig.load();
		}
		return config.copy();
	}

	public static synchronized void applyConfig(DementiaConfig newConfig) {
		// Saving comes first, so if save throws, the live config keeps its previous value.
		newConfig.save();
		config = newConfig.copy();
	}

	/** Tracks whether the client reports an open inventory screen. */
	static void setInventoryScreenOpen(class_3222 player, boolean open) {
		if (open) {
			CLIENT_OPEN_INVENTORIES.add(player.method_5667());
		} else {
			CLIENT_OPEN_INVENTORIES.remove(player.method_5667());
		}
	}

	static void playerJoined(class_3222 player) {
		// Uses the current name along with the UUID, the same pair that add and remove receive.
		DementiaPlayerAssignments.registerDefault(player.method_5667(), player.method_5477().getString());
	}

	/** Registers /dementia subcommands using Brigadier's requirement tree. */
	static void registerCommands(CommandDispatcher<class_2168> dispatcher) {
		// Builds /dementia add <targets>, /dementia remove <targets> and /dementia list; the
		// method_9259(2) requirement sits on the root, so it gates all three.
		dispatcher.register(class_2170.method_9247("dementia")
			.requires(source -> source.method_9259(2))
			.then(class_2170.method_9247("add")
				.then(class_2170.method_9244("targets", class_2186.method_9308())
					.executes(context -> addDementia(
						context.getSource(),
						class_2186.method_9312(context, "targets")
					))))
			.then(class_2170.method_9247("remove")
				.then(class_2170.method_9244("targets", class_2186.method_9308())
					.executes(context -> removeDementia(
						context.getSource(),
						class_2186.method_9312(context, "targets")
					))))
			.then(class_2170.method_9247("list")
				.executes(context -> listDementiaPlayers(context.getSource()))));
	}

	static void onLivingDeath(class_1297 entity, class_1297 attacker) {
		// Fires only when the dead entity is a class_1308 and the killer is a class_3222, and then
		// only when the roll falls below killedMobRespawnBehindChance (a chance of 0.25 fires on
		// rolls under 0.25).
		if (!(entity instanceof class_1308 killedMob)) {
			return;
		}
		if (!(attacker instanceof class_3222 player)) {
			return;
		}
		if (!hasDementia(player) || player.method_59922().method_43057() >= config.killedMobRespawnBehindChance) {
			return;
		}

		spawnKilledMobBehindPlayer(killedMob, player);
	}

	static void onBlockBreak(
		class_3218 level,
		class_3222 player,
		class_2338 pos,
		class_2680 state
	) {
		// Skips players for whom method_7337 is true, and block states that report method_31709 or
		// carry either of the two listed properties; those states are never scheduled for
		// restoration.
		if (!hasDementia(player) || player.method_7337() || state.method_31709()
			|| state.method_28498(class_2741.field_12533)
			|| state.method_28498(class_2741.field_12483)) {
			return;
		}

		if (level.method_8409().method_43057() >= config.minedBlockRestoreChance) {
			return;
		}

		// With no payment items, tick could never find a slot to charge, so no restoration is
		// queued.
		List<class_1792> paymentItems = getPaymentItems(level, player, pos, state);
		if (paymentItems.isEmpty()) {
			return;
		}
		RestorationKey key = new RestorationKey(level.method_27983(), pos.method_10062());
		scheduleRestoration(level, key, player.method_5667(), state, paymentItems);
	}

	static void onUseItemOnBlock(
		class_3218 level,
		class_3222 player,
		class_1750 context,
		class_1799 stack
	) {
		if (!hasDementia(player) || player.method_7337()
			|| !(stack.method_7909() instanceof class_1747 blockItem)) {
			return;
		}

		// The state at the target position is read before the item is applied;
		// processPlacementChecks later compares against it to tell whether a block was really
		// placed.
		class_2338 pos = context.method_8037().method_10062();
		PLACEMENT_CHECKS.add(new PlacementCheck(
			new RestorationKey(level.method_27983(), pos),
			player.method_5667(),
			blockItem.method_7711(),
			level.method_8320(pos),
			stack.method_46651(1)
		));
	}

	/**
	 * Resetting serverTicks is consistent only because every queue holding tick values is cleared
	 * in the same call.
	 */
	static void onServerStopped() {
		PENDING_RESTORATIONS.clear();
		PENDING_DISAPPEARANCES.clear();
		PLACEMENT_CHECKS.clear();
		CONTAINER_SESSIONS.clear();
		PENDING_CONTAINER_RETURNS.clear();
		NEXT_INVENTORY_SHIFT.clear();
		NEXT_ADVANCEMENT_FORGET.clear();
		NEXT_RANDOM_BLOCK_MINE.clear();
		CLIENT_OPEN_INVENTORIES.clear();
		serverTicks = 0L;
	}

	/**
	 * Counts only players whose assignment actually changed; the command result is at least 1 even
	 * when every target already had the effect.
	 */
	private static int addDementia(class_2168 source, Collection<class_3222> targets) {
		int changed = 0;
		for (class_3222 player : targets) {
			if (DementiaPlayerAssignments.add(player.method_5667(), player.method_5477().getString(), config.everyoneAffectedByDefault)) {
				changed++;
			}
		}

		final int changedCount = changed;
		source.method_9226(() -> class_2561.method_43470("Added dementia to " + changedCount + " player(s)."), true);
		return Math.max(changed, 1);
	}

	private static int removeDementia(class_2168 source, Collection<class_3222> targets) {
		int changed = 0;
		for (class_3222 player : targets) {
			UUID playerUuid = player.method_5667();
			// Queued effects are purged only when the assignment changed, so nothing scheduled
			// earlier fires after removal; the tick loops also drop entries for unassigned
			// players.
			if (DementiaPlayerAssignments.remove(playerUuid, player.method_5477().getString(), config.everyoneAffectedByDefault)) {
				changed++;
				clearQueuedEffects(playerUuid);
			}
		}

		final int changedCount = changed;
		source.method_9226(() -> class_2561.method_43470("Removed dementia from " + changedCount + " player(s)."), true);
		return Math.max(changed, 1);
	}

	private static int listDementiaPlayers(class_2168 source) {
		List<String> names = DementiaPlayerAssignments.names(config.everyoneAffectedByDefault);
		final String message = names.isEmpty()
			? "No players currently have dementia."
			: "Players with dementia: " + String.join(", ", names);
		source.method_9226(() -> class_2561.method_43470(message), false);
		return 1;
	}

	private static boolean hasDementia(class_3222 player) {
		return DementiaPlayerAssignments.contains(player.method_5667(), config.everyoneAffectedByDefault);
	}

	/**
	 * Drops every queued or scheduled entry owned by the player across all nine collections except
	 * CLIENT_OPEN_INVENTORIES, which still tracks screen state.
	 */
	private static void clearQueuedEffects(UUID playerUuid) {
		PENDING_RESTORATIONS.values().removeIf(pending -> pending.playerUuid.equals(playerUuid));
		PENDING_DISAPPEARANCES.values().removeIf(pending -> pending.playerUuid.equals(playerUuid));
		PLACEMENT_CHECKS.removeIf(check -> check.playerUuid.equals(playerUuid));
		CONTAINER_SESSIONS.remove(playerUuid);
		PENDING_CONTAINER_RETURNS.removeIf(pending -> pending.playerUuid.equals(playerUuid));
		NEXT_INVENTORY_SHIFT.remove(playerUuid);
		NEXT_ADVANCEMENT_FORGET.remove(playerUuid);
		NEXT_RANDOM_BLOCK_MINE.remove(playerUuid);
	}

	/** Respawns the mob a few blocks behind the player, at the first free spot found. */
	private static void spawnKilledMobBehindPlayer(class_1308 killedMob, class_3222 player) {
		class_3218 level = player.method_51469();
		// Only respawns in the killer's own level; a mob killed in another level is left alone.
		if (killedMob.method_37908() != level) {
			return;
		}

		class_243 look = player.method_5720();
		class_243 horizontalLook = new class_243(look.field_1352, 0.0D, look.field_1350);
		// Looking straight up or down leaves no horizontal direction, so "behind" is undefined and
		// nothing spawns.
		if (horizontalLook.method_1027() < 0.0001D) {
			return;
		}
		horizontalLook = horizontalLook.method_1029();

		// A fresh entity of the killed mob's type is created; any result that is not a class_1308
		// is abandoned.
		class_1297 createdEntity = killedMob.method_5864().method_5883(level, class_3730.field_16467);
		if (!(createdEntity instanceof class_1308 returningMob)) {
			return;
		}

		// At each distance, heights are tried in the order 0, +1, -1, +2, -2, so up to 15 spots
		// are tested; for a player facing +X they lie at x-3, x-4 and x-5.
		int[] verticalOffsets = {0, 1, -1, 2, -2};
		for (int distance = MOB_RESPAWN_MIN_DISTANCE_BLOCKS; distance <= MOB_RESPAWN_MAX_DISTANCE_BLOCKS; distance++) {
			double spawnX = player.method_23317() - horizontalLook.field_1352 * distance;
			double spawnZ = player.method_23321() - horizontalLook.field_1350 * distance;

			for (int verticalOffset : verticalOffsets) {
				double spawnY = player.method_23318() + verticalOffset;
				returningMob.method_5808(spawnX, spawnY, spawnZ, player.method_36454(), 0.0F);
				class_238 spawnBox = returningMob.method_5829();
				// Rejects spots where method_8587 reports the box as not free.
				if (!level.method_8587(returningMob, spawnBox)) {
					continue;
				}
				// Also rejects boxes touching the player's box grown by one block, so the mob
				// never appears inside or against the player; if all 15 spots fail, the created
				// entity is never added.
				if (spawnBox.method_994(player.method_5829().method_1014(1.0D))) {
					continue;
				}

				class_2338 spawnPos = returningMob.method_24515();
				// method_5943 runs with the local difficulty at the chosen block before the entity
				// is added to the level.
				returningMob.method_5943(level, level.method_8404(spawnPos), class_3730.field_16467, null);
				level.method_8649(returningMob);
				return;
			}
		}
	}

	static void tick(MinecraftServer server) {
		// Placement checks run first, so placements from the previous tick become disappearances;
		// restorations are processed next and disappearances last.
		serverTicks++;
		processPlacementChecks(server);
		processHiddenInventoryEffects(server);
		processAdvancementForgetting(server);
		processRandomBlockSelfMining(server);

		Iterator<PendingRestoration> iterator = PENDING_RESTORATIONS.values().iterator();
		while (iterator.hasNext()) {
			PendingRestoration pending = iterator.next();
			// Not yet due; the entry stays untouched.
			if (serverTicks < pending.returnAfterTick) {
				continue;
			}

			class_3218 level = server.method_3847(pending.key.level);
			class_3222 player = server.method_3760().method_14602(pending.playerUuid);
			if (!DementiaPlayerAssignments.contains(pending.playerUuid, config.everyoneAffectedByDefault)) {
				iterator.remove();
				continue;
			}
			// A missing level or offline player keeps the entry until expiry. Example: scheduled
			// at tick 1000 with delay 60, it is due at 1060 and expires at 1160, so blocked
			// attempts retry each tick until then.
			if (level == null || player == null) {
				if (serverTicks >= pending.expireAfterTick) {
					iterator.remove();
				}
				continue;
			}

			class_2338 pos = pending.key.pos;
			// If the spot is unloaded or no longer empty, the restoration is dropped at once
			// rather than overwrite whatever is there now.
			if (!level.method_22340(pos) || !level.method_8320(pos).method_26215()) {
				iterator.remove();
				continue;
			}

			boolean expired = serverTicks >= pending.expireAfterTick;
			if (player.method_37908() != level) {
				if (expired) {
					iterator.remove();
				}
				continue;
			}
			// Waits while the player is looking at the spot or any player's box comes within one
			// block of it.
			if (isLookingAt(player, pos) || isAnyPlayerWithinSafetyRadius(server, level, pos)) {
				if (expired) {
					iterator.remove();
				}
				continue;
			}

			// The player must hold one of the payment items somewhere; otherwise the block waits
			// until expiry.
			int paymentSlot = findItemSlot(player, pending.paymentItems);
			if (paymentSlot == -1) {
				if (expired) {
					iterator.remove();
				}
				continue;
			}

			class_2680 state = pending.state;
			// A state that fails method_26184 at this position is dropped, never forced in.
			if (!state.method_26184(level, pos)) {
				iterator.remove();
				continue;
			}

			// Flag 3 is passed to method_8652; payment is taken only when the set succeeds, but
			// the entry is removed either way.
			if (level.method_8652(pos, state, 3)) {
				consumeOne(player, paymentSlot);
			}
			iterator.remove();
		}
		processPendingDisappearances(server);
	}

	private static void scheduleRestoration(
		class_3218 level,
		RestorationKey key,
		UUID playerId,
		class_2680 state,
		List<class_1792> paymentItems
	) {
		// Delay is 40 + nextInt(121), so 40..160 ticks, while expiry is fixed at 160; with a delay
		// of 160, the first blocked attempt already expires the entry.
		int delay = MIN_RETURN_DELAY_TICKS + level.method_8409().method_43048(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
		PENDING_DISAPPEARANCES.remove(key);
		PENDING_RESTORATIONS.put(key, new PendingRestoration(
			key,
			playerId,
			state,
			paymentItems,
			serverTicks + delay,
			serverTicks + MAX_RETURN_DELAY_TICKS
		));
	}

	private static void processAdvancementForgetting(MinecraftServer server) {
		for (class_3222 player : server.method_3760().method_14571()) {
			if (!hasDementia(player)) {
				continue;
			}

			// Players without dementia keep whatever entry they had; it is neither advanced nor
			// removed.
			Long scheduledForget = NEXT_ADVANCEMENT_FORGET.get(player.method_5667());
			long nextForget = scheduledForget == null
				? serverTicks + randomDelay(player)
				: scheduledForget;
			if (serverTicks >= nextForget) {
				if (player.method_59922().method_43057() < config.advancementForgetChance) {
					forgetRandomCompletedAdvancement(server, player);
				}
				// Rescheduled after every due check, whether or not the roll succeeded.
				nextForget = serverTicks + randomDelay(player);
			}
			NEXT_ADVANCEMENT_FORGET.put(player.method_5667(), nextForget);
		}
	}

	private static void forgetRandomCompletedAdvancement(MinecraftServer server, class_3222 player) {
		class_2985 tracker = player.method_14236();
		List<class_8779> completedAdvancements = new ArrayList<>();
		for (class_8779 advancement : server.method_3851().method_12893()) {
			// Advancements whose comp_1913 is empty are never candidates.
			if (advancement.comp_1920().comp_1913().isEmpty()) {
				continue;
			}
			// Advancements with passive triggers would simply be granted again, so they are skipped.
			if (hasPassiveCriterion(advancement)) {
				continue;
			}
			class_167 progress = tracker.method_12882(advancement);
			// Needs method_740 to be true and at least one name from method_734, because those
			// names are what gets revoked.
			if (!progress.method_740() || !progress.method_734().iterator().hasNext()) {
				continue;
			}
			completedAdvancements.add(advancement);
		}

		if (completedAdvancements.isEmpty()) {
			return;
		}

		// Picks uniformly among all eligible advancements.
		class_8779 forgotten = completedAdvancements.get(player.method_59922().method_43048(completedAdvancements.size()));
		// Names are copied into a list before revoking, so revoking does not change the iterable
		// being walked.
		List<String> completedCriteria = new ArrayList<>();
		for (String criterion : tracker.method_12882(forgotten).method_734()) {
			completedCriteria.add(criterion);
		}
		for (String criterion : completedCriteria) {
			tracker.method_12883(forgotten, criterion);
		}
	}

	private static boolean hasPassiveCriterion(class_8779 advancement) {
		return advancement.comp_1920().comp_1915().values().stream()
			.anyMatch(criterion -> PASSIVE_ADVANCEMENT_TRIGGERS.contains(criterion.comp_1923()));
	}

	private static void processRandomBlockSelfMining(MinecraftServer server) {
		for (class_3222 player : server.method_3760().method_14571()) {
			// While a screen is open the stored due tick is left as it is, so a roll that fell due
			// during that time fires on the first tick after all screens close.
			if (!hasDementia(player) || !hasClosedAllInventories(player)) {
				continue;
			}

			Long scheduledMine = NEXT_RANDOM_BLOCK_MINE.get(player.method_5667());
			long nextMine = scheduledMine == null
				? serverTicks + randomDelay(player)
				: scheduledMine;
			if (serverTicks >= nextMine) {
				if (player.method_59922().method_43057() < config.randomBlockSelfMineChance) {
					mineRandomNearbyBlock(player);
				}
				nextMine = serverTicks + randomDelay(player);
			}
			NEXT_RANDOM_BLOCK_MINE.put(player.method_5667(), nextMine);
		}
	}

	private static void mineRandomNearbyBlock(class_3222 player) {
		class_3218 level = player.method_51469();
		class_2338 center = player.method_24515();
		int radius = RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS;
		for (int attempt = 0; attempt < RANDOM_BLOCK_SELECTION_ATTEMPTS; attempt++) {
			// Each offset is uniform over -5..5.
			int offsetX = player.method_59922().method_43048(radius * 2 + 1) - radius;
			int offsetY = player.method_59922().method_43048(radius * 2 + 1) - radius;
			int offsetZ = player.method_59922().method_43048(radius * 2 + 1) - radius;
			// Keeps points inside the sphere: (3, 4, 0) gives 25 and is kept, (3, 3, 3) gives 27
			// and is skipped.
			if (offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ > radius * radius) {
				continue;
			}

			class_2338 pos = center.method_10069(offsetX, offsetY, offsetZ);
			// The block must be loaded, pass method_8505 for this player, and be outside the look
			// cone, so it vanishes unseen.
			if (!level.method_22340(pos) || !level.method_8505(player, pos) || isLookingAt(player, pos)) {
				continue;
			}

			class_2680 state = level.method_8320(pos);
			// Skips empty states, states with a negative method_26214 value, and the same state
			// kinds onBlockBreak excludes.
			if (state.method_26215() || state.method_26214(level, pos) < 0.0F
				|| state.method_31709()
				|| state.method_28498(class_2741.field_12533)
				|| state.method_28498(class_2741.field_12483)) {
				continue;
			}

			// Drops are computed with the stack from method_6047, as if the player had broken the
			// block with it.
			List<class_1799> drops = class_2248.method_9609(
				state,
				level,
				pos,
				null,
				player,
				player.method_6047()
			);
			drops = drops.stream()
				.filter(stack -> !stack.method_7960())
				.map(class_1799::method_7972)
				.toList();
			// Mines only when every drop fits into storage, so nothing spills into the world;
			// otherwise the next candidate is tried.
			if (drops.isEmpty() || !canFitAllInPlayerStorage(player, drops)) {
				continue;
			}

			// Drops go into the inventory only if method_8650 reports the removal; either way this
			// return ends the roll after the first fully eligible block.
			if (level.method_8650(pos, false)) {
				for (class_1799 drop : drops) {
					insertIntoRandomPlayerStorage(player, drop);
				}
				player.method_31548().method_5431();
				player.field_7512.method_7623();
			}
			return;
		}
	}

	/**
	 * Simulates insertion on a separate list: matching stacks are topped up first, then empty
	 * slots are filled. The list carries over between drops, so two 64-item drops cannot both
	 * claim a single empty slot.
	 */
	private static boolean canFitAllInPlayerStorage(class_3222 player, List<class_1799> insertedStacks) {
		List<class_1799> simulatedStorage = copyPlayerStorage(player);
		for (class_1799 inserted : insertedStacks) {
			class_1799 remaining = inserted.method_7972();
			for (class_1799 stored : simulatedStorage) {
				if (stored.method_7960() || !class_1799.method_31577(stored, remaining)
					|| stored.method_7947() >= stored.method_7914()) {
					continue;
				}
				int moved = Math.min(remaining.method_7947(), stored.method_7914() - stored.method_7947());
				stored.method_7933(moved);
				remaining.method_7934(moved);
			}
			for (int slot = 0; slot < simulatedStorage.size() && !remaining.method_7960(); slot++) {
				if (simulatedStorage.get(slot).method_7960()) {
					int moved = Math.min(remaining.method_7947(), remaining.method_7914());
					simulatedStorage.set(slot, remaining.method_46651(moved));
					remaining.method_7934(moved);
				}
			}
			if (!remaining.method_7960()) {
				return false;
			}
		}
		return true;
	}

	private static void insertIntoRandomPlayerStorage(class_3222 player, class_1799 insertedStack) {
		List<Integer> slots = new ArrayList<>();
		for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
			slots.add(slot);
		}
		// Fisher–Yates shuffle of the storage slot indices, so topping up and empty-slot filling
		// visit slots in random order.
		for (int index = slots.size() - 1; index > 0; index--) {
			int swapIndex = player.method_59922().method_43048(index + 1);
			int oldValue = slots.get(index);
			slots.set(index, slots.get(swapIndex));
			slots.set(swapIndex, oldValue);
		}

		for (int slot : slots) {
			class_1799 stored = player.method_31548().method_5438(slot);
			if (stored.method_7960() || !class_1799.method_31577(stored, insertedStack)
				|| stored.method_7947() >= stored.method_7914()) {
				continue;
			}
			int moved = Math.min(insertedStack.method_7947(), stored.method_7914() - stored.method_7947());
			stored.method_7933(moved);
			insertedStack.method_7934(moved);
			if (insertedStack.method_7960()) {
				return;
			}
		}
		// Whatever still does not fit stays in insertedStack; both callers check for room before
		// calling.
		for (int slot : slots) {
			if (!player.method_31548().method_5438(slot).method_7960()) {
				continue;
			}
			int moved = Math.min(insertedStack.method_7947(), insertedStack.method_7914());
			player.method_31548().method_5447(slot, insertedStack.method_46651(moved));
			insertedStack.method_7934(moved);
			if (insertedStack.method_7960()) {
				return;
			}
		}
	}

	private static void processHiddenInventoryEffects(MinecraftServer server) {
		for (class_3222 player : server.method_3760().method_14571()) {
			if (!hasDementia(player)) {
				continue;
			}
			// Sessions are tracked before the closed-screen check, because a container session has
			// to start while its screen is open.
			trackContainerSession(player);
			if (!hasClosedAllInventories(player)) {
				continue;
			}

			Long scheduledShift = NEXT_INVENTORY_SHIFT.get(player.method_5667());
			long nextShift = scheduledShift == null
				? serverTicks + randomDelay(player)
				: scheduledShift;
			if (serverTicks >= nextShift) {
				if (player.method_59922().method_43057() < config.inventoryStackMoveChance) {
					moveOneRandomStorageStack(player);
				}
				nextShift = serverTicks + randomDelay(player);
			}
			NEXT_INVENTORY_SHIFT.put(player.method_5667(), nextShift);
		}

		// Container returns are processed once per tick after the player loop, for all queued
		// entries including offline players.
		processPendingContainerReturns(server);
	}

	private static void trackContainerSession(class_3222 player) {
		UUID playerUuid = player.method_5667();
		ContainerSession session = CONTAINER_SESSIONS.get(playerUuid);
		class_1703 currentHandler = player.field_7512;

		// A changed handler ends the session and diffs the container and storage against the
		// snapshots.
		if (session != null && currentHandler != session.handler) {
			queueContainerReturns(player, session);
			CONTAINER_SESSIONS.remove(playerUuid);
		}

		// A new session starts only for a class_1707 whose inventory passes
		// isChestOrBarrelInventory; switching straight between two such containers ends one
		// session and starts the next in the same tick.
		if (!CONTAINER_SESSIONS.containsKey(playerUuid)
			&& currentHandler instanceof class_1707 chestMenu
			&& isChestOrBarrelInventory(chestMenu.method_7629())) {
			CONTAINER_SESSIONS.put(playerUuid, new ContainerSession(
				chestMenu,
				chestMenu.method_7629(),
				copyInventory(chestMenu.method_7629()),
				copyPlayerStorage(player)
			));
		}
	}

	private static boolean isChestOrBarrelInventory(class_1263 inventory) {
		return inventory instanceof class_2595 || inventory instanceof class_3719 || inventory instanceof class_1258;
	}

	private static void queueContainerReturns(class_3222 player, ContainerSession session) {
		List<class_1799> containerAfter = copyInventory(session.inventory);
		List<class_1799> storageAfter = copyPlayerStorage(player);
		List<class_1799> handledTypes = new ArrayList<>();

		// Handles each distinct item type once; handledTypes holds a one-count sample per type for
		// matching.
		for (class_1799 candidate : containerAfter) {
			if (candidate.method_7960() || containsMatchingStack(handledTypes, candidate)) {
				continue;
			}
			handledTypes.add(candidate.method_46651(1));

			// Example: container went from 10 to 30 (20 deposited) and storage from 32 to 8 (24
			// removed), so eligible is 20; a type that only moved within storage or came from
			// slots outside the storage range does not count.
			int deposited = countMatching(containerAfter, candidate) - countMatching(session.containerBefore, candidate);
			int removedFromStorage = countMatching(session.storageBefore, candidate) - countMatching(storageAfter, candidate);
			int eligibleCount = Math.min(deposited, removedFromStorage);
			if (eligibleCount <= 0 || player.method_59922().method_43057() >= config.containerItemReturnChance) {
				continue;
			}

			// The count is capped by the max stack size and then drawn uniformly, e.g. 1..20 in
			// the example above.
			int maxReturn = Math.min(eligibleCount, candidate.method_7914());
			int returnCount = 1 + player.method_59922().method_43048(maxReturn);
			PENDING_CONTAINER_RETURNS.add(new PendingContainerReturn(
				player.method_5667(),
				session.inventory,
				candidate.method_46651(returnCount),
				serverTicks + randomDelay(player)
			));
		}
	}

	private static void processPendingContainerReturns(MinecraftServer server) {
		Iterator<PendingContainerReturn> iterator = PENDING_CONTAINER_RETURNS.iterator();
		while (iterator.hasNext()) {
			PendingContainerReturn pending = iterator.next();
			// Unassigned players' returns are dropped even before they are due.
			if (!DementiaPlayerAssignments.contains(pending.playerUuid, config.everyoneAffectedByDefault)) {
				iterator.remove();
				continue;
			}
			if (serverTicks < pending.returnAfterTick) {
				continue;
			}

			class_3222 player = server.method_3760().method_14602(pending.playerUuid);
			// Offline players or open screens only postpone a return; these entries have no expiry
			// tick.
			if (player == null || !hasClosedAllInventories(player)) {
				continue;
			}
			class_1799 returningStack = pending.returningStack;
			// Dropped when the block entity reports method_11015, when the container holds fewer
			// matching items than the stack, or when storage lacks room.
			if ((pending.inventory instanceof class_2586 blockEntity && blockEntity.method_11015())
				|| countMatching(pending.inventory, returningStack) < returningStack.method_7947()
				|| !canFitInPlayerStorage(player, returningStack)) {
				iterator.remove();
				continue;
			}

			// Takes items out of the container before inserting them in slot order, then marks
			// both inventories changed and syncs the player's own handler.
			removeMatching(pending.inventory, returningStack);
			insertIntoPlayerStorage(player, returningStack.method_7972());
			pending.inventory.method_5431();
			player.method_31548().method_5431();
			player.field_7498.method_7623();
			iterator.remove();
		}
	}

	private static void moveOneRandomStorageStack(class_3222 player) {
		List<Integer> occupiedSlots = new ArrayList<>();
		for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
			if (!player.method_31548().method_5438(slot).method_7960()) {
				occupiedSlots.add(slot);
			}
		}
		if (occupiedSlots.isEmpty()) {
			return;
		}

		// Target is uniform over all storage slots, empty ones included, so a swap with an empty
		// slot is a plain move.
		int sourceSlot = occupiedSlots.get(player.method_59922().method_43048(occupiedSlots.size()));
		int storageSize = LAST_STORAGE_SLOT_EXCLUSIVE - FIRST_STORAGE_SLOT;
		int targetSlot = FIRST_STORAGE_SLOT + player.method_59922().method_43048(storageSize);
		// A target equal to the source is moved one slot on, wrapping from the last slot back to
		// FIRST_STORAGE_SLOT.
		if (targetSlot == sourceSlot) {
			targetSlot = FIRST_STORAGE_SLOT + ((targetSlot - FIRST_STORAGE_SLOT + 1) % storageSize);
		}

		class_1799 sourceStack = player.method_31548().method_5438(sourceSlot);
		class_1799 targetStack = player.method_31548().method_5438(targetSlot);
		player.method_31548().method_5447(sourceSlot, targetStack);
		player.method_31548().method_5447(targetSlot, sourceStack);
		player.method_31548().method_5431();
		player.field_7498.method_7623();
	}

	/**
	 * True only when the current handler field_7512 is the player's own field_7498 and the client
	 * has not reported an open screen.
	 */
	private static boolean hasClosedAllInventories(class_3222 player) {
		return player.field_7512 == player.field_7498
			&& !CLIENT_OPEN_INVENTORIES.contains(player.method_5667());
	}

	private static int randomDelay(class_3222 player) {
		return MIN_RETURN_DELAY_TICKS
			+ player.method_59922().method_43048(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
	}

	/**
	 * Snapshot indexed by slot; countMatching reads it like a live inventory.
	 */
	private static List<class_1799> copyInventory(class_1263 inventory) {
		List<class_1799> copy = new ArrayList<>(inventory.method_5439());
		for (int slot = 0; slot < inventory.method_5439(); slot++) {
			copy.add(inventory.method_5438(slot).method_7972());
		}
		return copy;
	}

	private static List<class_1799> copyPlayerStorage(class_3222 player) {
		List<class_1799> copy = new ArrayList<>(LAST_STORAGE_SLOT_EXCLUSIVE - FIRST_STORAGE_SLOT);
		for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
			copy.add(player.method_31548().method_5438(slot).method_7972());
		}
		return copy;
	}

	private static boolean containsMatchingStack(List<class_1799> stacks, class_1799 searchedStack) {
		for (class_1799 stack : stacks) {
			if (class_1799.method_31577(stack, searchedStack)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Totals the counts of every stack that method_31577 says matches the searched stack; an empty
	 * list gives 0.
	 */
	private static int countMatching(List<class_1799> stacks, class_1799 searchedStack) {
		int count = 0;
		for (class_1799 stack : stacks) {
			if (class_1799.method_31577(stack, searchedStack)) {
				count += stack.method_7947();
			}
		}
		return count;
	}

	private static int countMatching(class_1263 inventory, class_1799 searchedStack) {
		int count = 0;
		for (int slot = 0; slot < inventory.method_5439(); slot++) {
			class_1799 stack = inventory.method_5438(slot);
			if (class_1799.method_31577(stack, searchedStack)) {
				count += stack.method_7947();
			}
		}
		return count;
	}

	/**
	 * Sums free room until it covers the stack. Example: 40 items with max 64, a matching stack of
	 * 60 adds 4 and an empty slot adds 64, giving 68, which covers 40.
	 */
	private static boolean canFitInPlayerStorage(class_3222 player, class_1799 insertedStack) {
		int capacity = 0;
		for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
			class_1799 stack = player.method_31548().method_5438(slot);
			if (stack.method_7960()) {
				capacity += insertedStack.method_7914();
			} else if (class_1799.method_31577(stack, insertedStack)) {
				capacity += Math.max(0, stack.method_7914() - stack.method_7947());
			}
			if (capacity >= insertedStack.method_7947()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes from the first matching slots onward until the count is met; the caller has already
	 * checked that enough matching items exist.
	 */
	private static void removeMatching(class_1263 inventory, class_1799 removedStack) {
		int remaining = removedStack.method_7947();
		for (int slot = 0; slot < inventory.method_5439() && remaining > 0; slot++) {
			class_1799 stack = inventory.method_5438(slot);
			if (class_1799.method_31577(stack, removedStack)) {
				int removed = Math.min(remaining, stack.method_7947());
				inventory.method_5434(slot, removed);
				remaining -= removed;
			}
		}
	}

	/**
	 * Same two passes as insertIntoRandomPlayerStorage, but in ascending slot order.
	 */
	private static void insertIntoPlayerStorage(class_3222 player, class_1799 insertedStack) {
		for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE && !insertedStack.method_7960(); slot++) {
			class_1799 stack = player.method_31548().method_5438(slot);
			if (stack.method_7960() || !class_1799.method_31577(stack, insertedStack)
				|| stack.method_7947() >= stack.method_7914()) {
				continue;
			}
			int moved = Math.min(insertedStack.method_7947(), stack.method_7914() - stack.method_7947());
			stack.method_7933(moved);
			insertedStack.method_7934(moved);
		}
		for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE && !insertedStack.method_7960(); slot++) {
			if (!player.method_31548().method_5438(slot).method_7960()) {
				continue;
			}
			int moved = Math.min(insertedStack.method_7947(), insertedStack.method_7914());
			player.method_31548().method_5447(slot, insertedStack.method_46651(moved));
			insertedStack.method_7934(moved);
		}
	}

	private static List<class_1792> getPaymentItems(
		class_3218 level,
		class_1657 player,
		class_2338 pos,
		class_2680 state
	) {
		// Distinct item types in first-seen order; holding any one of them pays for the
		// restoration.
		Set<class_1792> paymentItems = new LinkedHashSet<>();
		for (class_1799 drop : class_2248.method_9609(state, level, pos, null, player, player.method_6047())) {
			if (!drop.method_7960()) {
				paymentItems.add(drop.method_7909());
			}
		}

		// The block's own item is accepted too, unless it is class_1802.field_8162.
		class_1792 originalBlockItem = state.method_26204().method_8389();
		if (originalBlockItem != class_1802.field_8162) {
			paymentItems.add(originalBlockItem);
		}
		return List.copyOf(paymentItems);
	}

	/** Runs after block placement is complete, then schedules a compensated hidden removal when due. */
	private static void processPlacementChecks(MinecraftServer server) {
		for (PlacementCheck check : PLACEMENT_CHECKS) {
			if (!DementiaPlayerAssignments.contains(check.playerUuid, config.everyoneAffectedByDefault)) {
				continue;
			}

			class_3218 level = server.method_3847(check.key.level);
			if (level == null) {
				continue;
			}

			class_2338 pos = check.key.pos;
			class_2680 placedState = level.method_8320(pos);
			// Skips when the state is unchanged (nothing was placed), when it is a different block
			// than the item places, when it is a state kind excluded elsewhere, or when the roll
			// fails.
			if (placedState.equals(check.previousState) || placedState.method_26204() != check.expectedBlock
				|| placedState.method_31709()
				|| placedState.method_28498(class_2741.field_12533)
				|| placedState.method_28498(class_2741.field_12483)
				|| level.method_8409().method_43057() >= config.placedBlockUndoChance) {
				continue;
			}

			int delay = MIN_RETURN_DELAY_TICKS + level.method_8409()
				.method_43048(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
			// Clears any restoration pending at the same spot, so the two effects never both act
			// on one position.
			PENDING_RESTORATIONS.remove(check.key);
			PENDING_DISAPPEARANCES.put(check.key, new PendingDisappearance(
				check.key,
				check.playerUuid,
				placedState,
				check.previousState,
				check.returnedStack,
				serverTicks + delay,
				serverTicks + MAX_RETURN_DELAY_TICKS
			));
		}
		// Every check is evaluated exactly once, so the list is emptied even for skipped checks.
		PLACEMENT_CHECKS.clear();
	}

	/** Removes a hidden placement only after the new block has actually survived for the timer. */
	private static void processPendingDisappearances(MinecraftServer server) {
		Iterator<PendingDisappearance> iterator = PENDING_DISAPPEARANCES.values().iterator();
		while (iterator.hasNext()) {
			PendingDisappearance pending = iterator.next();
			if (serverTicks < pending.returnAfterTick) {
				continue;
			}

			class_3218 level = server.method_3847(pending.key.level);
			class_3222 player = server.method_3760().method_14602(pending.playerUuid);
			if (!DementiaPlayerAssignments.contains(pending.playerUuid, config.everyoneAffectedByDefault)) {
				iterator.remove();
				continue;
			}
			if (level == null || player == null) {
				if (serverTicks >= pending.expireAfterTick) {
					iterator.remove();
				}
				continue;
			}

			class_2338 pos = pending.key.pos;
			// Dropped when the spot is unloaded or no longer holds exactly the placed state, for
			// example after the player broke it.
			if (!level.method_22340(pos) || !level.method_8320(pos).equals(pending.placedState)) {
				iterator.remove();
				continue;
			}

			boolean expired = serverTicks >= pending.expireAfterTick;
			// Unlike restoration, this also waits while any screen is open, and it does not check
			// for nearby players.
			if (player.method_37908() != level || isLookingAt(player, pos) || !hasClosedAllInventories(player)) {
				if (expired) {
					iterator.remove();
				}
				continue;
			}

			// Only a successful revert hands back the item, into a random storage slot or through
			// method_7328 when storage has no room.
			if (level.method_8652(pos, pending.previousState, 3)) {
				class_1799 returnedStack = pending.returnedStack.method_7972();
				if (canFitInPlayerStorage(player, returnedStack)) {
					insertIntoRandomPlayerStorage(player, returnedStack);
					player.method_31548().method_5431();
				} else {
					player.method_7328(returnedStack, false);
				}
				player.field_7512.method_7623();
			}
			iterator.remove();
		}
	}

	private static boolean isLookingAt(class_3222 player, class_2338 pos) {
		class_243 eyePos = player.method_33571();
		class_243 toBlock = class_243.method_24953(pos).method_1020(eyePos);
		// An eye position within 0.01 blocks of the block centre counts as looking at it, since
		// that direction cannot be normalized.
		if (toBlock.method_1027() < 0.0001D) {
			return true;
		}

		class_243 lookDirection = player.method_5720();
		return lookDirection.method_1026(toBlock.method_1029()) >= LOOK_CONE_DOT_PRODUCT;
	}

	private static boolean isAnyPlayerWithinSafetyRadius(MinecraftServer server, class_3218 level, class_2338 pos) {
		// The block's box grown by one in every direction gives a 3×3×3 region; any player in the
		// same level whose box intersects it blocks the restoration.
		class_238 blockSafetyVolume = new class_238(pos).method_1014(1.0D);
		for (class_3222 nearbyPlayer : server.method_3760().method_14571()) {
			if (nearbyPlayer.method_37908() == level && nearbyPlayer.method_5829().method_994(blockSafetyVolume)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Scans slots 0..35 in order, including those below FIRST_STORAGE_SLOT, then slot 40; returns
	 * -1 if none holds an accepted item.
	 */
	private static int findItemSlot(class_3222 player, List<class_1792> acceptedItems) {
		for (int slot = 0; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
			if (acceptedItems.contains(player.method_31548().method_5438(slot).method_7909())) {
				return slot;
			}
		}

		if (acceptedItems.contains(player.method_31548().method_5438(40).method_7909())) {
			return 40;
		}

		return -1;
	}

	/**
	 * Takes one item from the slot, marks the inventory changed and syncs the current handler.
	 */
	private static void consumeOne(class_3222 player, int slot) {
		player.method_31548().method_5438(slot).method_7934(1);
		player.method_31548().method_5431();
		player.field_7512.method_7623();
	}

	/**
	 * Record equality on dimension plus position is what makes this usable as the key of both
	 * pending maps.
	 */
	private record RestorationKey(class_5321<class_1937> level, class_2338 pos) {
	}

	private record BreakCheck(
		RestorationKey key,
		UUID playerUuid,
		class_2680 state,
		List<class_1792> paymentItems
	) {
	}

	/**
	 * Due at returnAfterTick; once expireAfterTick is reached, the next blocked attempt drops it.
	 */
	private record PendingRestoration(
		RestorationKey key,
		UUID playerUuid,
		class_2680 state,
		List<class_1792> paymentItems,
		long returnAfterTick,
		long expireAfterTick
	) {
	}

	private record PlacementCheck(
		RestorationKey key,
		UUID playerUuid,
		class_2248 expectedBlock,
		class_2680 previousState,
		class_1799 returnedStack
	) {
	}

	private record PendingDisappearance(
		RestorationKey key,
		UUID playerUuid,
		class_2680 placedState,
		class_2680 previousState,
		class_1799 returnedStack,
		long returnAfterTick,
		long expireAfterTick
	) {
	}

	/**
	 * The handler reference is compared by identity each tick to detect when the container is
	 * closed.
	 */
	private record ContainerSession(
		class_1703 handler,
		class_1263 inventory,
		List<class_1799> containerBefore,
		List<class_1799> storageBefore
	) {
	}

	/**
	 * Has no expiry; it waits until the player is online with screens closed, or until the checks
	 * drop it.
	 */
	private record PendingContainerReturn(
		UUID playerUuid,
		class_1263 inventory,
		class_1799 returningStack,
		long returnAfterTick
	) {
	}
}
