/*
 * Applies server-side "dementia" effects to assigned players: mined blocks come back for a payment
 * item, placed blocks are undone, storage stacks get swapped, items put into chests drift back,
 * completed advancements are revoked, nearby blocks get mined into the inventory, and killed mobs
 * reappear behind the killer. The event hooks (onBlockBreak, onUseItemOnBlock, onLivingDeath) only
 * record what happened or act at once. tick runs once per server tick, advances serverTicks,
 * resolves last tick's recorded checks against the world, and drains the timed queues, all of
 * which are keyed to serverTicks. All state lives in static maps and lists shared across calls and
 * wiped by onServerStopped. initialize must run before any event, because hasDementia reads config
 * directly.
 */
package evberia.dementiamod.variant.neoforge.v26_1_1;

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

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public final class MinecraftDementia {
	public static final String MOD_ID = "minecraftdementia";
	public static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Radius of the sphere around the player's block position that mineRandomNearbyBlock samples
	 * from.
	 */
	private static final int RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS = 5;
	/**
	 * Number of random positions tried per self-mining event before it gives up without mining
	 * anything.
	 */
	private static final int RANDOM_BLOCK_SELECTION_ATTEMPTS = 32;

	/**
	 * Together with the maximum below, spawnKilledMobBehindPlayer tries distances 3, 4 and 5
	 * behind the player, in that order.
	 */
	private static final int MOB_RESPAWN_MIN_DISTANCE_BLOCKS = 3;

	private static final int MOB_RESPAWN_MAX_DISTANCE_BLOCKS = 5;
	/**
	 * Shared delay window in ticks. nextInt(160 - 40 + 1) yields 0..120, so delays are 40..160
	 * inclusive. MAX also sets how long pending restorations and disappearances may wait before
	 * they expire.
	 */
	private static final int MIN_RETURN_DELAY_TICKS = 40;

	private static final int MAX_RETURN_DELAY_TICKS = 160;

	/**
	 * Storage helpers only touch slots from here up to 36. Slots below this index, the hotbar
	 * selection range, are never shuffled, filled or snapshotted; findItemSlot is the one method
	 * that also scans them.
	 */
	private static final int FIRST_STORAGE_SLOT = Inventory.getSelectionSize();

	private static final int LAST_STORAGE_SLOT_EXCLUSIVE = 36;

	/**
	 * cos(75°) is about 0.2588. A block counts as looked at when the direction to it is within 75°
	 * of the look vector, which is a cone 150° wide.
	 */
	private static final double LOOK_CONE_DOT_PRODUCT = Math.cos(Math.toRadians(75.0));

	private static Path configDirectory;

	private static DementiaConfig config;

	/**
	 * An advancement with any criterion on one of these triggers is never chosen by
	 * forgetRandomCompletedAdvancement.
	 */
	private static final Set<CriterionTrigger<?>> PASSIVE_ADVANCEMENT_TRIGGERS = Set.of(
			CriteriaTriggers.IMPOSSIBLE,
			CriteriaTriggers.TICK,
			CriteriaTriggers.LOCATION,
			CriteriaTriggers.ENTER_BLOCK,
			CriteriaTriggers.INVENTORY_CHANGED,
			CriteriaTriggers.EFFECTS_CHANGED,
			CriteriaTriggers.USING_ITEM,
			CriteriaTriggers.LEVITATION,
			CriteriaTriggers.NETHER_TRAVEL,
			CriteriaTriggers.FALL_FROM_HEIGHT,
			CriteriaTriggers.RIDE_ENTITY_IN_LAVA_TRIGGER,
			CriteriaTriggers.HONEY_BLOCK_SLIDE,
			CriteriaTriggers.RAID_WIN,
			CriteriaTriggers.RAID_OMEN
	);

	/**
	 * Both maps are keyed by dimension plus position, so each position holds at most one entry per
	 * map. Scheduling a restoration removes a disappearance at the same key, and the reverse also
	 * holds, so a position never holds both.
	 */
	private static final Map<RestorationKey, PendingRestoration> PENDING_RESTORATIONS = new HashMap<>();
	private static final Map<RestorationKey, PendingDisappearance> PENDING_DISAPPEARANCES = new HashMap<>();
	/**
	 * Filled by the event hooks and drained and cleared on the next tick, so each check is
	 * evaluated exactly once.
	 */
	private static final List<BreakCheck> BREAK_CHECKS = new ArrayList<>();
	private static final List<PlacementCheck> PLACEMENT_CHECKS = new ArrayList<>();
	/**
	 * At most one tracked chest or barrel session per player, holding snapshots taken when the
	 * container was opened.
	 */
	private static final Map<UUID, ContainerSession> CONTAINER_SESSIONS = new HashMap<>();
	private static final List<PendingContainerReturn> PENDING_CONTAINER_RETURNS = new ArrayList<>();
	/**
	 * Next due tick for each periodic per-player effect. A missing entry means the player has not
	 * been scheduled yet; the first pass only schedules and does not roll.
	 */
	private static final Map<UUID, Long> NEXT_INVENTORY_SHIFT = new HashMap<>();
	private static final Map<UUID, Long> NEXT_ADVANCEMENT_FORGET = new HashMap<>();
	private static final Map<UUID, Long> NEXT_RANDOM_BLOCK_MINE = new HashMap<>();
	/**
	 * UUIDs whose client reported the inventory screen open through setInventoryScreenOpen;
	 * membership blocks every effect gated by hasClosedAllInventories.
	 */
	private static final Set<UUID> CLIENT_OPEN_INVENTORIES = new HashSet<>();

	/**
	 * Incremented only by tick and reset by onServerStopped. Every scheduled returnAfterTick and
	 * expireAfterTick is compared against it.
	 */
	private static long serverTicks;

	private MinecraftDementia() {
	}

	/**
	 * configDirectory is assigned before the loads run, so configDirectory() already returns it
	 * while they execute.
	 */
	static void initialize(Path directory) {
		configDirectory = directory;
		config = DementiaConfig.load();
		DementiaPlayerAssignments.load();
		LOGGER.info("Dementia gameplay effects are active");
	}

	static Path configDirectory() {
		return configDirectory;
	}

	/**
	 * Loads lazily if initialize has not run. Returns a copy, so edits by the caller have no
	 * effect until they are passed back through applyConfig.
	 */
	public static synchronized DementiaConfig getConfigSnapshot() {
		if (config == null) {
			config = DementiaConfig.load();
		}

		return config.copy();
	}

	/**
	 * Saves first and swaps in a copy only afterwards, so if save throws the live config is
	 * unchanged. Later edits to newConfig by the caller do not reach the live config.
	 */
	public static synchronized void applyConfig(DementiaConfig newConfig) {
		newConfig.save();
		config = newConfig.copy();
	}

	static void setInventoryScreenOpen(ServerPlayer player, boolean open) {
		if (open) {
			CLIENT_OPEN_INVENTORIES.add(player.getUUID());
		} else {
			CLIENT_OPEN_INVENTORIES.remove(player.getUUID());
		}
	}

	static void playerJoined(ServerPlayer player) {
		DementiaPlayerAssignments.registerDefault(player.getUUID(), player.getName().getString());
	}

	/**
	 * Registers /dementia add <targets>, /dementia remove <targets> and /dementia list, all
	 * restricted to sources with gamemaster permission.
	 */
	static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("dementia")
				.requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
				.then(Commands.literal("add")
						.then(Commands.argument("targets", EntityArgument.players())
								.executes(context -> addDementia(
										context.getSource(),
										EntityArgument.getPlayers(context, "targets")
								))
						)
				)
				.then(Commands.literal("remove")
						.then(Commands.argument("targets", EntityArgument.players())
								.executes(context -> removeDementia(
										context.getSource(),
										EntityArgument.getPlayers(context, "targets")
								))
						)
				)
				.then(Commands.literal("list")
						.executes(context -> listDementiaPlayers(context.getSource()))
				)
		);
	}

	/**
	 * Only a Mob killed with a dementia player as the attacker can return. nextFloat is in [0,1),
	 * so a chance of 0 never triggers and a chance of 1 always does.
	 */
	static void onLivingDeath(Entity entity, Entity attacker) {
		if (!(entity instanceof Mob killedMob)) {
			return;
		}

		if (attacker instanceof ServerPlayer player
				&& hasDementia(player)
				&& player.getRandom().nextFloat() < config.killedMobRespawnBehindChance) {
			spawnKilledMobBehindPlayer(killedMob, player);
		}
	}

	/**
	 * Skips creative players, blocks with block entities, two-part blocks and beds. Nothing is
	 * scheduled here; the next tick's processBreakChecks compares the position's state with this
	 * one to learn whether the break really happened.
	 */
	static void onBlockBreak(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state) {
		if (!hasDementia(player)
				|| player.isCreative()
				|| state.hasBlockEntity()
				|| state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
				|| state.hasProperty(BlockStateProperties.BED_PART)) {
			return;
		}

		// Payment items come from the block as it stands at this moment. If it has neither drops
		// nor an item form, it cannot be paid for, so no restoration is ever possible.
		List<Item> paymentItems = getPaymentItems(level, player, pos, state);
		if (paymentItems.isEmpty()) {
			return;
		}

		// immutable() keeps the key stable if the caller reuses a mutable position. Record
		// equality lets the key match later map lookups.
		RestorationKey key = new RestorationKey(level.dimension(), pos.immutable());
		BREAK_CHECKS.add(new BreakCheck(
				key,
				player.getUUID(),
				state,
				paymentItems
		));
	}

	/**
	 * Records the target position's state before placement together with a single-item copy of the
	 * stack. That copy is what a later disappearance hands back, whatever the held count was.
	 */
	static void onUseItemOnBlock(ServerLevel level, ServerPlayer player, BlockPlaceContext context, ItemStack stack) {
		if (!hasDementia(player)
				|| player.isCreative()
				|| !(stack.getItem() instanceof BlockItem blockItem)) {
			return;
		}

		BlockPos pos = context.getClickedPos().immutable();
		PLACEMENT_CHECKS.add(new PlacementCheck(
				new RestorationKey(level.dimension(), pos),
				player.getUUID(),
				blockItem.getBlock(),
				level.getBlockState(pos),
				stack.copyWithCount(1)
		));
	}

	/**
	 * Clears all queued work and restarts the tick counter, so schedules from a stopped server
	 * cannot fire against the next one started in the same process.
	 */
	static void onServerStopped() {
		PENDING_RESTORATIONS.clear();
		PENDING_DISAPPEARANCES.clear();
		BREAK_CHECKS.clear();
		PLACEMENT_CHECKS.clear();
		CONTAINER_SESSIONS.clear();
		PENDING_CONTAINER_RETURNS.clear();
		NEXT_INVENTORY_SHIFT.clear();
		NEXT_ADVANCEMENT_FORGET.clear();
		NEXT_RANDOM_BLOCK_MINE.clear();
		CLIENT_OPEN_INVENTORIES.clear();
		serverTicks = 0;
	}

	/**
	 * Counts only players whose assignment actually changed. The command result is never 0, even
	 * when nobody changed.
	 */
	private static int addDementia(CommandSourceStack source, Collection<ServerPlayer> targets) {
		int changed = 0;
		for (ServerPlayer player : targets) {
			if (DementiaPlayerAssignments.add(player.getUUID(), player.getName().getString(), config.everyoneAffectedByDefault)) {
				changed++;
			}
		}

		// Effectively final copy so the message lambda can capture it.
		int changedCount = changed;
		source.sendSuccess(() -> Component.literal("Added dementia to " + changedCount + " player(s)."), true);
		return Math.max(changed, 1);
	}

	/**
	 * Players whose assignment changed also have every queued effect dropped at once, rather than
	 * waiting for the per-entry membership checks.
	 */
	private static int removeDementia(CommandSourceStack source, Collection<ServerPlayer> targets) {
		int changed = 0;
		for (ServerPlayer player : targets) {
			UUID playerUuid = player.getUUID();
			if (DementiaPlayerAssignments.remove(playerUuid, player.getName().getString(), config.everyoneAffectedByDefault)) {
				changed++;
				clearQueuedEffects(playerUuid);
			}
		}

		int changedCount = changed;
		source.sendSuccess(() -> Component.literal("Removed dementia from " + changedCount + " player(s)."), true);
		return Math.max(changed, 1);
	}

	private static int listDementiaPlayers(CommandSourceStack source) {
		List<String> names = DementiaPlayerAssignments.names(config.everyoneAffectedByDefault);
		String message = names.isEmpty()
				? "No players currently have dementia."
				: "Players with dementia: " + String.join(", ", names);
		source.sendSuccess(() -> Component.literal(message), false);
		return 1;
	}

	private static boolean hasDementia(ServerPlayer player) {
		return DementiaPlayerAssignments.contains(player.getUUID(), config.everyoneAffectedByDefault);
	}

	/**
	 * Removes every queued or scheduled item that belongs to the player from every structure, and
	 * removes the player's open container session without queuing any returns.
	 */
	private static void clearQueuedEffects(UUID playerUuid) {
		PENDING_RESTORATIONS.values().removeIf(pending -> pending.playerUuid().equals(playerUuid));
		PENDING_DISAPPEARANCES.values().removeIf(pending -> pending.playerUuid().equals(playerUuid));
		BREAK_CHECKS.removeIf(check -> check.playerUuid().equals(playerUuid));
		PLACEMENT_CHECKS.removeIf(check -> check.playerUuid().equals(playerUuid));
		CONTAINER_SESSIONS.remove(playerUuid);
		PENDING_CONTAINER_RETURNS.removeIf(pending -> pending.playerUuid().equals(playerUuid));
		NEXT_INVENTORY_SHIFT.remove(playerUuid);
		NEXT_ADVANCEMENT_FORGET.remove(playerUuid);
		NEXT_RANDOM_BLOCK_MINE.remove(playerUuid);
	}

	/**
	 * Spawns a new entity of the killed mob's type, not the dead one itself, directly opposite the
	 * player's horizontal look. Candidates run over distance 3 to 5 and, inside that, vertical
	 * offsets 0, +1, -1, +2, -2, which makes at most 15 positions. The first spot with no
	 * collision that also stays out of the player's box grown by one block wins. If none
	 * qualifies, the created entity is never added. Example: a player at x=0, z=0 looking along +z
	 * gets tries at z=-3, then -4, then -5.
	 */
	private static void spawnKilledMobBehindPlayer(Mob killedMob, ServerPlayer player) {
		ServerLevel level = player.level();
		// The mob has to die in the player's own level, because the spawn position is computed
		// from the player.
		if (killedMob.level() != level) {
			return;
		}

		Vec3 look = player.getLookAngle();
		Vec3 horizontalLook = new Vec3(look.x, 0.0, look.z);
		// When looking straight up or down the horizontal look is near zero and has no usable
		// direction, so nothing spawns.
		if (horizontalLook.lengthSqr() < 0.0001) {
			return;
		}

		horizontalLook = horizontalLook.normalize();

		Entity createdEntity = killedMob.getType().create(level, EntitySpawnReason.EVENT);

		if (!(createdEntity instanceof Mob returningMob)) {
			return;
		}

		int[] verticalOffsets = new int[]{0, 1, -1, 2, -2};

		for (int distance = MOB_RESPAWN_MIN_DISTANCE_BLOCKS; distance <= MOB_RESPAWN_MAX_DISTANCE_BLOCKS; distance++) {
			double spawnX = player.getX() - horizontalLook.x * distance;
			double spawnZ = player.getZ() - horizontalLook.z * distance;

			for (int verticalOffset : verticalOffsets) {
				double spawnY = player.getY() + verticalOffset;

				// Uses the player's yaw, so the mob behind the player faces the same way the
				// player does, which is toward the player's back.
				returningMob.snapTo(spawnX, spawnY, spawnZ, player.getYRot(), 0.0F);

				AABB spawnBox = returningMob.getBoundingBox();
				if (!level.noCollision(returningMob, spawnBox)) {
					continue;
				}

				AABB playerExpandedBox = player.getBoundingBox().inflate(1.0);
				if (spawnBox.intersects(playerExpandedBox)) {
					continue;
				}

				BlockPos spawnPos = returningMob.blockPosition();
				returningMob.finalizeSpawn(
						level,
						level.getCurrentDifficultyAt(spawnPos),
						EntitySpawnReason.EVENT,
						null
				);

				level.addFreshEntity(returningMob);
				return;
			}
		}
	}

	/**
	 * Order matters. Last tick's break and placement checks are turned into schedules first. The
	 * per-player periodic effects run next. Due restorations follow, and disappearances come last.
	 */
	static void tick(MinecraftServer server) {
		serverTicks++;

		processBreakChecks(server);
		processPlacementChecks(server);
		processHiddenInventoryEffects(server);
		processAdvancementForgetting(server);
		processRandomBlockSelfMining(server);

		// A due restoration puts the block back only when its position is loaded and still air,
		// the owning player is online in that level, is not looking at it, no player is within one
		// block of it, and the player holds a payment item. A non-air block or an unloaded chunk
		// drops the entry for good. Other failures retry each tick until expireAfterTick. Example:
		// scheduled at tick 1000 with delay 100, the first try happens at 1100 and retries stop at
		// 1160.
		Iterator<PendingRestoration> iterator = PENDING_RESTORATIONS.values().iterator();
		while (iterator.hasNext()) {
			PendingRestoration pending = iterator.next();
			if (serverTicks < pending.returnAfterTick()) {
				continue;
			}

			ServerLevel level = server.getLevel(pending.key().level());
			ServerPlayer player = server.getPlayerList().getPlayer(pending.playerUuid());

			// Checked before the other conditions, so removal from the assignment list cancels the
			// entry even while the player is offline.
			if (!DementiaPlayerAssignments.contains(pending.playerUuid(), config.everyoneAffectedByDefault)) {
				iterator.remove();
				continue;
			}

			if (level == null || player == null) {
				if (serverTicks >= pending.expireAfterTick()) {
					iterator.remove();
				}

				continue;
			}

			BlockPos pos = pending.key().pos();
			if (!level.hasChunkAt(pos) || !level.getBlockState(pos).isAir()) {
				iterator.remove();
				continue;
			}

			boolean expired = serverTicks >= pending.expireAfterTick();
			if (player.level() != level || isLookingAt(player, pos) || isAnyPlayerWithinSafetyRadius(server, level, pos)) {
				if (expired) {
					iterator.remove();
				}

				continue;
			}

			int paymentSlot = findItemSlot(player, pending.paymentItems());
			if (paymentSlot == -1) {
				if (expired) {
					iterator.remove();
				}

				continue;
			}

			BlockState state = pending.state();
			// A state that can no longer stand here, for example because its support is gone,
			// cancels the restoration outright instead of retrying.
			if (!state.canSurvive(level, pos)) {
				iterator.remove();
				continue;
			}

			// The payment is charged only when setBlock reports a change. The entry is removed
			// either way.
			if (level.setBlock(pos, state, Block.UPDATE_ALL)) {
				consumeOne(player, paymentSlot);
			}

			iterator.remove();
		}

		processPendingDisappearances(server);
	}

	private static void processBreakChecks(MinecraftServer server) {
		for (BreakCheck check : BREAK_CHECKS) {
			if (!DementiaPlayerAssignments.contains(check.playerUuid(), config.everyoneAffectedByDefault)) {
				continue;
			}

			ServerLevel level = server.getLevel(check.key().level());
			ServerPlayer player = server.getPlayerList().getPlayer(check.playerUuid());
			if (level == null || player == null) {
				continue;
			}

			// An unchanged state means the break did not happen, so no restoration is rolled.
			BlockState currentState = level.getBlockState(check.key().pos());
			if (currentState.equals(check.state())) {
				continue;
			}

			// Each confirmed break gets one roll against minedBlockRestoreChance. Failing it
			// discards the check for good.
			if (level.getRandom().nextFloat() >= config.minedBlockRestoreChance) {
				continue;
			}

			scheduleRestoration(level, check.key(), check.playerUuid(), check.state(), check.paymentItems());
		}

		BREAK_CHECKS.clear();
	}

	/**
	 * Delay is uniform from 40 to 160 ticks, and the expiry is always 160 ticks after scheduling,
	 * so retries get between 0 and 120 ticks. put replaces any earlier restoration at the same
	 * key.
	 */
	private static void scheduleRestoration(
			ServerLevel level,
			RestorationKey key,
			UUID playerId,
			BlockState state,
			List<Item> paymentItems
	) {
		int delay = MIN_RETURN_DELAY_TICKS
				+ level.getRandom().nextInt(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);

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

	/**
	 * The first time a player is seen, the first due time is only set. On each due tick a chance
	 * is rolled and a new time follows whether or not the roll succeeded. The entry is rewritten
	 * every tick the player qualifies.
	 */
	private static void processAdvancementForgetting(MinecraftServer server) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (!hasDementia(player)) {
				continue;
			}

			Long scheduledForget = NEXT_ADVANCEMENT_FORGET.get(player.getUUID());
			long nextForget = scheduledForget == null
					? serverTicks + randomDelay(player)
					: scheduledForget;

			if (serverTicks >= nextForget) {
				if (player.getRandom().nextFloat() < config.advancementForgetChance) {
					forgetRandomCompletedAdvancement(server, player);
				}

				nextForget = serverTicks + randomDelay(player);
			}

			NEXT_ADVANCEMENT_FORGET.put(player.getUUID(), nextForget);
		}
	}

	/**
	 * Candidates are advancements shown in the UI, with no passive-trigger criterion, that are
	 * done and have at least one completed criterion. Picks one at random and revokes every
	 * completed criterion of it, which makes it incomplete again.
	 */
	private static void forgetRandomCompletedAdvancement(MinecraftServer server, ServerPlayer player) {
		PlayerAdvancements tracker = player.getAdvancements();
		List<AdvancementHolder> completedAdvancements = new ArrayList<>();

		for (AdvancementHolder advancement : server.getAdvancements().getAllAdvancements()) {
			if (advancement.value().display().isEmpty() || hasPassiveCriterion(advancement)) {
				continue;
			}

			AdvancementProgress progress = tracker.getOrStartProgress(advancement);
			if (progress.isDone() && progress.getCompletedCriteria().iterator().hasNext()) {
				completedAdvancements.add(advancement);
			}
		}

		if (completedAdvancements.isEmpty()) {
			return;
		}

		AdvancementHolder forgotten = completedAdvancements.get(player.getRandom().nextInt(completedAdvancements.size()));
		// The criterion names are copied first because revoking changes the same progress object
		// that getCompletedCriteria iterates.
		List<String> completedCriteria = new ArrayList<>();
		for (String criterion : tracker.getOrStartProgress(forgotten).getCompletedCriteria()) {
			completedCriteria.add(criterion);
		}

		for (String criterion : completedCriteria) {
			tracker.revoke(forgotten, criterion);
		}
	}

	private static boolean hasPassiveCriterion(AdvancementHolder advancement) {
		return advancement.value().criteria().values().stream()
				.anyMatch(criterion -> PASSIVE_ADVANCEMENT_TRIGGERS.contains(criterion.trigger()));
	}

	/**
	 * A player with any screen open is skipped before the schedule is read or written. A due time
	 * that passes while a screen is open therefore fires on the first tick after closing.
	 */
	private static void processRandomBlockSelfMining(MinecraftServer server) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (!hasDementia(player) || !hasClosedAllInventories(player)) {
				continue;
			}

			Long scheduledMine = NEXT_RANDOM_BLOCK_MINE.get(player.getUUID());
			long nextMine = scheduledMine == null
					? serverTicks + randomDelay(player)
					: scheduledMine;

			if (serverTicks >= nextMine) {
				if (player.getRandom().nextFloat() < config.randomBlockSelfMineChance) {
					mineRandomNearbyBlock(player);
				}

				nextMine = serverTicks + randomDelay(player);
			}

			NEXT_RANDOM_BLOCK_MINE.put(player.getUUID(), nextMine);
		}
	}

	/**
	 * Samples offsets of -5..5 on each axis and keeps only those inside the sphere x²+y²+z² ≤ 25.
	 * For example (3,4,0) gives 25 and is kept, while (3,4,1) gives 26 and is rejected. Blocks
	 * that are air, unbreakable, have block entities, are two-part or are beds are skipped, as are
	 * unloaded, non-interactable or looked-at positions.
	 */
	private static void mineRandomNearbyBlock(ServerPlayer player) {
		ServerLevel level = player.level();
		BlockPos center = player.blockPosition();
		int radius = RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS;

		for (int attempt = 0; attempt < RANDOM_BLOCK_SELECTION_ATTEMPTS; attempt++) {
			int offsetX = player.getRandom().nextInt(radius * 2 + 1) - radius;
			int offsetY = player.getRandom().nextInt(radius * 2 + 1) - radius;
			int offsetZ = player.getRandom().nextInt(radius * 2 + 1) - radius;

			if (offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ > radius * radius) {
				continue;
			}

			BlockPos pos = center.offset(offsetX, offsetY, offsetZ);
			if (!level.hasChunkAt(pos) || !level.mayInteract(player, pos) || isLookingAt(player, pos)) {
				continue;
			}

			BlockState state = level.getBlockState(pos);
			if (state.isAir()
					|| state.getDestroySpeed(level, pos) < 0.0F
					|| state.hasBlockEntity()
					|| state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
					|| state.hasProperty(BlockStateProperties.BED_PART)) {
				continue;
			}

			// Drops are computed with the player's main-hand item, as a real break would use it,
			// and each one is copied so later inserts do not change the list's source.
			List<ItemStack> drops = Block.getDrops(
							state,
							level,
							pos,
							null,
							player,
							player.getMainHandItem()
					).stream()
					.filter(stack -> !stack.isEmpty())
					.map(ItemStack::copy)
					.toList();

			// All drops have to fit together. If they do not, another random position is tried.
			if (drops.isEmpty() || !canFitAllInPlayerStorage(player, drops)) {
				continue;
			}

			// removeBlock spawns no drops into the world. The drops go straight into random
			// storage slots instead.
			if (level.removeBlock(pos, false)) {
				for (ItemStack drop : drops) {
					insertIntoRandomPlayerStorage(player, drop);
				}

				player.getInventory().setChanged();
				player.containerMenu.broadcastChanges();
			}

			// Returns after the first position that passes every check, whether or not removal
			// succeeded, so at most one block is mined per event.
			return;
		}
	}

	/**
	 * Simulates inserting every stack in order on a copy of storage, so drops that compete for the
	 * same space are counted together. Each stack first tops up partial matching stacks and then
	 * fills empty slots. Example: 60 cobblestone in one slot plus one empty slot, with 10
	 * cobblestone dropped: 4 top up the partial stack and 6 take the empty slot, so it fits.
	 */
	private static boolean canFitAllInPlayerStorage(ServerPlayer player, List<ItemStack> insertedStacks) {
		List<ItemStack> simulatedStorage = copyPlayerStorage(player);

		for (ItemStack inserted : insertedStacks) {
			ItemStack remaining = inserted.copy();

			for (ItemStack stored : simulatedStorage) {
				if (stored.isEmpty() || !ItemStack.isSameItemSameComponents(stored, remaining)
						|| stored.getCount() >= stored.getMaxStackSize()) {
					continue;
				}

				int moved = Math.min(
						remaining.getCount(),
						stored.getMaxStackSize() - stored.getCount()
				);

				stored.grow(moved);
				remaining.shrink(moved);
			}

			for (int slot = 0; slot < simulatedStorage.size() && !remaining.isEmpty(); slot++) {
				if (!simulatedStorage.get(slot).isEmpty()) {
					continue;
				}

				int moved = Math.min(
						remaining.getCount(),
						remaining.getMaxStackSize()
				);

				simulatedStorage.set(slot, remaining.copyWithCount(moved));
				remaining.shrink(moved);
			}

			if (!remaining.isEmpty()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Same two passes as insertIntoPlayerStorage, but over a shuffled order of storage slots, so
	 * where items land is random. It does not check capacity; whatever does not fit stays in
	 * insertedStack, which is shrunk in place.
	 */
	private static void insertIntoRandomPlayerStorage(ServerPlayer player, ItemStack insertedStack) {
		List<Integer> slots = new ArrayList<>();
		for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
			slots.add(slot);
		}

		// Fisher-Yates shuffle using the player's random source
		for (int index = slots.size() - 1; index > 0; index--) {
			int swapIndex = player.getRandom().nextInt(index + 1);
			int oldValue = slots.get(index);
			slots.set(index, slots.get(swapIndex));
			slots.set(swapIndex, oldValue);
		}

		for (int slot : slots) {
			ItemStack stored = player.getInventory().getItem(slot);
			if (stored.isEmpty() || !ItemStack.isSameItemSameComponents(stored, insertedStack)
					|| stored.getCount() >= stored.getMaxStackSize()) {
				continue;
			}

			int moved = Math.min(
					insertedStack.getCount(),
					stored.getMaxStackSize() - stored.getCount()
			);

			stored.grow(moved);
			insertedStack.shrink(moved);

			if (insertedStack.isEmpty()) {
				return;
			}
		}

		for (int slot : slots) {
			if (!player.getInventory().getItem(slot).isEmpty()) {
				continue;
			}

			int moved = Math.min(
					insertedStack.getCount(),
					insertedStack.getMaxStackSize()
			);

			player.getInventory().setItem(slot, insertedStack.copyWithCount(moved));
			insertedStack.shrink(moved);

			if (insertedStack.isEmpty()) {
				return;
			}
		}
	}

	/**
	 * trackContainerSession runs even while a screen is open, because it needs to see chest menus.
	 * Stack shifting is scheduled only while everything is closed, in the same way as self-mining.
	 */
	private static void processHiddenInventoryEffects(MinecraftServer server) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (!hasDementia(player)) {
				continue;
			}

			trackContainerSession(player);

			if (!hasClosedAllInventories(player)) {
				continue;
			}

			Long scheduledShift = NEXT_INVENTORY_SHIFT.get(player.getUUID());
			long nextShift = scheduledShift == null
					? serverTicks + randomDelay(player)
					: scheduledShift;

			if (serverTicks >= nextShift) {
				if (player.getRandom().nextFloat() < config.inventoryStackMoveChance) {
					moveOneRandomStorageStack(player);
				}

				nextShift = serverTicks + randomDelay(player);
			}

			NEXT_INVENTORY_SHIFT.put(player.getUUID(), nextShift);
		}

		processPendingContainerReturns(server);
	}

	/**
	 * A session ends when the player's current menu is no longer the stored one, which covers
	 * closing or switching. Its deposits are then queued for possible return. Ending is handled
	 * before starting, so moving straight from one chest to another opens a new session on the
	 * same tick. Snapshots taken at open are the baseline for the comparison.
	 */
	private static void trackContainerSession(ServerPlayer player) {
		UUID playerUuid = player.getUUID();
		ContainerSession session = CONTAINER_SESSIONS.get(playerUuid);
		AbstractContainerMenu currentHandler = player.containerMenu;

		if (session != null && currentHandler != session.handler()) {
			queueContainerReturns(player, session);
			CONTAINER_SESSIONS.remove(playerUuid);
		}

		if (!CONTAINER_SESSIONS.containsKey(playerUuid)
				&& currentHandler instanceof ChestMenu chestMenu
				&& isChestOrBarrelInventory(chestMenu.getContainer())) {
			CONTAINER_SESSIONS.put(playerUuid, new ContainerSession(
					chestMenu,
					chestMenu.getContainer(),
					copyInventory(chestMenu.getContainer()),
					copyPlayerStorage(player)
			));
		}
	}

	/**
	 * Containers that are not block entities, such as a compound double chest, always count as
	 * loaded.
	 */
	private static boolean isContainerLoaded(Container inventory) {
		return !(inventory instanceof BlockEntity blockEntity) || !blockEntity.isRemoved();
	}

	/**
	 * CompoundContainer is accepted whatever its halves are.
	 */
	private static boolean isChestOrBarrelInventory(Container inventory) {
		return inventory instanceof ChestBlockEntity
				|| inventory instanceof BarrelBlockEntity
				|| inventory instanceof CompoundContainer;
	}

	/**
	 * For each distinct item type (item plus components) still in the container, eligible =
	 * min(net gain in the container, net loss from player storage). Example: the container goes
	 * from 10 to 42 iron (+32) and storage from 40 to 20 (-20), so 20 are eligible. On a
	 * successful roll a return of 1 to min(20, max stack size) items is queued, one entry per
	 * type. Items taken from the hotbar do not show up in the storage loss.
	 */
	private static void queueContainerReturns(ServerPlayer player, ContainerSession session) {
		List<ItemStack> containerAfter = copyInventory(session.inventory());
		List<ItemStack> storageAfter = copyPlayerStorage(player);
		List<ItemStack> handledTypes = new ArrayList<>();

		for (ItemStack candidate : containerAfter) {
			if (candidate.isEmpty() || containsMatchingStack(handledTypes, candidate)) {
				continue;
			}

			handledTypes.add(candidate.copyWithCount(1));

			int deposited = countMatching(containerAfter, candidate)
					- countMatching(session.containerBefore(), candidate);
			int removedFromStorage = countMatching(session.storageBefore(), candidate)
					- countMatching(storageAfter, candidate);
			int eligibleCount = Math.min(deposited, removedFromStorage);

			if (eligibleCount <= 0) {
				continue;
			}

			if (player.getRandom().nextFloat() >= config.containerItemReturnChance) {
				continue;
			}

			int maxReturn = Math.min(eligibleCount, candidate.getMaxStackSize());
			// nextInt(maxReturn) gives 0..maxReturn-1, so the count runs from 1 to maxReturn.
			// maxReturn is at least 1 because eligibleCount is positive.
			int returnCount = 1 + player.getRandom().nextInt(maxReturn);

			PENDING_CONTAINER_RETURNS.add(new PendingContainerReturn(
					player.getUUID(),
					session.inventory(),
					candidate.copyWithCount(returnCount),
					serverTicks + randomDelay(player)
			));
		}
	}

	/**
	 * Membership is checked before the due time, so a removed player's returns are dropped at
	 * once. An offline player or an open screen makes the return wait, and that wait has no
	 * expiry.
	 */
	private static void processPendingContainerReturns(MinecraftServer server) {
		Iterator<PendingContainerReturn> iterator = PENDING_CONTAINER_RETURNS.iterator();

		while (iterator.hasNext()) {
			PendingContainerReturn pending = iterator.next();
			if (!DementiaPlayerAssignments.contains(pending.playerUuid(), config.everyoneAffectedByDefault)) {
				iterator.remove();
				continue;
			}

			if (serverTicks < pending.returnAfterTick()) {
				continue;
			}

			ServerPlayer player = server.getPlayerList().getPlayer(pending.playerUuid());
			if (player == null || !hasClosedAllInventories(player)) {
				continue;
			}

			ItemStack returningStack = pending.returningStack();
			// The container must still be loaded and hold the full amount, and storage must fit it.
			// Otherwise the return is abandoned.
			if (!isContainerLoaded(pending.inventory())
					|| countMatching(pending.inventory(), returningStack) < returningStack.getCount()
					|| !canFitInPlayerStorage(player, returningStack)) {
				iterator.remove();
				continue;
			}

			// Takes the items from the lowest matching container slots first, then fills player
			// storage in slot order rather than randomly.
			removeMatching(pending.inventory(), returningStack);
			insertIntoPlayerStorage(player, returningStack.copy());
			pending.inventory().setChanged();
			player.getInventory().setChanged();
			player.inventoryMenu.broadcastChanges();
			iterator.remove();
		}
	}

	/**
	 * Picks a random occupied storage slot and a random target among all storage slots, occupied
	 * or empty, then swaps them, so an empty target turns the swap into a move. If both are the
	 * same slot, the target steps to the next slot, and the last slot wraps to FIRST_STORAGE_SLOT.
	 */
	private static void moveOneRandomStorageStack(ServerPlayer player) {
		List<Integer> occupiedSlots = new ArrayList<>();
		for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
			if (!player.getInventory().getItem(slot).isEmpty()) {
				occupiedSlots.add(slot);
			}
		}

		if (occupiedSlots.isEmpty()) {
			return;
		}

		int sourceSlot = occupiedSlots.get(player.getRandom().nextInt(occupiedSlots.size()));

		int storageSize = LAST_STORAGE_SLOT_EXCLUSIVE - FIRST_STORAGE_SLOT;
		int targetSlot = FIRST_STORAGE_SLOT + player.getRandom().nextInt(storageSize);
		if (targetSlot == sourceSlot) {
			targetSlot = FIRST_STORAGE_SLOT + ((targetSlot - FIRST_STORAGE_SLOT + 1) % storageSize);
		}

		ItemStack sourceStack = player.getInventory().getItem(sourceSlot);
		ItemStack targetStack = player.getInventory().getItem(targetSlot);

		player.getInventory().setItem(sourceSlot, targetStack);
		player.getInventory().setItem(targetSlot, sourceStack);
		player.getInventory().setChanged();
		player.inventoryMenu.broadcastChanges();
	}

	/**
	 * Opening the player's own inventory screen does not change containerMenu on the server, so
	 * the client-reported set is what covers that screen.
	 */
	private static boolean hasClosedAllInventories(ServerPlayer player) {
		return player.containerMenu == player.inventoryMenu && !CLIENT_OPEN_INVENTORIES.contains(player.getUUID());
	}

	/**
	 * Uniform delay of 40..160 ticks drawn from the player's random source.
	 */
	private static int randomDelay(ServerPlayer player) {
		return MIN_RETURN_DELAY_TICKS
				+ player.getRandom().nextInt(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
	}

	/**
	 * Copies every stack, so later changes to the container cannot change the snapshot.
	 */
	private static List<ItemStack> copyInventory(Container inventory) {
		List<ItemStack> copy = new ArrayList<>(inventory.getContainerSize());
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			copy.add(inventory.getItem(slot).copy());
		}

		return copy;
	}

	private static List<ItemStack> copyPlayerStorage(ServerPlayer player) {
		List<ItemStack> copy = new ArrayList<>(LAST_STORAGE_SLOT_EXCLUSIVE - FIRST_STORAGE_SLOT);
		for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
			copy.add(player.getInventory().getItem(slot).copy());
		}

		return copy;
	}

	/**
	 * Matches on item and components only, so the count is ignored.
	 */
	private static boolean containsMatchingStack(List<ItemStack> stacks, ItemStack searchedStack) {
		for (ItemStack stack : stacks) {
			if (ItemStack.isSameItemSameComponents(stack, searchedStack)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Sums the counts of every stack with the same item and components, across all slots.
	 */
	private static int countMatching(List<ItemStack> stacks, ItemStack searchedStack) {
		int count = 0;
		for (ItemStack stack : stacks) {
			if (ItemStack.isSameItemSameComponents(stack, searchedStack)) {
				count += stack.getCount();
			}
		}

		return count;
	}

	private static int countMatching(Container inventory, ItemStack searchedStack) {
		int count = 0;
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			ItemStack stack = inventory.getItem(slot);
			if (ItemStack.isSameItemSameComponents(stack, searchedStack)) {
				count += stack.getCount();
			}
		}

		return count;
	}

	/**
	 * Adds up free space, counting a full stack per empty slot and the headroom of matching
	 * partial stacks, and stops as soon as the count is covered. It handles one stack only and
	 * changes nothing.
	 */
	private static boolean canFitInPlayerStorage(ServerPlayer player, ItemStack insertedStack) {
		int capacity = 0;
		for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
			ItemStack stack = player.getInventory().getItem(slot);
			if (stack.isEmpty()) {
				capacity += insertedStack.getMaxStackSize();
			} else if (ItemStack.isSameItemSameComponents(stack, insertedStack)) {
				// max(0, …) keeps an over-full stack from lowering the capacity total.
				capacity += Math.max(0, stack.getMaxStackSize() - stack.getCount());
			}

			if (capacity >= insertedStack.getCount()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Removes from the lowest matching slots until the count is met. Callers check beforehand that
	 * enough is present.
	 */
	private static void removeMatching(Container inventory, ItemStack removedStack) {
		int remaining = removedStack.getCount();
		for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
			ItemStack stack = inventory.getItem(slot);
			if (!ItemStack.isSameItemSameComponents(stack, removedStack)) {
				continue;
			}

			int removed = Math.min(remaining, stack.getCount());
			inventory.removeItem(slot, removed);
			remaining -= removed;
		}
	}

	/**
	 * Tops up partial matching stacks in slot order first, then fills empty slots in order.
	 * Anything that does not fit stays in insertedStack.
	 */
	private static void insertIntoPlayerStorage(ServerPlayer player, ItemStack insertedStack) {
		for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE && !insertedStack.isEmpty(); slot++) {
			ItemStack stack = player.getInventory().getItem(slot);
			if (stack.isEmpty()
					|| !ItemStack.isSameItemSameComponents(stack, insertedStack)
					|| stack.getCount() >= stack.getMaxStackSize()) {
				continue;
			}

			int moved = Math.min(insertedStack.getCount(), stack.getMaxStackSize() - stack.getCount());
			stack.grow(moved);
			insertedStack.shrink(moved);
		}

		for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE && !insertedStack.isEmpty(); slot++) {
			if (player.getInventory().getItem(slot).isEmpty()) {
				int moved = Math.min(insertedStack.getCount(), insertedStack.getMaxStackSize());
				player.getInventory().setItem(slot, insertedStack.copyWithCount(moved));
				insertedStack.shrink(moved);
			}
		}
	}

	/**
	 * The LinkedHashSet removes duplicates and keeps drop order. The block's own item is added
	 * unless it has none. Example: stone broken with a plain pickaxe accepts both cobblestone and
	 * stone. Empty slots hold air, which is never in this list, so findItemSlot cannot match an
	 * empty slot.
	 */
	private static List<Item> getPaymentItems(ServerLevel level, Player player, BlockPos pos, BlockState state) {
		Set<Item> paymentItems = new LinkedHashSet<>();
		for (ItemStack drop : Block.getDrops(state, level, pos, null, player, player.getMainHandItem())) {
			if (!drop.isEmpty()) {
				paymentItems.add(drop.getItem());
			}
		}

		Item originalBlockItem = state.getBlock().asItem();
		if (originalBlockItem != Items.AIR) {
			paymentItems.add(originalBlockItem);
		}

		return List.copyOf(paymentItems);
	}

	/**
	 * An unchanged previous state means the placement did not happen. Only the expected block
	 * counts, and only if it has no block entity, is not two-part and is not a bed. One roll
	 * against placedBlockUndoChance decides, and the owner does not need to be online at this
	 * point.
	 */
	private static void processPlacementChecks(MinecraftServer server) {
		for (PlacementCheck check : PLACEMENT_CHECKS) {
			if (!DementiaPlayerAssignments.contains(check.playerUuid(), config.everyoneAffectedByDefault)) {
				continue;
			}

			ServerLevel level = server.getLevel(check.key().level());
			if (level == null) {
				continue;
			}

			BlockPos pos = check.key().pos();
			BlockState placedState = level.getBlockState(pos);
			if (placedState.equals(check.previousState())) {
				continue;
			}

			if (placedState.getBlock() != check.expectedBlock()
					|| placedState.hasBlockEntity()
					|| placedState.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
					|| placedState.hasProperty(BlockStateProperties.BED_PART)) {
				continue;
			}

			if (level.getRandom().nextFloat() >= config.placedBlockUndoChance) {
				continue;
			}

			int delay = MIN_RETURN_DELAY_TICKS
					+ level.getRandom().nextInt(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);

			// Removes any restoration at this position so a position never carries both entries.
			// Recording placedState lets any later change to the block cancel the undo.
			PENDING_RESTORATIONS.remove(check.key());
			PENDING_DISAPPEARANCES.put(check.key(), new PendingDisappearance(
					check.key(),
					check.playerUuid(),
					placedState,
					check.previousState(),
					check.returnedStack(),
					serverTicks + delay,
					serverTicks + MAX_RETURN_DELAY_TICKS
			));
		}

		PLACEMENT_CHECKS.clear();
	}

	/**
	 * Follows the restoration rules with these differences: the block has to still be exactly
	 * placedState, the player has to have every screen closed, and no player-proximity check is
	 * made. On success the previous state is restored and the one-item stack goes to a random
	 * storage slot, or is dropped at the player when it does not fit.
	 */
	private static void processPendingDisappearances(MinecraftServer server) {
		Iterator<PendingDisappearance> iterator = PENDING_DISAPPEARANCES.values().iterator();
		while (iterator.hasNext()) {
			PendingDisappearance pending = iterator.next();
			if (serverTicks < pending.returnAfterTick()) {
				continue;
			}

			ServerLevel level = server.getLevel(pending.key().level());
			ServerPlayer player = server.getPlayerList().getPlayer(pending.playerUuid());

			if (!DementiaPlayerAssignments.contains(pending.playerUuid(), config.everyoneAffectedByDefault)) {
				iterator.remove();
				continue;
			}

			if (level == null || player == null) {
				if (serverTicks >= pending.expireAfterTick()) {
					iterator.remove();
				}

				continue;
			}

			BlockPos pos = pending.key().pos();
			if (!level.hasChunkAt(pos) || !level.getBlockState(pos).equals(pending.placedState())) {
				iterator.remove();
				continue;
			}

			boolean expired = serverTicks >= pending.expireAfterTick();
			if (player.level() != level || isLookingAt(player, pos) || !hasClosedAllInventories(player)) {
				if (expired) {
					iterator.remove();
				}

				continue;
			}

			if (level.setBlock(pos, pending.previousState(), Block.UPDATE_ALL)) {
				ItemStack returnedStack = pending.returnedStack().copy();

				if (canFitInPlayerStorage(player, returnedStack)) {
					insertIntoRandomPlayerStorage(player, returnedStack);
					player.getInventory().setChanged();
				} else {
					player.drop(returnedStack, false);
				}

				player.containerMenu.broadcastChanges();
			}

			iterator.remove();
		}
	}

	/**
	 * Only the angle is tested; blocks in between do not matter. Within 0.01 squared of the block
	 * center counts as looking. Example: a block straight behind gives a dot of -1 and is not
	 * looked at, while one 60° off gives 0.5 ≥ 0.2588 and is.
	 */
	private static boolean isLookingAt(ServerPlayer player, BlockPos pos) {
		Vec3 eyePos = player.getEyePosition();
		Vec3 toBlock = Vec3.atCenterOf(pos).subtract(eyePos);
		if (toBlock.lengthSqr() < 0.0001) {
			return true;
		}

		Vec3 lookDirection = player.getLookAngle();
		return lookDirection.dot(toBlock.normalize()) >= LOOK_CONE_DOT_PRODUCT;
	}

	/**
	 * Grows the one-block box by one on every side into a 3x3x3 volume and tests each player in
	 * the same level, including the owner.
	 */
	private static boolean isAnyPlayerWithinSafetyRadius(MinecraftServer server, ServerLevel level, BlockPos pos) {
		AABB blockSafetyVolume = new AABB(pos).inflate(1.0);

		for (ServerPlayer nearbyPlayer : server.getPlayerList().getPlayers()) {
			if (nearbyPlayer.level() != level) {
				continue;
			}

			if (nearbyPlayer.getBoundingBox().intersects(blockSafetyVolume)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Scans slots 0 to 35, hotbar first, then slot 40, and returns the first slot whose item is
	 * accepted. Slots 36 to 39 are never scanned.
	 */
	private static int findItemSlot(ServerPlayer player, List<Item> acceptedItems) {
		for (int slot = 0; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
			if (acceptedItems.contains(player.getInventory().getItem(slot).getItem())) {
				return slot;
			}
		}

		// Offhand slot
		if (acceptedItems.contains(player.getInventory().getItem(40).getItem())) {
			return 40;
		}

		return -1;
	}

	/**
	 * Shrinks the stack in place, then marks the inventory changed and syncs the open menu so the
	 * client sees the new count.
	 */
	private static void consumeOne(ServerPlayer player, int slot) {
		player.getInventory().getItem(slot).shrink(1);
		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();
	}

	/**
	 * Dimension plus position. Record equality makes it usable as a map key and for matching
	 * entries.
	 */
	private record RestorationKey(ResourceKey<Level> level, BlockPos pos) {
	}

	/**
	 * state is the block as it was before the break, which is both what may be restored and what
	 * the next tick compares against.
	 */
	private record BreakCheck(
			RestorationKey key,
			UUID playerUuid,
			BlockState state,
			List<Item> paymentItems
	) {
	}

	/**
	 * returnAfterTick is the earliest try. expireAfterTick is when a still-blocked entry is given
	 * up.
	 */
	private record PendingRestoration(
			RestorationKey key,
			UUID playerUuid,
			BlockState state,
			List<Item> paymentItems,
			long returnAfterTick,
			long expireAfterTick
	) {
	}

	/**
	 * previousState is the target position before placement. returnedStack is the single item
	 * handed back if the placement is undone.
	 */
	private record PlacementCheck(
			RestorationKey key,
			UUID playerUuid,
			Block expectedBlock,
			BlockState previousState,
			ItemStack returnedStack
	) {
	}

	private record PendingDisappearance(
			RestorationKey key,
			UUID playerUuid,
			BlockState placedState,
			BlockState previousState,
			ItemStack returnedStack,
			long returnAfterTick,
			long expireAfterTick
	) {
	}

	/**
	 * handler is compared by identity to detect the menu closing. containerBefore and
	 * storageBefore are copies taken when the container opened.
	 */
	private record ContainerSession(
			AbstractContainerMenu handler,
			Container inventory,
			List<ItemStack> containerBefore,
			List<ItemStack> storageBefore
	) {
	}

	/**
	 * Keeps the container object itself, so isContainerLoaded can later detect that it was
	 * removed.
	 */
	private record PendingContainerReturn(
			UUID playerUuid,
			Container inventory,
			ItemStack returningStack,
			long returnAfterTick
	) {
	}
}
