/*
 * Runs server-side gameplay effects for players marked as having dementia. Broken blocks may
 * reappear, placed blocks may vanish and hand back their item, killed mobs may respawn behind the
 * killer, storage stacks swap, items put into chests drift back, completed advancements are
 * revoked, and nearby blocks mine themselves into the inventory. Event hooks and commands only
 * queue work in static maps and lists keyed by dimension and position or by player UUID. tick,
 * called once per server tick, advances serverTicks and drains those queues once conditions hold,
 * such as the player not looking and all inventories closed. Handlers read config directly, so it
 * must be set before events arrive, and onServerStopped clears every queue together with the tick
 * counter.
 */
package evberia.dementiamod.variant.fabric.v26_1;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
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
import net.minecraft.advancements.Criterion;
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

public
final class MinecraftDementia {
	public static final String MOD_ID = "minecraftdementia";
	public static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Null until initialize runs; the configDirectory() accessor hands it out.
	 */
	private static Path configDirectory;
	/**
	 * Live settings, read field by field by every handler without locking, while getConfigSnapshot
	 * and applyConfig synchronize on the class; applyConfig replaces the whole object with a copy
	 * rather than editing it.
	 */
	private static DementiaConfig config;
	/**
	 * Self-mining picks blocks inside a sphere of this radius around the player's block position.
	 */
	private static final int RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS = 5;
	/**
	 * Random offsets tried per self-mine event before the event gives up with nothing mined.
	 */
	private static final int RANDOM_BLOCK_SELECTION_ATTEMPTS = 32;
	/**
	 * A respawned mob is tried at 3, 4 and 5 blocks behind the player, in that order.
	 */
	private static final int MOB_RESPAWN_MIN_DISTANCE_BLOCKS = 3;
	private static final int MOB_RESPAWN_MAX_DISTANCE_BLOCKS = 5;
	/**
	 * Delays are drawn from 40 to 160 ticks inclusive, about 2 to 8 seconds at the normal 20 ticks
	 * per second; 160 after scheduling is also when a block restoration or disappearance expires.
	 */
	private static final int MIN_RETURN_DELAY_TICKS = 40;
	private static final int MAX_RETURN_DELAY_TICKS = 160;
	// Main storage slots, i.e. the player inventory without the hotbar
	private static final int FIRST_STORAGE_SLOT = Inventory.getSelectionSize();
	/**
	 * Exclusive end of the storage range; with a nine-slot hotbar this gives slots 9 to 35, 27
	 * slots in all.
	 */
	private static final int LAST_STORAGE_SLOT_EXCLUSIVE = 36;
	// A block counts as "looked at" when it lies within 75 degrees of the view direction
	private static final double LOOK_CONE_DOT_PRODUCT = Math.cos(Math.toRadians(75.0));
	// Advancements using these triggers are skipped, since they would be granted again on their own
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
	 * Keyed by dimension and position, so a later break at the same spot replaces the earlier
	 * entry; scheduleRestoration and processPlacementChecks each remove the other map's entry, so
	 * a position is pending in at most one of the two maps.
	 */
	private static final Map<RestorationKey, PendingRestoration> PENDING_RESTORATIONS = new HashMap<>();
	private static final Map<RestorationKey, PendingDisappearance> PENDING_DISAPPEARANCES = new HashMap<>();
	/**
	 * Filled by onUseItemOnBlock and fully cleared at the start of the next tick after each check
	 * is looked at once.
	 */
	private static final List<PlacementCheck> PLACEMENT_CHECKS = new ArrayList<>();
	/**
	 * At most one open chest or barrel per player, with snapshots taken when it opened.
	 */
	private static final Map<UUID, ContainerSession> CONTAINER_SESSIONS = new HashMap<>();
	private static final java.util.List<PendingContainerReturn> PENDING_CONTAINER_RETURNS = new ArrayList<>();
	/**
	 * Next due tick of each periodic effect per player; a missing entry means the first run is
	 * scheduled a random delay ahead instead of acting at once.
	 */
	private static final Map<UUID, Long> NEXT_INVENTORY_SHIFT = new HashMap<>();
	private static final Map<UUID, Long> NEXT_ADVANCEMENT_FORGET = new HashMap<>();
	private static final Map<UUID, Long> NEXT_RANDOM_BLOCK_MINE = new HashMap<>();
	/**
	 * Players whose client reported its own inventory screen open; the server menu alone cannot
	 * show that, so hasClosedAllInventories checks both.
	 */
	private static final Set<UUID> CLIENT_OPEN_INVENTORIES = new HashSet<>();
	/**
	 * Incremented at the start of each tick and compared against every scheduled time; because it
	 * restarts at zero, all queues holding those times are cleared with it.
	 */
	private static long serverTicks;

	private MinecraftDementia() {
	}

