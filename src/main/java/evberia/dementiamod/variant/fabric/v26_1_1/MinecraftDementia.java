/*
 * Applies random memory-loss effects on the server to players that DementiaPlayerAssignments
 * reports as affected: broken blocks may reappear for an item, placed blocks may revert and hand
 * the item back, killed mobs may respawn behind the killer, storage stacks get swapped, items put
 * into chests may drift back, completed advancements get revoked, and nearby blocks get mined into
 * the inventory. Event hooks only queue work into static maps and lists. tick() advances a shared
 * tick counter and drains those queues, re-checking that each player is still affected. initialize
 * must run before any hook, since the hooks read config directly. onServerStopped clears every
 * queue.
 */
package evberia.dementiamod.variant.fabric.v26_1_1;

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

/**
 * Static-only holder; the private constructor keeps it from being instantiated, and all state
 * lives in the static fields below.
 */
public final class MinecraftDementia {
	public static final String MOD_ID = "minecraftdementia";
	public static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Set once by initialize and handed to other package code through configDirectory().
	 */
	private static Path configDirectory;
	/**
	 * Live settings read without locking by the hooks and tick code; only getConfigSnapshot and
	 * applyConfig synchronize on the class when reading or replacing it.
	 */
	private static DementiaConfig config;

	/**
	 * Self-mining picks offsets inside a sphere of this radius, compared as squared distance
	 * against 25.
	 */
	private static final int RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS = 5;
	/**
	 * Random positions tried per self-mining roll; if all of them are rejected, nothing is mined
	 * that time.
	 */
	private static final int RANDOM_BLOCK_SELECTION_ATTEMPTS = 32;
	/**
	 * Respawned mobs are tried at 3, 4 and 5 blocks behind the player, nearest first.
	 */
	private static final int MOB_RESPAWN_MIN_DISTANCE_BLOCKS = 3;
	private static final int MOB_RESPAWN_MAX_DISTANCE_BLOCKS = 5;
	/**
	 * Delays are drawn from 40 to 160 ticks inclusive, and 160 is also the fixed expiry offset for
	 * pending restorations and disappearances.
	 */
	private static final int MIN_RETURN_DELAY_TICKS = 40;
	private static final int MAX_RETURN_DELAY_TICKS = 160;
	/**
	 * Storage effects cover the slots from the end of the hotbar up to slot 35, so hotbar slots
	 * are never swapped, snapshotted or filled by them.
	 */
	private static final int FIRST_STORAGE_SLOT = Inventory.getSelectionSize();
	private static final int LAST_STORAGE_SLOT_EXCLUSIVE = 36;
	/**
	 * Cosine of 75 degrees, about 0.2588; a block within 75 degrees of the look direction counts
	 * as seen.
	 */
	private static final double LOOK_CONE_DOT_PRODUCT = Math.cos(Math.toRadians(75.0));
	/**
	 * Advancements with any criterion on one of these triggers are never picked for forgetting.
	 */
	private static final Set<CriterionTrigger<?>> PASSIVE_ADVANCEMENT_TRIGGERS = Set.of(CriteriaTriggers.IMPOSSIBLE,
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
	 * Keyed by dimension and position, so a block has at most one pending restoration, and a new
	 * one replaces the old one.
	 */
	private static final Map<RestorationKey, PendingRestoration> PENDING_RESTORATIONS = new HashMap<>();
	/**
	 * A key is never in both maps: scheduling a restoration removes the disappearance at that key,
	 * and the reverse.
	 */
	private static final Map<RestorationKey, PendingDisappearance> PENDING_DISAPPEARANCES = new HashMap<>();
	/**
	 * Filled when an item is used on a block and drained on the next tick, so the check sees the
	 * block after placement has happened.
	 */
	private static final List<PlacementCheck> PLACEMENT_CHECKS = new ArrayList<>();
	/**
	 * At most one tracked chest or barrel session per player.
	 */
	private static final Map<UUID, ContainerSession> CONTAINER_SESSIONS = new HashMap<>();
	private static final List<PendingContainerReturn> PENDING_CONTAINER_RETURNS = new ArrayList<>();
	/**
	 * Per-player tick at which the next swap roll happens; created lazily on the player's first
	 * eligible tick.
	 */
	private static final Map<UUID, Long> NEXT_INVENTORY_SHIFT = new HashMap<>();
	private static final Map<UUID, Long> NEXT_ADVANCEMENT_FORGET = new HashMap<>();
	private static final Map<UUID, Long> NEXT_RANDOM_BLOCK_MINE = new HashMap<>();
	/**
	 * Players whose client reports an open inventory screen; the server's containerMenu alone does
	 * not show this for the player's own inventory.
	 */
	private static final Set<UUID> CLIENT_OPEN_INVENTORIES = new HashSet<>();

	/**
	 * Deadlines in every queue are absolute values of this counter; it goes back to zero when the
	 * server stops.
	 */
	private static long serverTicks;

	private MinecraftDementia() {
	}

	/**
	 * Stores the directory, loads the config and the player assignments, then logs that effects
	 * are active.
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
	 * Loads the config lazily if initialize has not run yet, and returns a copy so callers cannot
	 * change live settings by editing the result.
	 */
	public static synchronized DementiaConfig getConfigSnapshot() {
		if (config == null) {
			config = DementiaConfig.load();
		}

		return config.copy();
	}

	/**
	 * Saves before swapping in a copy. If save throws, the live config stays as it was, and later
	 * edits to newConfig do not reach the live copy.
	 */
	public static synchronized void applyConfig(DementiaConfig newConfig) {
		newConfig.save();
		config = newConfig.copy();
	}

	/**
	 * Updated from client reports; hasClosedAllInventories combines this with the server's open
	 * menu.
	 */
	static void setInventoryScreenOpen(ServerPlayer player, boolean open) {
		if (open) {
			CLIENT_OPEN_INVENTORIES.add(player.getUUID());
		} else {
			CLIENT_OPEN_INVENTORIES.remove(player.getUUID());
		}
	}

	/**
	 * Runs on every join and passes the current name along with the UUID.
	 */
	static void playerJoined(ServerPlayer player) {
		DementiaPlayerAssignments.registerDefault(player.getUUID(), player.getName().getString());
	}

	/**
	 * Registers /dementia add, remove and list, open only to sources with gamemaster permission.
	 */
	static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("dementia")
				.requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
				.then(Commands.literal("add")
						.then(Commands.argument("targets", EntityArgument.players())
								.executes(context -> addDementia(context.getSource(),
										EntityArgument.getPlayers(context, "targets")))))
				.then(Commands.literal("remove")
						.then(Commands.argument("targets", EntityArgument.players())
								.executes(context -> removeDementia(context.getSource(),
										EntityArgument.getPlayers(context, "targets")))))
				.then(Commands.literal("list")
						.executes(context -> listDementiaPlayers(context.getSource()))));
	}

	/**
	 * The chance is compared with nextFloat in [0, 1), so 0 never triggers and 1 always does.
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
	 * Creative players, block entities and two-part blocks such as doors and beds are left alone,
	 * because only a single plain block state is stored and restored later.
	 */
	static void onBlockBreak(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state) {
		if (!hasDementia(player)
				|| player.isCreative()
				|| state.hasBlockEntity()
				|| state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
				|| state.hasProperty(BlockStateProperties.BED_PART)) {
			return;
		}

		if (level.getRandom().nextFloat() >= config.minedBlockRestoreChance) {
			return;
		}

		// An empty list means nothing could be charged for the block, so no restoration is
		// scheduled.
		List<Item> paymentItems = getPaymentItems(level, player, pos, state);
		if (paymentItems.isEmpty()) {
			return;
		}

		// The position is made immutable because it becomes part of a map key.
		RestorationKey key = new RestorationKey(level.dimension(), pos.immutable());
		scheduleRestoration(level, key, player.getUUID(), state, paymentItems);
	}

	/**
	 * Only records what is needed to check the placement on the next tick. The state at the target
	 * position is captured now, before placement, and one item of the used stack is kept to hand
	 * back if the placement is undone.
	 */
	static void onUseItemOnBlock(ServerLevel level, ServerPlayer player, BlockPlaceContext context, ItemStack stack) {
		if (!hasDementia(player) || player.isCreative() || !(stack.getItem() instanceof BlockItem blockItem)) {
			return;
		}

		BlockPos pos = context.getClickedPos().immutable();
		PLACEMENT_CHECKS.add(new PlacementCheck(
				new RestorationKey(level.dimension(), pos),
				player.getUUID(),
				blockItem.getBlock(),
				level.getBlockState(pos),
				stack.copyWithCount(1)));
	}

	/**
	 * Drops all queued and per-player state and resets the tick counter; the config and the
	 * assignments stay loaded.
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
	 * Counts only players whose assignment actually changed, but returns at least 1 so the command
	 * still reports success when nobody changed.
	 */
	private static int addDementia(CommandSourceStack source, Collection<ServerPlayer> targets) {
		int changed = 0;

		for (ServerPlayer player : targets) {
			if (DementiaPlayerAssignments.add(player.getUUID(), player.getName().getString(),
					config.everyoneAffectedByDefault)) {
				changed++;
			}
		}

		int changedCount = changed;
		source.sendSuccess(() -> Component.literal("Added dementia to " + changedCount + " player(s)."), true);
		return Math.max(changed, 1);
	}

	/**
	 * For each removed player, clears their queued effects right away so nothing already scheduled
	 * fires afterwards.
	 */
	private static int removeDementia(CommandSourceStack source, Collection<ServerPlayer> targets) {
		int changed = 0;

		for (ServerPlayer player : targets) {
			UUID playerUuid = player.getUUID();
			if (DementiaPlayerAssignments.remove(playerUuid, player.getName().getString(),
					config.everyoneAffectedByDefault)) {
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
	 * Removes every queued effect and timer for one player, but leaves their open-inventory flag
	 * alone.
	 */
	private static void clearQueuedEffects(UUID playerUuid) {
		PENDING_RESTORATIONS.values().removeIf(pending -> pending.playerUuid().equals(playerUuid));
		PENDING_DISAPPEARANCES.values().removeIf(pending -> pending.playerUuid().equals(playerUuid));
		PLACEMENT_CHECKS.removeIf(check -> check.playerUuid().equals(playerUuid));
		CONTAINER_SESSIONS.remove(playerUuid);
		PENDING_CONTAINER_RETURNS.removeIf(pending -> pending.playerUuid().equals(playerUuid));
		NEXT_INVENTORY_SHIFT.remove(playerUuid);
		NEXT_ADVANCEMENT_FORGET.remove(playerUuid);
		NEXT_RANDOM_BLOCK_MINE.remove(playerUuid);
	}

	/**
	 * Spawns a fresh mob of the same type behind the player, not the dead one. The look vector is
	 * flattened and normalized; for example, a look of (0, -0.5, 0.866) becomes (0, 0, 1), and the
	 * first spot tried is at z - 3. A look straight up or down leaves almost no horizontal part,
	 * so nothing spawns. If no spot fits, the created mob is never added to the level.
	 */
	private static void spawnKilledMobBehindPlayer(Mob killedMob, ServerPlayer player) {
		ServerLevel level = player.level();
		if (killedMob.level() != level) {
			return;
		}

		Vec3 look = player.getLookAngle();
		Vec3 horizontalLook = new Vec3(look.x, 0.0, look.z);
		if (horizontalLook.lengthSqr() < 0.0001) {
			return;
		}

		horizontalLook = horizontalLook.normalize();
		Entity createdEntity = killedMob.getType().create(level, EntitySpawnReason.EVENT);
		if (!(createdEntity instanceof Mob returningMob)) {
			return;
		}

		// At each distance, the player's own height is tried first, then one block up and down,
		// then two.
		int[] verticalOffsets = { 0, 1, -1, 2, -2 };
		for (int distance = MOB_RESPAWN_MIN_DISTANCE_BLOCKS; distance <= MOB_RESPAWN_MAX_DISTANCE_BLOCKS; distance++) {
			double spawnX = player.getX() - horizontalLook.x * distance;
			double spawnZ = player.getZ() - horizontalLook.z * distance;

			for (int verticalOffset : verticalOffsets) {
				double spawnY = player.getY() + verticalOffset;
				returningMob.snapTo(spawnX, spawnY, spawnZ, player.getYRot(), 0.0F);

				AABB spawnBox = returningMob.getBoundingBox();
				// A spot must be free of collisions and must stay outside the player's box grown
				// by one block, so the mob never appears touching the player.
				if (level.noCollision(returningMob, spawnBox)
						&& !spawnBox.intersects(player.getBoundingBox().inflate(1.0))) {
					BlockPos spawnPos = returningMob.blockPosition();
					returningMob.finalizeSpawn(level, level.getCurrentDifficultyAt(spawnPos),
							EntitySpawnReason.EVENT, null);
					level.addFreshEntity(returningMob);
					return;
				}
			}
		}
	}

	/**
	 * Placement checks run first, so uses recorded during the last tick become disappearances this
	 * tick. Restorations and then disappearances are processed last.
	 */
	static void tick(MinecraftServer server) {
		serverTicks += 1L;
		processPlacementChecks(server);
		processHiddenInventoryEffects(server);
		processAdvancementForgetting(server);
		processRandomBlockSelfMining(server);

		// Each restoration is either dropped, kept for a later tick, or carried out once and
		// removed.
		Iterator<PendingRestoration> iterator = PENDING_RESTORATIONS.values().iterator();
		while (iterator.hasNext()) {
			PendingRestoration pending = iterator.next();
			if (serverTicks < pending.returnAfterTick()) {
				continue;
			}

			ServerLevel level = server.getLevel(pending.key().level());
			ServerPlayer player = server.getPlayerList().getPlayer(pending.playerUuid());
			// Dropped right away if the player has lost dementia, even while offline.
			if (!DementiaPlayerAssignments.contains(pending.playerUuid(), config.everyoneAffectedByDefault)) {
				iterator.remove();
				continue;
			}

			// An offline player or an unloaded dimension keeps the entry alive until it expires.
			if (level == null || player == null) {
				if (serverTicks >= pending.expireAfterTick()) {
					iterator.remove();
				}
				continue;
			}

			BlockPos pos = pending.key().pos();
			// The block is only ever restored into air, so anything built in the gap cancels the
			// restoration.
			if (!level.hasChunkAt(pos) || !level.getBlockState(pos).isAir()) {
				iterator.remove();
				continue;
			}

			// Example: scheduled at tick 1000 with delay 70, so returnAfterTick is 1070 and
			// expireAfterTick is 1160; blocked attempts retry each tick until 1160.
			boolean expired = serverTicks >= pending.expireAfterTick();
			// Waits until the player looks away and no player is near the block.
			if (player.level() != level
					|| isLookingAt(player, pos)
					|| isAnyPlayerWithinSafetyRadius(server, level, pos)) {
				if (expired) {
					iterator.remove();
				}
				continue;
			}

			// The player has to own one of the payment items, searched across hotbar, storage and
			// offhand; without one, the entry waits until it expires.
			int paymentSlot = findItemSlot(player, pending.paymentItems());
			if (paymentSlot == -1) {
				if (expired) {
					iterator.remove();
				}
				continue;
			}

			BlockState state = pending.state();
			// A state that cannot stand here, such as one that needs support now gone, cancels the
			// restoration for good.
			if (!state.canSurvive(level, pos)) {
				iterator.remove();
				continue;
			}

			// One item is charged only if the block was actually set; the entry is removed either
			// way.
			if (level.setBlock(pos, state, Block.UPDATE_ALL)) {
				consumeOne(player, paymentSlot);
			}

			iterator.remove();
		}

		processPendingDisappearances(server);
	}

	/**
	 * Delay is 40 to 160 ticks, while expiry is always 160 ticks after scheduling. A short delay
	 * therefore leaves more ticks of retries: a delay of 40 gives 120, and a delay of 160 gives a
	 * single attempt.
	 */
	private static void scheduleRestoration(
			ServerLevel level,
			RestorationKey key,
			UUID playerId,
			BlockState state,
			List<Item> paymentItems) {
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
						serverTicks + MAX_RETURN_DELAY_TICKS));
	}

	/**
	 * On a player's first pass this only schedules a roll. After a due roll, the next one is set
	 * 40 to 160 ticks later, whether or not anything was forgotten.
	 */
	private static void processAdvancementForgetting(MinecraftServer server) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (!hasDementia(player)) {
				continue;
			}

			Long scheduledForget = NEXT_ADVANCEMENT_FORGET.get(player.getUUID());
			long nextForget = scheduledForget == null ? serverTicks + randomDelay(player) : scheduledForget;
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
	 * Candidates are displayed advancements with no passive criterion that are done and have at
	 * least one completed criterion. One is chosen at random and all its completed criteria are
	 * revoked. If there are no candidates, nothing happens.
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

		AdvancementHolder forgotten = completedAdvancements
				.get(player.getRandom().nextInt(completedAdvancements.size()));
		// The criteria names are copied first so that revoking does not change the collection
		// being iterated.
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
	 * Same scheduling as advancement forgetting, but the timer only advances while the player has
	 * no menu or inventory screen open.
	 */
	private static void processRandomBlockSelfMining(MinecraftServer server) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (!hasDementia(player) || !hasClosedAllInventories(player)) {
				continue;
			}

			Long scheduledMine = NEXT_RANDOM_BLOCK_MINE.get(player.getUUID());
			long nextMine = scheduledMine == null ? serverTicks + randomDelay(player) : scheduledMine;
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
	 * Rejection sampling: each offset axis runs from -5 to 5, and offsets outside the sphere are
	 * skipped. For example, (3,4,0) gives 25 and is kept, while (3,4,1) gives 26 and is skipped.
	 * Only the first candidate that passes all checks is tried; the method returns whether or not
	 * its removal succeeds.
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
			// Blocks in the player's view cone are skipped so the change happens out of sight.
			if (!level.hasChunkAt(pos) || !level.mayInteract(player, pos) || isLookingAt(player, pos)) {
				continue;
			}

			BlockState state = level.getBlockState(pos);
			// Negative destroy speed marks unbreakable blocks such as bedrock; block entities and
			// two-part blocks are excluded as in onBlockBreak.
			if (state.isAir()
					|| state.getDestroySpeed(level, pos) < 0.0F
					|| state.hasBlockEntity()
					|| state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
					|| state.hasProperty(BlockStateProperties.BED_PART)) {
				continue;
			}

			// Drops are computed as if the player broke the block with the main-hand item.
			List<ItemStack> drops = Block.getDrops(state, level, pos, null, player, player.getMainHandItem());
			drops = drops.stream().filter(stack -> !stack.isEmpty()).map(ItemStack::copy).toList();
			// The block is removed only if every drop fits into storage, so no items are lost or
			// spilled.
			if (drops.isEmpty() || !canFitAllInPlayerStorage(player, drops)) {
				continue;
			}

			if (level.removeBlock(pos, false)) {
				for (ItemStack drop : drops) {
					insertIntoRandomPlayerStorage(player, drop);
				}

				// Marks the inventory changed and syncs the open menu so the client sees the new
				// items.
				player.getInventory().setChanged();
				player.containerMenu.broadcastChanges();
			}

			return;
		}
	}

	/**
	 * Simulates inserts on copies of the storage slots, one after another, so earlier drops use up
	 * space before later ones. For example, with a stack of 60 cobblestone and one empty slot, 10
	 * cobblestone tops the stack up by 4 and puts 6 in the empty slot.
	 */
	private static boolean canFitAllInPlayerStorage(ServerPlayer player, List<ItemStack> insertedStacks) {
		List<ItemStack> simulatedStorage = copyPlayerStorage(player);

		for (ItemStack inserted : insertedStacks) {
			ItemStack remaining = inserted.copy();

			for (ItemStack stored : simulatedStorage) {
				if (!stored.isEmpty() && ItemStack.isSameItemSameComponents(stored, remaining)
						&& stored.getCount() < stored.getMaxStackSize()) {
					int moved = Math.min(remaining.getCount(), stored.getMaxStackSize() - stored.getCount());
					stored.grow(moved);
					remaining.shrink(moved);
				}
			}

			for (int slot = 0; slot < simulatedStorage.size() && !remaining.isEmpty(); slot++) {
				if (simulatedStorage.get(slot).isEmpty()) {
					int moved = Math.min(remaining.getCount(), remaining.getMaxStackSize());
					simulatedStorage.set(slot, remaining.copyWithCount(moved));
					remaining.shrink(moved);
				}
			}

			if (!remaining.isEmpty()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * The storage slots are shuffled with Fisher-Yates, then matching partial stacks are topped
	 * up, then empty slots are filled, both in that shuffled order. Callers check capacity first;
	 * whatever does not fit stays in insertedStack, which callers ignore.
	 */
	private static void insertIntoRandomPlayerStorage(ServerPlayer player, ItemStack insertedStack) {
		List<Integer> slots = new ArrayList<>();
		for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
			slots.add(slot);
		}

		for (int index = slots.size() - 1; index > 0; index--) {
			int swapIndex = player.getRandom().nextInt(index + 1);
			int oldValue = slots.get(index);
			slots.set(index, slots.get(swapIndex));
			slots.set(swapIndex, oldValue);
		}

		for (int slot : slots) {
			ItemStack stored = player.getInventory().getItem(slot);
			if (!stored.isEmpty() && ItemStack.isSameItemSameComponents(stored, insertedStack)
					&& stored.getCount() < stored.getMaxStackSize()) {
				int moved = Math.min(insertedStack.getCount(), stored.getMaxStackSize() - stored.getCount());
				stored.grow(moved);
				insertedStack.shrink(moved);
				if (insertedStack.isEmpty()) {
					return;
				}
			}
		}

		for (int slot : slots) {
			if (player.getInventory().getItem(slot).isEmpty()) {
				int moved = Math.min(insertedStack.getCount(), insertedStack.getMaxStackSize());
				player.getInventory().setItem(slot, insertedStack.copyWithCount(moved));
				insertedStack.shrink(moved);
				if (insertedStack.isEmpty()) {
					return;
				}
			}
		}
	}

	/**
	 * Container sessions are tracked on every tick, even while a screen is open, so a close is
	 * noticed at once. Stack swaps only roll while everything is closed. Container returns are
	 * processed after all players.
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
			long nextShift = scheduledShift == null ? serverTicks + randomDelay(player) : scheduledShift;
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
	 * A session ends when the player's current menu is no longer the recorded one, and returns are
	 * queued from its snapshots. A new session can start in the same call, so switching directly
	 * between chests is still tracked.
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
			CONTAINER_SESSIONS.put(playerUuid,
					new ContainerSession(
							chestMenu,
							chestMenu.getContainer(),
							copyInventory(chestMenu.getContainer()),
							copyPlayerStorage(player)));
		}
	}

	/**
	 * CompoundContainer covers double chests made of two chest halves.
	 */
	private static boolean isChestOrBarrelInventory(Container inventory) {
		return inventory instanceof ChestBlockEntity
				|| inventory instanceof BarrelBlockEntity
				|| inventory instanceof CompoundContainer;
	}

	/**
	 * For each distinct item in the container, the amount deposited is compared with the amount
	 * that left storage. Example: the chest went from 10 iron to 42 and storage went from 40 to 8,
	 * so 32 are eligible. Items moved from the hotbar never count, because storage snapshots leave
	 * it out.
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
			if (eligibleCount <= 0 || player.getRandom().nextFloat() >= config.containerItemReturnChance) {
				continue;
			}

			int maxReturn = Math.min(eligibleCount, candidate.getMaxStackSize());
			// nextInt(maxReturn) yields 0 to maxReturn-1, so 1 to maxReturn items come back,
			// capped at one stack.
			int returnCount = 1 + player.getRandom().nextInt(maxReturn);
			PENDING_CONTAINER_RETURNS.add(new PendingContainerReturn(
					player.getUUID(),
					session.inventory(),
					candidate.copyWithCount(returnCount),
					serverTicks + randomDelay(player)));
		}
	}

	/**
	 * Pending returns have no expiry: they wait while the player is offline or has a screen open,
	 * and are dropped only when dementia is removed or the return can no longer be done in full.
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
			// The return is abandoned if the chest block entity is gone, if fewer matching items
			// remain than the amount to return, or if storage cannot take them.
			if ((pending.inventory() instanceof BlockEntity blockEntity && blockEntity.isRemoved())
					|| countMatching(pending.inventory(), returningStack) < returningStack.getCount()
					|| !canFitInPlayerStorage(player, returningStack)) {
				iterator.remove();
				continue;
			}

			// Items are taken from the container before being inserted, and the copy keeps the
			// stored pending stack unchanged.
			removeMatching(pending.inventory(), returningStack);
			insertIntoPlayerStorage(player, returningStack.copy());
			pending.inventory().setChanged();
			player.getInventory().setChanged();
			player.inventoryMenu.broadcastChanges();
			iterator.remove();
		}
	}

	/**
	 * Swaps a random occupied storage slot with any random storage slot, which may be empty, so a
	 * swap can simply move the stack. If the target equals the source, it moves to the next slot
	 * and wraps around; with a 9-slot hotbar, source 35 becomes slot 9.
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
	 * True only when the server shows no container menu and the client has not reported an open
	 * inventory screen.
	 */
	private static boolean hasClosedAllInventories(ServerPlayer player) {
		return player.containerMenu == player.inventoryMenu
				&& !CLIENT_OPEN_INVENTORIES.contains(player.getUUID());
	}

	/**
	 * Uniform in 40 to 160 ticks inclusive.
	 */
	private static int randomDelay(ServerPlayer player) {
		return MIN_RETURN_DELAY_TICKS
				+ player.getRandom().nextInt(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
	}

	/**
	 * Deep copies, so later changes to the container do not alter a saved snapshot.
	 */
	private static List<ItemStack> copyInventory(net.minecraft.world.Container inventory) {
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
	 * Matches on item and components only; counts are ignored.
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
	 * Sums the counts of every stack matching item and components.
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

	private static int countMatching(net.minecraft.world.Container inventory, ItemStack searchedStack) {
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
	 * An empty slot counts as room for a full stack of the inserted item. Returns as soon as the
	 * running capacity covers the count, so fuller storage is scanned further.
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

			if (capacity >= insertedStack.getCount()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Removes up to the requested count from matching slots in slot order. Callers first check
	 * that enough matching items exist.
	 */
	private static void removeMatching(net.minecraft.world.Container inventory, ItemStack removedStack) {
		int remaining = removedStack.getCount();
		for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
			ItemStack stack = inventory.getItem(slot);
			if (ItemStack.isSameItemSameComponents(stack, removedStack)) {
				int removed = Math.min(remaining, stack.getCount());
				inventory.removeItem(slot, removed);
				remaining -= removed;
			}
		}
	}

	/**
	 * Fills storage slots in order, first topping up matching partial stacks and then using empty
	 * slots. This is deterministic, unlike insertIntoRandomPlayerStorage.
	 */
	private static void insertIntoPlayerStorage(ServerPlayer player, ItemStack insertedStack) {
		for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE && !insertedStack.isEmpty(); slot++) {
			ItemStack stack = player.getInventory().getItem(slot);
			if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, insertedStack)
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
	 * Accepts any distinct non-empty drop plus the block's own item, in insertion order. Stone
	 * mined with a plain pickaxe, for example, yields cobblestone and stone as payment options. A
	 * block with no drops and no item yields an empty list.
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
	 * Each check gets exactly one look, one tick after the use. It is skipped if the state is
	 * unchanged (the placement failed), the block differs, the block is a block entity or two-part
	 * block, or the roll fails. The list is cleared afterwards, including checks skipped for
	 * players without dementia.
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
			if (placedState.equals(check.previousState())
					|| placedState.getBlock() != check.expectedBlock()
					|| placedState.hasBlockEntity()
					|| placedState.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
					|| placedState.hasProperty(BlockStateProperties.BED_PART)
					|| level.getRandom().nextFloat() >= config.placedBlockUndoChance) {
				continue;
			}

			int delay = MIN_RETURN_DELAY_TICKS
					+ level.getRandom().nextInt(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
			// Any pending restoration at this spot is cancelled so the two effects do not fight
			// over the block.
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
							serverTicks + MAX_RETURN_DELAY_TICKS));
		}

		PLACEMENT_CHECKS.clear();
	}

	/**
	 * Reverts a placed block to the state it replaced and hands the item back. The revert runs
	 * only while the block is still exactly the placed state, the player is in that dimension with
	 * no screen open, and the player is not looking at it.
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

			// If the item fits, it goes into random storage slots; otherwise it is dropped as an
			// item entity from the player. Nothing is returned if setBlock fails.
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
	 * Compares the look direction with the normalized direction to the block center. For example,
	 * straight ahead gives 1 (seen) and 90 degrees off gives 0 (not seen). Only the angle is
	 * checked, so walls do not block the view. An eye inside the block counts as looking.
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
	 * The block's box grown by one block on every side forms a 3x3x3 volume; any player in the
	 * same level whose box overlaps it blocks the restoration.
	 */
	private static boolean isAnyPlayerWithinSafetyRadius(MinecraftServer server, ServerLevel level, BlockPos pos) {
		AABB blockSafetyVolume = new AABB(pos).inflate(1.0);
		for (ServerPlayer nearbyPlayer : server.getPlayerList().getPlayers()) {
			if (nearbyPlayer.level() == level && nearbyPlayer.getBoundingBox().intersects(blockSafetyVolume)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Scans slots 0 to 35 (hotbar and storage), then offhand slot 40, and returns the first match.
	 * Armor slots 36 to 39 are never used as payment.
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
	 * Removes one item from the slot, then marks the inventory changed and syncs the open menu.
	 */
	private static void consumeOne(ServerPlayer player, int slot) {
		player.getInventory().getItem(slot).shrink(1);
		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();
	}

	/**
	 * Record equality on dimension and position lets this key the pending maps.
	 */
	private record RestorationKey(ResourceKey<Level> level, BlockPos pos) {
	}

	private record BreakCheck(
			RestorationKey key,
			UUID playerUuid,
			BlockState state,
			List<Item> paymentItems) {
	}

	/**
	 * returnAfterTick is the first tick a restoration is tried; expireAfterTick is when blocked
	 * attempts give up.
	 */
	private record PendingRestoration(
			RestorationKey key,
			UUID playerUuid,
			BlockState state,
			List<Item> paymentItems,
			long returnAfterTick,
			long expireAfterTick) {
	}

	/**
	 * previousState is what stood at the position before placement and is what a disappearance
	 * reverts to.
	 */
	private record PlacementCheck(
			RestorationKey key,
			UUID playerUuid,
			Block expectedBlock,
			BlockState previousState,
			ItemStack returnedStack) {
	}

	/**
	 * placedState must still match exactly for the revert to happen; returnedStack holds one item.
	 */
	private record PendingDisappearance(
			RestorationKey key,
			UUID playerUuid,
			BlockState placedState,
			BlockState previousState,
			ItemStack returnedStack,
			long returnAfterTick,
			long expireAfterTick) {
	}

	/**
	 * The handler is compared by identity to notice the menu closing; both lists are snapshots
	 * taken when the session opened.
	 */
	private record ContainerSession(
			AbstractContainerMenu handler,
			net.minecraft.world.Container inventory,
			List<ItemStack> containerBefore,
			List<ItemStack> storageBefore) {
	}

	/**
	 * Holds the live container so the returned items can be taken from it later.
	 */
	private record PendingContainerReturn(
			UUID playerUuid,
			net.minecraft.world.Container inventory,
			ItemStack returningStack,
			long returnAfterTick) {
	}
}