	/**
	 * Stores the directory before loading so DementiaConfig.load can find it through
	 * configDirectory(), then loads player assignments.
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
	 * Loads lazily if initialize has not run yet; the returned copy can be edited freely and only
	 * takes effect through applyConfig.
	 */
	public static synchronized DementiaConfig getConfigSnapshot() {
		if (config == null) {
			config = DementiaConfig.load();
		}

		return config.copy();
	}

	/**
	 * Saving comes first, so if save throws the live config stays as it was; the stored value is a
	 * copy, so later edits to newConfig do not leak in.
	 */
	public static synchronized void applyConfig(DementiaConfig newConfig) {
		newConfig.save();
		config = newConfig.copy();
	}

	/**
	 * Called with the client's report of its inventory screen; true blocks hidden-inventory
	 * effects, self-mining and placed-block disappearances for that player.
	 */
	static void setInventoryScreenOpen(ServerPlayer player, boolean open) {
		if (open) {
			CLIENT_OPEN_INVENTORIES.add(player.getUUID());
		} else {
			CLIENT_OPEN_INVENTORIES.remove(player.getUUID());
		}
	}

	static void playerJoined(ServerPlayer player) {
		DementiaPlayerAssignments.registerDefault(
				player.getUUID(),
				player.getName().getString()
		);
	}

	/**
	 * Registers /dementia add <targets>, /dementia remove <targets> and /dementia list, all gated
	 * on gamemaster permission.
	 */
	static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(
				Commands.literal("dementia")
						.requires((CommandSourceStack source) -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
						.then(Commands.literal("add")
								.then(Commands.argument("targets", EntityArgument.players())
								.executes((CommandContext<CommandSourceStack> context) -> addDementia(
										context.getSource(),
										EntityArgument.getPlayers(context, "targets")
								))))
						.then(Commands.literal("remove")
								.then(Commands.argument("targets", EntityArgument.players())
										.executes((CommandContext<CommandSourceStack> context) -> removeDementia(
												context.getSource(),
												EntityArgument.getPlayers(context, "targets")
										))))
						.then(Commands.literal("list")
								.executes((CommandContext<CommandSourceStack> context) -> listDementiaPlayers(
										context.getSource()
								)))
		);
	}

	/**
	 * Only a Mob killed by an affected player qualifies, and each such kill rolls
	 * killedMobRespawnBehindChance once; nextFloat lies in [0, 1), so 0 never triggers and 1
	 * always does.
	 */
	static void onLivingDeath(Entity entity, Entity attacker) {
		if (entity instanceof Mob killedMob
				&& attacker instanceof ServerPlayer player
				&& hasDementia(player)
				&& player.getRandom().nextFloat() < config.killedMobRespawnBehindChance) {
			spawnKilledMobBehindPlayer(killedMob, player);
		}
	}

	/**
	 * Blocks with block entities, two halves or bed parts are skipped because a restoration stores
	 * only one BlockState, which cannot bring back contents or the other half.
	 */
	static void onBlockBreak(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state) {
		if (!hasDementia(player) || player.isCreative()
				|| state.hasBlockEntity()
				|| state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
				|| state.hasProperty(BlockStateProperties.BED_PART)) return;
		if (level.getRandom().nextFloat() >= config.minedBlockRestoreChance) return;
		List<Item> paymentItems = getPaymentItems(level, player, pos, state);
		// Without any item to charge, the restoration could never be paid for, so nothing is
		// scheduled.
		if (paymentItems.isEmpty()) return;
		// The key must be immutable because a mutable position passed in could change after being
		// stored in the map.
		RestorationKey key = new RestorationKey(level.dimension(), pos.immutable());
		scheduleRestoration(level, key, player.getUUID(), state, paymentItems);
	}

	/**
	 * Only records the target; the state captured here is the one before placement, and the next
	 * tick compares against it to tell whether the block really changed. The stored copy of one
	 * item is what a disappearance later gives back.
	 */
	static void onUseItemOnBlock(ServerLevel level, ServerPlayer player, BlockPlaceContext context, ItemStack stack) {
		if (!hasDementia(player) || player.isCreative()
				|| !(stack.getItem() instanceof BlockItem blockItem)) return;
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
	 * Queued ticks refer to the counter being reset here, so every queue and schedule must go with
	 * it.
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
		serverTicks = 0;
	}

	/**
	 * Counts only players whose assignment actually changed; the result is at least 1 so a run
	 * that changed nobody still reports a positive command result.
	 */
	private static int addDementia(CommandSourceStack source, Collection<ServerPlayer> targets) {
		int changed = 0;

		for (ServerPlayer player : targets) {
			if (DementiaPlayerAssignments.add(
					player.getUUID(),
					player.getName().getString(),
					config.everyoneAffectedByDefault
			)) {
				changed++;
			}
		}

		// Lambdas may capture only effectively final locals, hence the copy of the loop counter.
		int changedCount = changed;
		source.sendSuccess(
				() -> Component.literal("Added dementia to " + changedCount + " player(s)."),
				true
		);
		return Math.max(changed, 1);
	}

	/**
	 * Queued effects are cleared only for players whose assignment changed; tick loops also drop
	 * entries for players no longer assigned.
	 */
	private static int removeDementia(CommandSourceStack source, Collection<ServerPlayer> targets) {
		int changed = 0;

		for (ServerPlayer player : targets) {
			UUID playerUuid = player.getUUID();

			if (DementiaPlayerAssignments.remove(
					playerUuid,
					player.getName().getString(),
					config.everyoneAffectedByDefault
			)) {
				changed++;
				clearQueuedEffects(playerUuid);
			}
		}

		int changedCount = changed;
		source.sendSuccess(
				() -> Component.literal("Removed dementia from " + changedCount + " player(s)."),
				true
		);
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

	/**
	 * Membership depends on the everyoneAffectedByDefault setting as well as the stored
	 * assignments, which is why every lookup passes it.
	 */
	private static boolean hasDementia(ServerPlayer player) {
		return DementiaPlayerAssignments.contains(
				player.getUUID(),
				config.everyoneAffectedByDefault
		);
	}

	/**
	 * Drops an open container session without queuing returns; CLIENT_OPEN_INVENTORIES is left
	 * alone because it tracks screen state, not an effect.
	 */
	private static void clearQueuedEffects(UUID playerUuid) {
		PENDING_RESTORATIONS.values().removeIf((PendingRestoration pending) -> pending.playerUuid().equals(playerUuid));
		PENDING_DISAPPEARANCES.values().removeIf((PendingDisappearance pending) -> pending.playerUuid().equals(playerUuid));
		PLACEMENT_CHECKS.removeIf((PlacementCheck check) -> check.playerUuid().equals(playerUuid));
		CONTAINER_SESSIONS.remove(playerUuid);
		PENDING_CONTAINER_RETURNS.removeIf((PendingContainerReturn pending) -> pending.playerUuid().equals(playerUuid));
		NEXT_INVENTORY_SHIFT.remove(playerUuid);
		NEXT_ADVANCEMENT_FORGET.remove(playerUuid);
		NEXT_RANDOM_BLOCK_MINE.remove(playerUuid);
	}

	/**
	 * Spawns a new entity of the killed mob's type, not the killed mob itself, and only when both
	 * are in the same level.
	 */
	private static void spawnKilledMobBehindPlayer(Mob killedMob, ServerPlayer player) {
		ServerLevel level = player.level();
		if (killedMob.level() != level) return;

		Vec3 look = player.getLookAngle();
		Vec3 horizontalLook = new Vec3(look.x, 0.0, look.z);
		// Looking nearly straight up or down leaves no horizontal direction to define behind, so
		// nothing spawns.
		if (horizontalLook.lengthSqr() < 0.0001) return;
		horizontalLook = horizontalLook.normalize();

		// create can yield null or a non-Mob entity; the pattern test rejects both.
		Entity createdEntity = killedMob.getType().create(level, EntitySpawnReason.EVENT);
		if (!(createdEntity instanceof Mob returningMob)) return;

		// Try positions behind the player, a bit above or below if the first spot is blocked
		int[] verticalOffsets = new int[]{0, 1, -1, 2, -2};
		// Up to 15 candidates, three distances times five heights, and the first free one wins; a
		// player at x 10, z 0 looking along +x gets x 7 first. If all fail, the mob is never
		// added.
		for (int distance = MOB_RESPAWN_MIN_DISTANCE_BLOCKS;
		     distance <= MOB_RESPAWN_MAX_DISTANCE_BLOCKS;
		     distance++) {
			double spawnX = player.getX() - horizontalLook.x * distance;
			double spawnZ = player.getZ() - horizontalLook.z * distance;

			for (int verticalOffset : verticalOffsets) {
				double spawnY = player.getY() + verticalOffset;
				// Moving the mob first makes getBoundingBox reflect the candidate position; it
				// faces the same yaw as the player.
				returningMob.snapTo(spawnX, spawnY, spawnZ, player.getYRot(), 0.0F);
				AABB spawnBox = returningMob.getBoundingBox();
				// A spot is rejected if the mob would collide or its box comes within one block of
				// the player's box.
				if (!level.noCollision(returningMob, spawnBox)
						|| spawnBox.intersects(player.getBoundingBox().inflate(1.0))) {
					continue;
				}

				BlockPos spawnPos = returningMob.blockPosition();
				// Spawn setup for the local difficulty runs before the entity joins the world.
				returningMob.finalizeSpawn(level, level.getCurrentDifficultyAt(spawnPos), EntitySpawnReason.EVENT, null);
				level.addFreshEntity(returningMob);
				return;
			}
		}
	}

	/**
	 * Placement checks run first so uses from the previous tick are resolved before anything else;
	 * restorations are handled inline here and disappearances last. Entries leave each queue
	 * through the iterator so removal during iteration is allowed.
	 */
	static void tick(MinecraftServer server) {
		serverTicks++;
		processPlacementChecks(server);
		processHiddenInventoryEffects(server);
		processAdvancementForgetting(server);
		processRandomBlockSelfMining(server);

		Iterator<PendingRestoration> iterator = PENDING_RESTORATIONS.values().iterator();
		while (iterator.hasNext()) {
			PendingRestoration pending = iterator.next();
			if (serverTicks < pending.returnAfterTick()) continue;

			ServerLevel level = server.getLevel(pending.key().level());
			ServerPlayer player = server.getPlayerList().getPlayer(pending.playerUuid());
			// A player who lost dementia loses the restoration at once, even before expiry.
			if (!DementiaPlayerAssignments.contains(
					pending.playerUuid(),
					config.everyoneAffectedByDefault
			)) {
				iterator.remove();
				continue;
			}
			// While the level is unloaded or the player is offline, the entry waits until its
			// expiry tick.
			if (level == null || player == null) {
				if (serverTicks >= pending.expireAfterTick()) iterator.remove();
				continue;
			}

			BlockPos pos = pending.key().pos();
			// An unloaded chunk or anything other than air at the spot ends the restoration
			// permanently.
			if (!level.hasChunkAt(pos) || !level.getBlockState(pos).isAir()) {
				iterator.remove();
				continue;
			}

			// Being in another dimension, looking at the spot or any player within a block of it
			// only delays it; with a delay of 100 ticks that leaves 60 ticks of retries before
			// expiry at 160.
			boolean expired = serverTicks >= pending.expireAfterTick();
			if (player.level() != level
					|| isLookingAt(player, pos)
					|| isAnyPlayerWithinSafetyRadius(server, level, pos)) {
				if (expired) iterator.remove();
				continue;
			}

			// The player must carry one of the payment items in the hotbar, storage or offhand;
			// otherwise it waits until expiry.
			int paymentSlot = findItemSlot(player, pending.paymentItems());
			if (paymentSlot == -1) {
				if (expired) iterator.remove();
				continue;
			}

			BlockState state = pending.state();
			// A state that cannot stand here any more, such as one whose support is gone, is
			// dropped rather than placed.
			if (!state.canSurvive(level, pos)) {
				iterator.remove();
				continue;
			}
			// The item is charged only if the block was really set; the entry is removed either
			// way.
			if (level.setBlock(pos, state, Block.UPDATE_ALL)) {
				consumeOne(player, paymentSlot);
			}
			iterator.remove();
		}

		processPendingDisappearances(server);
	}

	/**
	 * The delay is 40 plus nextInt(121), so 40 to 160 ticks, while expiry is always 160 ticks out;
	 * a delay of 160 leaves a single tick to succeed. Removing any pending disappearance lets the
	 * newest action at the position win.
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
		PENDING_RESTORATIONS.put(
				key,
				new PendingRestoration(
						key,
						playerId,
						state,
						paymentItems,
						serverTicks + delay,
						serverTicks + MAX_RETURN_DELAY_TICKS
				)
		);
	}

	/**
	 * The entry is written every tick for each affected player; when due, the chance is rolled and
	 * the next time is drawn again whether or not anything was forgotten.
	 */
	private static void processAdvancementForgetting(MinecraftServer server) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (!hasDementia(player)) continue;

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
	 * Candidates must be shown to players, have no passive criterion and be done; all completed
	 * criteria of one uniformly chosen candidate are revoked.
	 */
	private static void forgetRandomCompletedAdvancement(
			MinecraftServer server,
			ServerPlayer player
	) {
		PlayerAdvancements tracker = player.getAdvancements();
		List<AdvancementHolder> completedAdvancements = new ArrayList<>();

		for (AdvancementHolder advancement : server.getAdvancements().getAllAdvancements()) {
			if (advancement.value().display().isEmpty() || hasPassiveCriterion(advancement)) continue;

			AdvancementProgress progress = tracker.getOrStartProgress(advancement);
			// The second test keeps only advancements with at least one completed criterion to
			// revoke.
			if (progress.isDone() && progress.getCompletedCriteria().iterator().hasNext()) {
				completedAdvancements.add(advancement);
			}
		}

		if (completedAdvancements.isEmpty()) return;

		AdvancementHolder forgotten = completedAdvancements.get(
				player.getRandom().nextInt(completedAdvancements.size())
		);
		// Copy first, since revoking changes the progress being iterated
		List<String> completedCriteria = new ArrayList<>();

		for (String criterion : tracker.getOrStartProgress(forgotten).getCompletedCriteria()) {
			completedCriteria.add(criterion);
		}

		for (String criterion : completedCriteria) {
			tracker.revoke(forgotten, criterion);
		}
	}

	/**
	 * A single passive criterion is enough to exclude the whole advancement.
	 */
	private static boolean hasPassiveCriterion(AdvancementHolder advancement) {
		return advancement.value()
				.criteria()
				.values()
				.stream()
				.anyMatch((Criterion<?> criterion) -> PASSIVE_ADVANCEMENT_TRIGGERS.contains(criterion.trigger()));
	}

	/**
	 * Runs only while the player has every inventory closed; scheduling works as for advancement
	 * forgetting.
	 */
	private static void processRandomBlockSelfMining(MinecraftServer server) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (!hasDementia(player) || !hasClosedAllInventories(player)) continue;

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
	 * Offsets come from the cube -5 to 5 on each axis and are kept only inside the sphere: (3, 4,
	 * 0) gives 25 and passes, (3, 4, 1) gives 26 and is rejected. Spots that are unloaded, not
	 * interactable, or inside the look cone are skipped, so mining happens out of view.
	 */
	private static void mineRandomNearbyBlock(ServerPlayer player) {
		ServerLevel level = player.level();
		BlockPos center = player.blockPosition();
		int radius = RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS;

		for (int attempt = 0; attempt < RANDOM_BLOCK_SELECTION_ATTEMPTS; attempt++) {
			int offsetX = player.getRandom().nextInt(radius * 2 + 1) - radius;
			int offsetY = player.getRandom().nextInt(radius * 2 + 1) - radius;
			int offsetZ = player.getRandom().nextInt(radius * 2 + 1) - radius;
			if ((offsetX * offsetX) + (offsetY * offsetY) + (offsetZ * offsetZ) > radius * radius) {
				continue;
			}

			BlockPos pos = center.offset(offsetX, offsetY, offsetZ);
			if (!level.hasChunkAt(pos)
					|| !level.mayInteract(player, pos)
					|| isLookingAt(player, pos)) {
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

			// Drops are computed with the held item as the tool; empty stacks are removed and the
			// rest copied so insertion can shrink them.
			List<ItemStack> drops = Block.getDrops(
					state,
					level,
					pos,
					null,
					player,
					player.getMainHandItem()
			);
			drops = drops
					.stream()
					.filter((ItemStack drop) -> !drop.isEmpty())
					.map(ItemStack::copy)
					.toList();
			// The block is removed only when every drop fits into storage, so nothing is lost;
			// otherwise another spot is tried.
			if (drops.isEmpty() || !canFitAllInPlayerStorage(player, drops)) continue;

			// The first suitable spot ends the search whether or not removal succeeds.
			if (level.removeBlock(pos, false)) {
				for (ItemStack drop : drops) {
					insertIntoRandomPlayerStorage(player, drop);
				}

				player.getInventory().setChanged();
				player.containerMenu.broadcastChanges();
			}
			return;
		}
	}

	/**
	 * Simulates insertion on a copy of storage, merging into partial stacks first and then filling
	 * empty slots; the simulation carries over between drops, so drops competing for the same room
	 * are counted together.
	 */
	private static boolean canFitAllInPlayerStorage(
			ServerPlayer player,
			List<ItemStack> insertedStacks
	) {
		List<ItemStack> simulatedStorage = copyPlayerStorage(player);

		for (ItemStack inserted : insertedStacks) {
			ItemStack remaining = inserted.copy();

			for (ItemStack stored : simulatedStorage) {
				if (stored.isEmpty()
						|| !ItemStack.isSameItemSameComponents(stored, remaining)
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
				if (!simulatedStorage.get(slot).isEmpty()) continue;

				int moved = Math.min(remaining.getCount(), remaining.getMaxStackSize());
				simulatedStorage.set(slot, remaining.copyWithCount(moved));
				remaining.shrink(moved);
			}

			if (!remaining.isEmpty()) return false;
		}

		return true;
	}

	/**
	 * Storage slots are visited in a random order, merging into partial stacks first and only then
	 * using empty slots. The passed stack is shrunk in place, and any remainder stays in it when
	 * there is no room, so callers check capacity first.
	 */
	private static void insertIntoRandomPlayerStorage(
			ServerPlayer player,
			ItemStack insertedStack
	) {
		List<Integer> slots = new ArrayList<>();
		for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
			slots.add(slot);
		}

		// Fisher-Yates shuffle with the player's random source
		for (int index = slots.size() - 1; index > 0; index--) {
			int swapIndex = player.getRandom().nextInt(index + 1);
			int oldValue = slots.get(index);
			slots.set(index, slots.get(swapIndex));
			slots.set(swapIndex, oldValue);
		}

		for (int slot : slots) {
			ItemStack stored = player.getInventory().getItem(slot);
			if (stored.isEmpty()
					|| !ItemStack.isSameItemSameComponents(stored, insertedStack)
					|| stored.getCount() >= stored.getMaxStackSize()) {
				continue;
			}

			int moved = Math.min(
					insertedStack.getCount(),
					stored.getMaxStackSize() - stored.getCount()
			);
			stored.grow(moved);
			insertedStack.shrink(moved);
			if (insertedStack.isEmpty()) return;
		}

		for (int slot : slots) {
			if (!player.getInventory().getItem(slot).isEmpty()) continue;

			int moved = Math.min(insertedStack.getCount(), insertedStack.getMaxStackSize());
			player.getInventory().setItem(slot, insertedStack.copyWithCount(moved));
			insertedStack.shrink(moved);
			if (insertedStack.isEmpty()) return;
		}
	}

	/**
	 * Sessions are tracked before the closed-inventory check because they must observe menus
	 * opening and closing; swaps and returns happen only with inventories closed.
	 */
	private static void processHiddenInventoryEffects(MinecraftServer server) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (!hasDementia(player)) continue;

			trackContainerSession(player);
			if (!hasClosedAllInventories(player)) continue;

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
	 * A session ends when the player's current menu is no longer the recorded one, which queues
	 * returns; a new one opens only for a chest menu backed by a chest, barrel or combined double
	 * chest. One tick can end a session and start the next.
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
			CONTAINER_SESSIONS.put(
					playerUuid,
					new ContainerSession(
							chestMenu,
							chestMenu.getContainer(),
							copyInventory(chestMenu.getContainer()),
							copyPlayerStorage(player)
					)
			);
		}
	}

	private static boolean isChestOrBarrelInventory(Container inventory) {
		return inventory instanceof ChestBlockEntity
				|| inventory instanceof BarrelBlockEntity
				|| inventory instanceof CompoundContainer;
	}

	/**
	 * Each distinct item and component combination left in the container is handled once. Eligible
	 * is the smaller of the container's gain and the storage's loss: chest 10 to 25 and storage 20
	 * to 8 give 15 and 12, so 12. Items moved in from the hotbar do not lower the storage count
	 * and so are not eligible.
	 */
	private static void queueContainerReturns(ServerPlayer player, ContainerSession session) {
		List<ItemStack> containerAfter = copyInventory(session.inventory());
		List<ItemStack> storageAfter = copyPlayerStorage(player);
		List<ItemStack> handledTypes = new ArrayList<>();

		for (ItemStack candidate : containerAfter) {
			if (candidate.isEmpty() || containsMatchingStack(handledTypes, candidate)) continue;

			handledTypes.add(candidate.copyWithCount(1));
			// Only items that moved from the player's storage into the container can come back
			int deposited = countMatching(containerAfter, candidate)
					- countMatching(session.containerBefore(), candidate);
			int removedFromStorage = countMatching(session.storageBefore(), candidate)
					- countMatching(storageAfter, candidate);
			int eligibleCount = Math.min(deposited, removedFromStorage);

			if (eligibleCount <= 0
					|| player.getRandom().nextFloat() >= config.containerItemReturnChance) {
				continue;
			}

			int maxReturn = Math.min(eligibleCount, candidate.getMaxStackSize());
			// With 12 eligible and a stack size of 64, 1 to 12 items are returned.
			int returnCount = 1 + player.getRandom().nextInt(maxReturn);
			PENDING_CONTAINER_RETURNS.add(
					new PendingContainerReturn(
							player.getUUID(),
							session.inventory(),
							candidate.copyWithCount(returnCount),
							serverTicks + randomDelay(player)
					)
			);
		}
	}

	/**
	 * Entries of unassigned players are dropped first; due entries wait for the player to be
	 * online with inventories closed.
	 */
	private static void processPendingContainerReturns(MinecraftServer server) {
		Iterator<PendingContainerReturn> iterator = PENDING_CONTAINER_RETURNS.iterator();

		while (iterator.hasNext()) {
			PendingContainerReturn pending = iterator.next();
			if (!DementiaPlayerAssignments.contains(
					pending.playerUuid(),
					config.everyoneAffectedByDefault
			)) {
				iterator.remove();
				continue;
			}
			if (serverTicks < pending.returnAfterTick()) continue;

			ServerPlayer player = server.getPlayerList().getPlayer(pending.playerUuid());
			if (player == null || !hasClosedAllInventories(player)) continue;

			ItemStack returningStack = pending.returningStack();
			// Only single chests and barrels are block entities here, so the removed check does
			// not cover combined containers; missing items or no room end the return.
			if ((pending.inventory() instanceof BlockEntity blockEntity && blockEntity.isRemoved())
					|| countMatching(pending.inventory(), returningStack) < returningStack.getCount()
					|| !canFitInPlayerStorage(player, returningStack)) {
				iterator.remove();
				continue;
			}

			removeMatching(pending.inventory(), returningStack);
			insertIntoPlayerStorage(player, returningStack.copy());
			pending.inventory().setChanged();
			player.getInventory().setChanged();
			player.inventoryMenu.broadcastChanges();
			iterator.remove();
		}
	}

	/**
	 * The target may be empty, which makes the swap a plain move. If it equals the source, the
	 * next slot is used with wraparound: with slots 9 to 35, source and target 35 give 9 + (27 %
	 * 27) = 9.
	 */
	private static void moveOneRandomStorageStack(ServerPlayer player) {
		List<Integer> occupiedSlots = new ArrayList<>();
		for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
			if (!player.getInventory().getItem(slot).isEmpty()) {
				occupiedSlots.add(slot);
			}
		}
		if (occupiedSlots.isEmpty()) return;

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
	 * Open means the server has a container menu open or the client reported its own inventory
	 * screen.
	 */
	private static boolean hasClosedAllInventories(ServerPlayer player) {
		return player.containerMenu == player.inventoryMenu
				&& !CLIENT_OPEN_INVENTORIES.contains(player.getUUID());
	}

	private static int randomDelay(ServerPlayer player) {
		return MIN_RETURN_DELAY_TICKS
				+ player.getRandom().nextInt(
						MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1
				);
	}

	/**
	 * Copies each stack so later comparisons see the contents as they were.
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
	 * Matches item and components only; counts are ignored.
	 */
	private static boolean containsMatchingStack(
			List<ItemStack> stacks,
			ItemStack searchedStack
	) {
		for (ItemStack stack : stacks) {
			if (ItemStack.isSameItemSameComponents(stack, searchedStack)) return true;
		}
		return false;
	}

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
	 * Adds room from empty slots and matching partial stacks in storage only, not the hotbar, and
	 * stops as soon as the whole stack fits.
	 */
	private static boolean canFitInPlayerStorage(ServerPlayer player, ItemStack insertedStack) {
		int capacity = 0;
		for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
			ItemStack stack = player.getInventory().getItem(slot);
			if (stack.isEmpty()) {
				capacity += insertedStack.getMaxStackSize();
			} else if (ItemStack.isSameItemSameComponents(stack, insertedStack)) {
				capacity += Math.max(0, stack.getMaxStackSize() - stack.getCount());
			}
			if (capacity >= insertedStack.getCount()) return true;
		}
		return false;
	}

	/**
	 * Takes from the earliest matching slots; callers confirm the total suffices before calling.
	 */
	private static void removeMatching(Container inventory, ItemStack removedStack) {
		int remaining = removedStack.getCount();
		for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
			ItemStack stack = inventory.getItem(slot);
			if (!ItemStack.isSameItemSameComponents(stack, removedStack)) continue;

			int removed = Math.min(remaining, stack.getCount());
			inventory.removeItem(slot, removed);
			remaining -= removed;
		}
	}

	/**
	 * Fills storage in slot order, merging before using empty slots; anything that does not fit
	 * stays in the passed stack.
	 */
	private static void insertIntoPlayerStorage(ServerPlayer player, ItemStack insertedStack) {
		for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE && !insertedStack.isEmpty(); slot++) {
			ItemStack stack = player.getInventory().getItem(slot);
			if (!stack.isEmpty()
					&& ItemStack.isSameItemSameComponents(stack, insertedStack)
					&& stack.getCount() < stack.getMaxStackSize()) {
				int moved = Math.min(insertedStack.getCount(), stack.getMaxStackSize() - stack.getCount());
				stack.grow(moved);
				insertedStack.shrink(moved);
			}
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
	 * The set removes duplicates and keeps order, drops first then the block's own item: stone
	 * mined without silk touch gives cobblestone then stone. Blocks whose item is air add nothing
	 * for themselves.
	 */
	private static List<Item> getPaymentItems(
			ServerLevel level,
			Player player,
			BlockPos pos,
			BlockState state
	) {
		Set<Item> paymentItems = new LinkedHashSet<>();
		for (ItemStack drop : Block.getDrops(
				state,
				level,
				pos,
				null,
				player,
				player.getMainHandItem()
		)) {
			if (!drop.isEmpty()) paymentItems.add(drop.getItem());
		}

		Item originalBlockItem = state.getBlock().asItem();
		if (originalBlockItem != Items.AIR) paymentItems.add(originalBlockItem);
		return List.copyOf(paymentItems);
	}

	/**
	 * A placement counts when the state differs from the one recorded before placement and holds
	 * the expected block; the same shape filters as for breaks then apply. Passing the chance
	 * schedules a disappearance and cancels any restoration at that position.
	 */
	private static void processPlacementChecks(MinecraftServer server) {
		for (PlacementCheck check : PLACEMENT_CHECKS) {
			if (!DementiaPlayerAssignments.contains(
					check.playerUuid(),
					config.everyoneAffectedByDefault
			)) {
				continue;
			}

			ServerLevel level = server.getLevel(check.key().level());
			if (level == null) continue;

			BlockPos pos = check.key().pos();
			BlockState placedState = level.getBlockState(pos);
			if (placedState.equals(check.previousState())
					|| placedState.getBlock() != check.expectedBlock()
					|| placedState.hasBlockEntity()
					|| placedState.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
					|| placedState.hasProperty(BlockStateProperties.BED_PART)) {
				continue;
			}
			if (level.getRandom().nextFloat() >= config.placedBlockUndoChance) continue;

			int delay = MIN_RETURN_DELAY_TICKS
					+ level.getRandom().nextInt(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
			PENDING_RESTORATIONS.remove(check.key());
			PENDING_DISAPPEARANCES.put(
					check.key(),
					new PendingDisappearance(
							check.key(),
							check.playerUuid(),
							placedState,
							check.previousState(),
							check.returnedStack(),
							serverTicks + delay,
							serverTicks + MAX_RETURN_DELAY_TICKS
					)
			);
		}

		PLACEMENT_CHECKS.clear();
	}

	/**
	 * Works like restorations, except the block must still be exactly the placed state and the
	 * wait is on looking and open inventories, not on nearby players. On success the previous
	 * state returns and the item goes into a random storage slot, or is dropped at the player if
	 * it cannot fit.
	 */
	private static void processPendingDisappearances(MinecraftServer server) {
		Iterator<PendingDisappearance> iterator = PENDING_DISAPPEARANCES.values().iterator();

		while (iterator.hasNext()) {
			PendingDisappearance pending = iterator.next();
			if (serverTicks < pending.returnAfterTick()) continue;

			ServerLevel level = server.getLevel(pending.key().level());
			ServerPlayer player = server.getPlayerList().getPlayer(pending.playerUuid());
			if (!DementiaPlayerAssignments.contains(
					pending.playerUuid(),
					config.everyoneAffectedByDefault
			)) {
				iterator.remove();
				continue;
			}
			if (level == null || player == null) {
				if (serverTicks >= pending.expireAfterTick()) iterator.remove();
				continue;
			}

			BlockPos pos = pending.key().pos();
			if (!level.hasChunkAt(pos) || !level.getBlockState(pos).equals(pending.placedState())) {
				iterator.remove();
				continue;
			}

			boolean expired = serverTicks >= pending.expireAfterTick();
			if (player.level() != level
					|| isLookingAt(player, pos)
					|| !hasClosedAllInventories(player)) {
				if (expired) iterator.remove();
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
	 * Compares direction only: a block counts as seen when the dot product of the unit look vector
	 * and the unit vector from eye to block centre is at least cos 75°, about 0.26, even behind
	 * walls. An eye at the block centre always counts.
	 */
	private static boolean isLookingAt(ServerPlayer player, BlockPos pos) {
		Vec3 eyePos = player.getEyePosition();
		Vec3 toBlock = Vec3.atCenterOf(pos).subtract(eyePos);
		if (toBlock.lengthSqr() < 0.0001) return true;

		Vec3 lookDirection = player.getLookAngle();
		return lookDirection.dot(toBlock.normalize()) >= LOOK_CONE_DOT_PRODUCT;
	}

	/**
	 * The block's box grown by one in every direction, a 3 by 3 by 3 volume, checked against every
	 * player in the same level.
	 */
	private static boolean isAnyPlayerWithinSafetyRadius(
			MinecraftServer server,
			ServerLevel level,
			BlockPos pos
	) {
		AABB blockSafetyVolume = new AABB(pos).inflate(1.0);

		for (ServerPlayer nearbyPlayer : server.getPlayerList().getPlayers()) {
			if (nearbyPlayer.level() == level && nearbyPlayer.getBoundingBox().intersects(blockSafetyVolume)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Scans hotbar and storage in slot order before the offhand and returns the first match; only
	 * the item is compared, not its components.
	 */
	private static int findItemSlot(ServerPlayer player, List<Item> acceptedItems) {
		for (int slot = 0; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
			if (acceptedItems.contains(player.getInventory().getItem(slot).getItem())) return slot;
		}

		// Slot 40 is the offhand
		if (acceptedItems.contains(player.getInventory().getItem(40).getItem())) return 40;
		return -1;
	}

	private static void consumeOne(ServerPlayer player, int slot) {
		player.getInventory().getItem(slot).shrink(1);
		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();
	}

	/**
	 * Record equality on dimension and position lets this serve as the map key for both block
	 * queues.
	 */
	private record RestorationKey(
			ResourceKey<Level> level,
			BlockPos pos
	) {
	}

	private record BreakCheck(
			RestorationKey key,
			UUID playerUuid,
			BlockState state,
			List<Item> paymentItems
	) {
	}

	/**
	 * Due at returnAfterTick and dropped once expireAfterTick passes while conditions still block
	 * it.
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
	 * previousState is the block state before placement; returnedStack holds one item to give
	 * back.
	 */
	private record PlacementCheck(
			RestorationKey key,
			UUID playerUuid,
			Block expectedBlock,
			BlockState previousState,
			ItemStack returnedStack
	) {
	}

	/**
	 * placedState must still be present when due; previousState is what replaces it.
	 */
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
	 * The menu identity detects closing; the two lists are the container and storage contents when
	 * it opened.
	 */
	private record ContainerSession(
			AbstractContainerMenu handler,
			Container inventory,
			List<ItemStack> containerBefore,
			List<ItemStack> storageBefore
	) {
	}

	/**
	 * Holds the container itself, so the items are taken from wherever it is when due.
	 */
	private record PendingContainerReturn(
			UUID playerUuid,
			Container inventory,
			ItemStack returningStack,
			long returnAfterTick
	) {
	}
}
