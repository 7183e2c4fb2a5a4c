/*
 * Adds memory-loss effects for players marked as having dementia: mined blocks may come back,
 * placed blocks may vanish, storage stacks get swapped, items put into chests drift back,
 * completed advancements are revoked, nearby blocks are mined into the inventory, and killed mobs
 * may reappear behind the killer. The event hooks onBlockBreak, onUseItemOnBlock and onLivingDeath
 * only record work or roll a chance. tick, called once per server tick, drains the recorded
 * checks, advances per-player timers and carries out the delayed effects. All state sits in static
 * maps and lists, keyed by player UUID or by dimension plus position, and is timed against
 * serverTicks. initialize must run before any hook because they read config directly, and
 * onServerStopped resets every queue.
 */
package evberia.dementiamod.variant.neoforge.v26_1;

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
 * Static-only holder, with a private constructor. Only getConfigSnapshot and applyConfig
 * synchronize. The effect code reads the config field directly.
 */
public final class MinecraftDementia {
	public static final String MOD_ID = "minecraftdementia";

	public static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Set by initialize and returned by configDirectory(). It is null until initialize runs.
	 */
	private static Path configDirectory;
	/**
	 * Live settings that every effect reads. applyConfig replaces the field with newConfig.copy()
	 * instead of editing it in place.
	 */
	private static DementiaConfig config;

	/**
	 * Self-mining samples offsets from -5 to 5 on each axis and keeps only those whose squared
	 * length is at most 25.
	 */
	private static final int RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS = 5;
	/**
	 * Number of random positions drawn per self-mine trigger before giving up for that trigger.
	 */
	private static final int RANDOM_BLOCK_SELECTION_ATTEMPTS = 32;
	/**
	 * Respawned mobs are tried at whole-block distances 3, 4 and 5 behind the player.
	 */
	private static final int MOB_RESPAWN_MIN_DISTANCE_BLOCKS = 3;
	private static final int MOB_RESPAWN_MAX_DISTANCE_BLOCKS = 5;
	/**
	 * Together with MAX this gives delays of 40 to 160 ticks inclusive (2 to 8 seconds at 20 ticks
	 * per second). MAX is also the expiry window for block effects.
	 */
	private static final int MIN_RETURN_DELAY_TICKS = 40;
	private static final int MAX_RETURN_DELAY_TICKS = 160;
	/**
	 * Main inventory slots 0 to 35. With the usual 9-slot hotbar, storage is slots 9 to 35, which
	 * is 27 slots.
	 */
	private static final int LAST_STORAGE_SLOT_EXCLUSIVE = 36;
	// Storage starts right after the hotbar
	private static final int FIRST_STORAGE_SLOT = Inventory.getSelectionSize();
	// A block counts as looked at when it lies within 75 degrees of the view direction
	private static final double LOOK_CONE_DOT_PRODUCT = Math.cos(Math.toRadians(75.0));
	// Advancements using any of these triggers are never picked for forgetting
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
			CriteriaTriggers.RAID_OMEN);

	/**
	 * Holds at most one restoration per position. scheduleRestoration and processPlacementChecks
	 * each remove the other map's entry for the same key, so a position never has both a
	 * restoration and a disappearance pending.
	 */
	private static final Map<RestorationKey, PendingRestoration> PENDING_RESTORATIONS = new HashMap<>();
	private static final Map<RestorationKey, PendingDisappearance> PENDING_DISAPPEARANCES = new HashMap<>();
	/**
	 * Filled by onBlockBreak and drained on the next tick, when the block state shows whether the
	 * break really happened. processBreakChecks clears the list after every pass.
	 */
	private static final List<BreakCheck> BREAK_CHECKS = new ArrayList<>();
	/**
	 * Filled by onUseItemOnBlock and drained and cleared on the next tick by
	 * processPlacementChecks.
	 */
	private static final List<PlacementCheck> PLACEMENT_CHECKS = new ArrayList<>();
	/**
	 * One open chest or barrel session per player, holding snapshots taken when the menu was first
	 * seen.
	 */
	private static final Map<UUID, ContainerSession> CONTAINER_SESSIONS = new HashMap<>();
	/**
	 * Returns queued when a session ends. They have no expiry and stay until
	 * processPendingContainerReturns applies or drops them.
	 */
	private static final List<PendingContainerReturn> PENDING_CONTAINER_RETURNS = new ArrayList<>();
	/**
	 * Next due tick per player for each timed effect. A missing entry means the player has not
	 * been seen yet, and the first pass schedules a random delay. Entries are kept while a player
	 * is offline, so an old due tick is already past when they return and fires on their first
	 * tick back.
	 */
	private static final Map<UUID, Long> NEXT_INVENTORY_SHIFT = new HashMap<>();
	private static final Map<UUID, Long> NEXT_ADVANCEMENT_FORGET = new HashMap<>();
	private static final Map<UUID, Long> NEXT_RANDOM_BLOCK_MINE = new HashMap<>();
	/**
	 * Players whose client reported an open inventory screen through setInventoryScreenOpen. While
	 * a player is in this set, the effects gated on hasClosedAllInventories wait.
	 */
	private static final Set<UUID> CLIENT_OPEN_INVENTORIES = new HashSet<>();

	/**
	 * Counts up once at the start of every tick. All due and expiry ticks are absolute values of
	 * this counter. It is reset to 0 together with every queue, so no stale tick survives a
	 * restart.
	 */
	private static long serverTicks;

	private MinecraftDementia() {
	}

	/**
	 * Stores the directory first, then loads config and player assignments. The hooks and tick
	 * dereference config, so this must run before them.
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
	 * Loads the config lazily if initialize has not run yet. Returns config.copy() rather than the
	 * live field.
	 */
	public static synchronized DementiaConfig getConfigSnapshot() {
		if (config == null)
			config = DementiaConfig.load();
		return config.copy();
	}

	/**
	 * save runs before the field is replaced. If save throws, the running config stays as it was.
	 */
	public static synchronized void applyConfig(DementiaConfig newConfig) {
		newConfig.save();
		config = newConfig.copy();
	}

	/**
	 * The set makes repeated open or close reports harmless. Only membership matters to
	 * hasClosedAllInventories.
	 */
	static void setInventoryScreenOpen(ServerPlayer player, boolean open) {
		if (open)
			CLIENT_OPEN_INVENTORIES.add(player.getUUID());
		else
			CLIENT_OPEN_INVENTORIES.remove(player.getUUID());
	}

	/**
	 * Registers the joining player by UUID and current name with the assignment store.
	 */
	static void playerJoined(ServerPlayer player) {
		DementiaPlayerAssignments.registerDefault(player.getUUID(), player.getName().getString());
	}

	/**
	 * Registers /dementia add, remove and list, all limited to sources with gamemaster permission.
	 * add and remove take a player selector.
	 */
	static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("dementia")
				.requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
				.then(Commands.literal("add")
						.then(Commands.argument("targets", EntityArgument.players())
								.executes(context -> addDementia(context.getSource(), EntityArgument.getPlayers(context, "targets")))))
				.then(Commands.literal("remove")
						.then(Commands.argument("targets", EntityArgument.players())
								.executes(context -> removeDementia(context.getSource(), EntityArgument.getPlayers(context, "targets")))))
				.then(Commands.literal("list")
						.executes(context -> listDementiaPlayers(context.getSource()))));
	}

	/**
	 * Acts only when a Mob is killed by a ServerPlayer who has dementia. nextFloat is in [0, 1),
	 * so a chance of 0 never respawns and a chance of 1 always does. At 0.25, about one kill in
	 * four respawns.
	 */
	static void onLivingDeath(Entity entity, Entity attacker) {
		if (!(entity instanceof Mob killedMob) || !(attacker instanceof ServerPlayer player))
			return;
		if (!hasDementia(player))
			return;
		if (player.getRandom().nextFloat() < config.killedMobRespawnBehindChance)
			spawnKilledMobBehindPlayer(killedMob, player);
	}

	/**
	 * Creative players, blocks with block entities and two-part blocks (half or bed-part
	 * properties) are never restored.
	 */
	static void onBlockBreak(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state) {
		if (!hasDementia(player) || player.isCreative() || state.hasBlockEntity() || state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) || state.hasProperty(BlockStateProperties.BED_PART))
			return;

		// With no payment item the restoration could never be paid for, so no check is recorded.
		List<Item> paymentItems = getPaymentItems(level, player, pos, state);
		if (paymentItems.isEmpty())
			return;

		// The position is made immutable because it becomes part of a map key and is compared in
		// later ticks.
		RestorationKey key = new RestorationKey(level.dimension(), pos.immutable());
		BREAK_CHECKS.add(new BreakCheck(key, player.getUUID(), state, paymentItems));
	}

	/**
	 * Records every block-item use by a non-creative player with dementia. Whether a block was
	 * actually placed is decided on the next tick.
	 */
	static void onUseItemOnBlock(ServerLevel level, ServerPlayer player, BlockPlaceContext context, ItemStack stack) {
		if (!hasDementia(player) || player.isCreative() || !(stack.getItem() instanceof BlockItem blockItem))
			return;
		BlockPos pos = context.getClickedPos().immutable();
		// The state is read now, before the placement lands, so processPlacementChecks can compare
		// against it. The refund is a single item.
		PLACEMENT_CHECKS.add(new PlacementCheck(new RestorationKey(level.dimension(), pos), player.getUUID(), blockItem.getBlock(), level.getBlockState(pos), stack.copyWithCount(1)));
	}

	/**
	 * Clears every queue, session, timer and the open-screen set, and resets the tick counter.
	 * Absolute due ticks from the previous run would otherwise be meaningless.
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
	 * Counts only the players whose assignment actually changed. It returns at least 1, so the
	 * command reports success even when nothing changed. The feedback message is also broadcast to
	 * operators.
	 */
	private static int addDementia(CommandSourceStack source, Collection<ServerPlayer> targets) {
		int changed = 0;
		for (ServerPlayer player : targets) {
			if (DementiaPlayerAssignments.add(player.getUUID(), player.getName().getString(), config.everyoneAffectedByDefault))
				changed++;
		}

		// Effectively final copy needed for the feedback lambda.
		int changedCount = changed;
		source.sendSuccess(() -> Component.literal("Added dementia to " + changedCount + " player(s)."), true);
		return Math.max(changed, 1);
	}

	/**
	 * A player whose assignment changed also loses all queued effects at once, instead of waiting
	 * for the tick loops to notice.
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

	/**
	 * Lists the names from the assignment store, or a fixed message when that list is empty.
	 * Always returns 1.
	 */
	private static int listDementiaPlayers(CommandSourceStack source) {
		List<String> names = DementiaPlayerAssignments.names(config.everyoneAffectedByDefault);
		String message = names.isEmpty()
				? "No players currently have dementia."
				: "Players with dementia: " + String.join(", ", names);
		source.sendSuccess(() -> Component.literal(message), false);
		return 1;
	}

	/**
	 * Membership depends on both the stored assignments and config.everyoneAffectedByDefault.
	 */
	private static boolean hasDementia(ServerPlayer player) {
		return DementiaPlayerAssignments.contains(player.getUUID(), config.everyoneAffectedByDefault);
	}

	/**
	 * Drops every queued check, pending effect, session and timer owned by the player. It leaves
	 * the open-screen set alone because that reflects client state.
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
	 * Spawns a fresh mob of the killed type, not the corpse, and only when the mob died in the
	 * player's current level.
	 */
	private static void spawnKilledMobBehindPlayer(Mob killedMob, ServerPlayer player) {
		ServerLevel level = player.level();
		if (killedMob.level() != level)
			return;

		Vec3 look = player.getLookAngle();
		Vec3 horizontalLook = new Vec3(look.x, 0.0, look.z);
		// When the player looks almost straight up or down there is no horizontal "behind"
		// direction, so nothing spawns.
		if (horizontalLook.lengthSqr() < 0.0001)
			return;
		horizontalLook = horizontalLook.normalize();

		Entity createdEntity = killedMob.getType().create(level, EntitySpawnReason.EVENT);
		if (!(createdEntity instanceof Mob returningMob))
			return;

		// Try positions behind the player, nearest first, nudging up and down to find free space
		int[] verticalOffsets = {0, 1, -1, 2, -2};
		// Tries 15 spots, nearest first. For example, a player at (10, 64, 10) facing +Z is tried
		// at z=7 with y 64, 65, 63, 66, 62, then at z=6, then z=5. If none fits, the created
		// entity is never added.
		for (int distance = MOB_RESPAWN_MIN_DISTANCE_BLOCKS; distance <= MOB_RESPAWN_MAX_DISTANCE_BLOCKS; distance++) {
			double spawnX = player.getX() - horizontalLook.x * distance;
			double spawnZ = player.getZ() - horizontalLook.z * distance;
			for (int verticalOffset : verticalOffsets) {
				double spawnY = player.getY() + verticalOffset;
				returningMob.snapTo(spawnX, spawnY, spawnZ, player.getYRot(), 0.0F);
				AABB spawnBox = returningMob.getBoundingBox();
				// A spot must be free of collisions and must not touch the player's box grown by
				// one block on every side.
				if (level.noCollision(returningMob, spawnBox) && !spawnBox.intersects(player.getBoundingBox().inflate(1.0))) {
					BlockPos spawnPos = returningMob.blockPosition();
					// Gives the new mob its normal spawn setup for the local difficulty before it
					// is added to the level.
					returningMob.finalizeSpawn(level, level.getCurrentDifficultyAt(spawnPos), EntitySpawnReason.EVENT, null);
					level.addFreshEntity(returningMob);
					return;
				}
			}
		}
	}

	/**
	 * Order matters. Break and placement checks from the previous tick are resolved first and may
	 * queue new effects, which are due at least 40 ticks later. Then come the timed per-player
	 * effects, due block restorations and finally due disappearances.
	 */
	static void tick(MinecraftServer server) {
		serverTicks++;
		processBreakChecks(server);
		processPlacementChecks(server);
		processHiddenInventoryEffects(server);
		processAdvancementForgetting(server);
		processRandomBlockSelfMining(server);

		Iterator<PendingRestoration> iterator = PENDING_RESTORATIONS.values().iterator();
		while (iterator.hasNext()) {
			PendingRestoration pending = iterator.next();
			// For example, a restoration scheduled at tick 1000 with a delay of 60 becomes due at
			// 1060 and expires at 1160. Blocked attempts retry each tick in between.
			if (serverTicks < pending.returnAfterTick())
				continue;

			ServerLevel level = server.getLevel(pending.key().level());
			ServerPlayer player = server.getPlayerList().getPlayer(pending.playerUuid());
			// Membership is checked first, so removed players lose their pending blocks even when
			// offline.
			if (!DementiaPlayerAssignments.contains(pending.playerUuid(), config.everyoneAffectedByDefault)) {
				iterator.remove();
				continue;
			}
			// An offline player or an unloaded dimension only delays the restoration until it
			// expires.
			if (level == null || player == null) {
				if (serverTicks >= pending.expireAfterTick())
					iterator.remove();
				continue;
			}

			BlockPos pos = pending.key().pos();
			// An unloaded chunk or a position that is no longer air cancels the restoration for
			// good.
			if (!level.hasChunkAt(pos) || !level.getBlockState(pos).isAir()) {
				iterator.remove();
				continue;
			}

			boolean expired = serverTicks >= pending.expireAfterTick();
			// The block does not reappear while the player is in another dimension, is looking
			// towards it, or while any player stands within one block of it. These cases only wait
			// for a later tick.
			if (player.level() != level || isLookingAt(player, pos) || isAnyPlayerWithinSafetyRadius(server, level, pos)) {
				if (expired)
					iterator.remove();
				continue;
			}

			// The player must carry one of the drop items or the block's own item. Without one,
			// the restoration waits until expiry.
			int paymentSlot = findItemSlot(player, pending.paymentItems());
			if (paymentSlot == -1) {
				if (expired)
					iterator.remove();
				continue;
			}

			BlockState state = pending.state();
			// A state that can no longer stand there, such as one that needs a missing support, is
			// dropped.
			if (!state.canSurvive(level, pos)) {
				iterator.remove();
				continue;
			}

			// Payment is taken only when setBlock reports a change. The entry is removed either
			// way.
			if (level.setBlock(pos, state, Block.UPDATE_ALL))
				consumeOne(player, paymentSlot);
			iterator.remove();
		}

		processPendingDisappearances(server);
	}

	/**
	 * Each check is looked at exactly once. Checks whose player is offline or whose level is gone
	 * are simply discarded by the clear below.
	 */
	private static void processBreakChecks(MinecraftServer server) {
		for (BreakCheck check : BREAK_CHECKS) {
			if (!DementiaPlayerAssignments.contains(check.playerUuid(), config.everyoneAffectedByDefault))
				continue;

			ServerLevel level = server.getLevel(check.key().level());
			ServerPlayer player = server.getPlayerList().getPlayer(check.playerUuid());
			if (level == null || player == null)
				continue;

			BlockState currentState = level.getBlockState(check.key().pos());
			// An unchanged state means the break did not happen, so there is nothing to restore.
			if (currentState.equals(check.state()))
				continue;
			if (level.getRandom().nextFloat() >= config.minedBlockRestoreChance)
				continue;

			scheduleRestoration(level, check.key(), check.playerUuid(), check.state(), check.paymentItems());
		}
		BREAK_CHECKS.clear();
	}

	/**
	 * The delay is drawn from 40 to 160 ticks. Expiry is always 160 ticks after scheduling, so a
	 * delay of 160 leaves exactly one attempt. Any pending disappearance at the same spot is
	 * cancelled.
	 */
	private static void scheduleRestoration(ServerLevel level, RestorationKey key, UUID playerId, BlockState state, List<Item> paymentItems) {
		int delay = MIN_RETURN_DELAY_TICKS + level.getRandom().nextInt(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
		PENDING_DISAPPEARANCES.remove(key);
		PENDING_RESTORATIONS.put(key, new PendingRestoration(key, playerId, state, paymentItems, serverTicks + delay, serverTicks + MAX_RETURN_DELAY_TICKS));
	}

	/**
	 * When a player's timer is due, a chance roll decides whether an advancement is forgotten, and
	 * the timer is rescheduled either way. For example, first seen at tick 500 with a delay of 90,
	 * the first roll happens at 590.
	 */
	private static void processAdvancementForgetting(MinecraftServer server) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (!hasDementia(player))
				continue;

			Long scheduledForget = NEXT_ADVANCEMENT_FORGET.get(player.getUUID());
			long nextForget = scheduledForget == null ? serverTicks + randomDelay(player) : scheduledForget;
			if (serverTicks >= nextForget) {
				if (player.getRandom().nextFloat() < config.advancementForgetChance)
					forgetRandomCompletedAdvancement(server, player);
				nextForget = serverTicks + randomDelay(player);
			}
			NEXT_ADVANCEMENT_FORGET.put(player.getUUID(), nextForget);
		}
	}

	/**
	 * Candidates are advancements that have a display, use no passive trigger, are done and have
	 * at least one completed criterion. One candidate is chosen uniformly and all of its completed
	 * criteria are revoked.
	 */
	private static void forgetRandomCompletedAdvancement(MinecraftServer server, ServerPlayer player) {
		PlayerAdvancements tracker = player.getAdvancements();
		List<AdvancementHolder> completedAdvancements = new ArrayList<>();
		for (AdvancementHolder advancement : server.getAdvancements().getAllAdvancements()) {
			if (advancement.value().display().isEmpty())
				continue;
			if (hasPassiveCriterion(advancement))
				continue;
			AdvancementProgress progress = tracker.getOrStartProgress(advancement);
			if (progress.isDone() && progress.getCompletedCriteria().iterator().hasNext())
				completedAdvancements.add(advancement);
		}

		if (completedAdvancements.isEmpty())
			return;

		AdvancementHolder forgotten = completedAdvancements.get(player.getRandom().nextInt(completedAdvancements.size()));
		// Copy first so revoking doesn't modify the collection being iterated
		List<String> completedCriteria = new ArrayList<>();
		for (String criterion : tracker.getOrStartProgress(forgotten).getCompletedCriteria())
			completedCriteria.add(criterion);
		for (String criterion : completedCriteria)
			tracker.revoke(forgotten, criterion);
	}

	/**
	 * A single criterion using a listed trigger excludes the whole advancement, even if its other
	 * criteria use different triggers.
	 */
	private static boolean hasPassiveCriterion(AdvancementHolder advancement) {
		return advancement.value().criteria().values().stream()
				.anyMatch(criterion -> PASSIVE_ADVANCEMENT_TRIGGERS.contains(criterion.trigger()));
	}

	/**
	 * Uses the same timer and chance pattern as advancement forgetting, but is skipped entirely
	 * while the player has any screen open.
	 */
	private static void processRandomBlockSelfMining(MinecraftServer server) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (!hasDementia(player) || !hasClosedAllInventories(player))
				continue;

			Long scheduledMine = NEXT_RANDOM_BLOCK_MINE.get(player.getUUID());
			long nextMine = scheduledMine == null ? serverTicks + randomDelay(player) : scheduledMine;
			if (serverTicks >= nextMine) {
				if (player.getRandom().nextFloat() < config.randomBlockSelfMineChance)
					mineRandomNearbyBlock(player);
				nextMine = serverTicks + randomDelay(player);
			}
			NEXT_RANDOM_BLOCK_MINE.put(player.getUUID(), nextMine);
		}
	}

	/**
	 * Mines at most one block per trigger and moves its drops straight into the player's storage
	 * slots.
	 */
	private static void mineRandomNearbyBlock(ServerPlayer player) {
		ServerLevel level = player.level();
		BlockPos center = player.blockPosition();
		int radius = RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS;
		for (int attempt = 0; attempt < RANDOM_BLOCK_SELECTION_ATTEMPTS; attempt++) {
			int offsetX = player.getRandom().nextInt(radius * 2 + 1) - radius;
			int offsetY = player.getRandom().nextInt(radius * 2 + 1) - radius;
			int offsetZ = player.getRandom().nextInt(radius * 2 + 1) - radius;
			// Keeps only offsets inside the sphere. For example, (3, 4, 0) has a squared length of
			// 25 and is kept, while (3, 4, 1) has 26 and is skipped. Skipped draws still use up
			// attempts.
			if (offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ > radius * radius)
				continue;

			BlockPos pos = center.offset(offsetX, offsetY, offsetZ);
			// Rejects unloaded chunks, positions the player may not interact with, and any block
			// inside the view cone, so the player does not see it vanish.
			if (!level.hasChunkAt(pos) || !level.mayInteract(player, pos) || isLookingAt(player, pos))
				continue;

			BlockState state = level.getBlockState(pos);
			// A negative destroy speed marks an unbreakable block. Block entities and two-part
			// blocks are skipped as well.
			if (state.isAir() || state.getDestroySpeed(level, pos) < 0 || state.hasBlockEntity()
					|| state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) || state.hasProperty(BlockStateProperties.BED_PART)) {
				continue;
			}

			// Drops are computed as if the player broke the block with the item in the main hand.
			List<ItemStack> drops = Block.getDrops(state, level, pos, null, player, player.getMainHandItem());
			drops = drops.stream().filter(stack -> !stack.isEmpty()).map(ItemStack::copy).toList();
			// Either every drop fits into storage or the block is not taken.
			if (drops.isEmpty() || !canFitAllInPlayerStorage(player, drops))
				continue;

			// removeBlock does not spawn drops in the world, so the drops go into storage instead.
			if (level.removeBlock(pos, false)) {
				for (ItemStack drop : drops)
					insertIntoRandomPlayerStorage(player, drop);
				player.getInventory().setChanged();
				player.containerMenu.broadcastChanges();
			}
			// Ends after the first block that passed every filter, even if removeBlock failed.
			return;
		}
	}

	/**
	 * Simulates on copies, first topping up matching partial stacks and then filling empty slots.
	 * The copies are shared across all the stacks, so drops competing for the same room are
	 * caught. For example, with one empty slot, drops of 1 cobblestone and 1 flint give false,
	 * because the flint finds no room.
	 */
	private static boolean canFitAllInPlayerStorage(ServerPlayer player, List<ItemStack> insertedStacks) {
		List<ItemStack> simulatedStorage = copyPlayerStorage(player);
		for (ItemStack inserted : insertedStacks) {
			ItemStack remaining = inserted.copy();
			for (ItemStack stored : simulatedStorage) {
				if (stored.isEmpty() || !ItemStack.isSameItemSameComponents(stored, remaining) || stored.getCount() >= stored.getMaxStackSize())
					continue;
				int moved = Math.min(remaining.getCount(), stored.getMaxStackSize() - stored.getCount());
				stored.grow(moved);
				remaining.shrink(moved);
			}
			for (int slot = 0; slot < simulatedStorage.size() && !remaining.isEmpty(); slot++) {
				if (!simulatedStorage.get(slot).isEmpty())
					continue;
				int moved = Math.min(remaining.getCount(), remaining.getMaxStackSize());
				simulatedStorage.set(slot, remaining.copyWithCount(moved));
				remaining.shrink(moved);
			}
			if (!remaining.isEmpty())
				return false;
		}
		return true;
	}

	/**
	 * Changes insertedStack in place. It first tops up matching partial stacks in random slot
	 * order, then fills random empty slots. Anything left over stays in insertedStack, so callers
	 * check room first.
	 */
	private static void insertIntoRandomPlayerStorage(ServerPlayer player, ItemStack insertedStack) {
		List<Integer> slots = new ArrayList<>();
		for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++)
			slots.add(slot);
		// Fisher-Yates shuffle of the storage slots
		for (int index = slots.size() - 1; index > 0; index--) {
			int swapIndex = player.getRandom().nextInt(index + 1);
			int oldValue = slots.get(index);
			slots.set(index, slots.get(swapIndex));
			slots.set(swapIndex, oldValue);
		}

		// Merging into live stacks uses grow on the stack returned by getItem, changing the
		// inventory directly.
		for (int slot : slots) {
			ItemStack stored = player.getInventory().getItem(slot);
			if (stored.isEmpty() || !ItemStack.isSameItemSameComponents(stored, insertedStack) || stored.getCount() >= stored.getMaxStackSize())
				continue;
			int moved = Math.min(insertedStack.getCount(), stored.getMaxStackSize() - stored.getCount());
			stored.grow(moved);
			insertedStack.shrink(moved);
			if (insertedStack.isEmpty())
				return;
		}

		for (int slot : slots) {
			if (!player.getInventory().getItem(slot).isEmpty())
				continue;
			int moved = Math.min(insertedStack.getCount(), insertedStack.getMaxStackSize());
			player.getInventory().setItem(slot, insertedStack.copyWithCount(moved));
			insertedStack.shrink(moved);
			if (insertedStack.isEmpty())
				return;
		}
	}

	/**
	 * Session tracking runs even while a screen is open, because that is when container sessions
	 * start and end. Stack shuffling waits until every screen is closed.
	 */
	private static void processHiddenInventoryEffects(MinecraftServer server) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (!hasDementia(player))
				continue;

			trackContainerSession(player);
			if (!hasClosedAllInventories(player))
				continue;

			Long scheduledShift = NEXT_INVENTORY_SHIFT.get(player.getUUID());
			long nextShift = scheduledShift == null ? serverTicks + randomDelay(player) : scheduledShift;
			if (serverTicks >= nextShift) {
				if (player.getRandom().nextFloat() < config.inventoryStackMoveChance)
					moveOneRandomStorageStack(player);
				nextShift = serverTicks + randomDelay(player);
			}
			NEXT_INVENTORY_SHIFT.put(player.getUUID(), nextShift);
		}

		// Runs after every player's session tracking, so returns queued this tick are already in
		// the list.
		processPendingContainerReturns(server);
	}

	/**
	 * A session ends when the player's current menu is no longer the stored one, whether it was
	 * closed or replaced. If the player switches straight to another chest, the old session is
	 * queued and the new one starts in the same tick.
	 */
	private static void trackContainerSession(ServerPlayer player) {
		UUID playerUuid = player.getUUID();
		ContainerSession session = CONTAINER_SESSIONS.get(playerUuid);
		AbstractContainerMenu currentHandler = player.containerMenu;
		if (session != null && currentHandler != session.handler()) {
			queueContainerReturns(player, session);
			CONTAINER_SESSIONS.remove(playerUuid);
		}

		// Snapshots are taken on the first tick the menu is seen. They are the baseline for
		// measuring deposits.
		if (!CONTAINER_SESSIONS.containsKey(playerUuid) && currentHandler instanceof ChestMenu chestMenu && isChestOrBarrelInventory(chestMenu.getContainer())) {
			CONTAINER_SESSIONS.put(playerUuid, new ContainerSession(
					chestMenu,
					chestMenu.getContainer(),
					copyInventory(chestMenu.getContainer()),
					copyPlayerStorage(player)));
		}
	}

	/**
	 * Only block-entity containers can report removal. Any other container is never treated as
	 * removed here.
	 */
	private static boolean isContainerRemoved(Container inventory) {
		return inventory instanceof BlockEntity blockEntity && blockEntity.isRemoved();
	}

	/**
	 * Any CompoundContainer qualifies, which is the form double chests take.
	 */
	private static boolean isChestOrBarrelInventory(Container inventory) {
		return inventory instanceof ChestBlockEntity
				|| inventory instanceof BarrelBlockEntity
				|| inventory instanceof CompoundContainer;
	}

	/**
	 * Works per distinct item type, where the same item and components count as one type. The
	 * eligible amount is the smaller of the container's net gain and storage's net loss. For
	 * example, storage going from 20 iron to 5 while the chest goes from 10 to 25 gives 15
	 * eligible. Items deposited from the hotbar show no storage loss, so they are never eligible.
	 */
	private static void queueContainerReturns(ServerPlayer player, ContainerSession session) {
		List<ItemStack> containerAfter = copyInventory(session.inventory());
		List<ItemStack> storageAfter = copyPlayerStorage(player);
		List<ItemStack> handledTypes = new ArrayList<>();
		for (ItemStack candidate : containerAfter) {
			if (candidate.isEmpty() || containsMatchingStack(handledTypes, candidate))
				continue;
			handledTypes.add(candidate.copyWithCount(1));

			// Only items that moved from the player's storage into the container are eligible
			int deposited = countMatching(containerAfter, candidate) - countMatching(session.containerBefore(), candidate);
			int removedFromStorage = countMatching(session.storageBefore(), candidate) - countMatching(storageAfter, candidate);
			int eligibleCount = Math.min(deposited, removedFromStorage);
			if (eligibleCount <= 0 || player.getRandom().nextFloat() >= config.containerItemReturnChance)
				continue;

			// Capping at the max stack size keeps the return to one stack. For 100 deposited
			// cobblestone the return is 1 to 64 items, and returnCount is uniform from 1 to
			// maxReturn.
			int maxReturn = Math.min(eligibleCount, candidate.getMaxStackSize());
			int returnCount = 1 + player.getRandom().nextInt(maxReturn);
			PENDING_CONTAINER_RETURNS.add(new PendingContainerReturn(
					player.getUUID(),
					session.inventory(),
					candidate.copyWithCount(returnCount),
					serverTicks + randomDelay(player)));
		}
	}

	/**
	 * There is no expiry. A due return waits as long as the player is offline or has a screen
	 * open. It is dropped only when the container has been removed, no longer holds enough of the
	 * item or storage has no room.
	 */
	private static void processPendingContainerReturns(MinecraftServer server) {
		// Removed players lose their returns first. A due return whose player is offline or has a
		// screen open just waits.
		Iterator<PendingContainerReturn> iterator = PENDING_CONTAINER_RETURNS.iterator();
		while (iterator.hasNext()) {
			PendingContainerReturn pending = iterator.next();
			if (!DementiaPlayerAssignments.contains(pending.playerUuid(), config.everyoneAffectedByDefault)) {
				iterator.remove();
				continue;
			}
			if (serverTicks < pending.returnAfterTick())
				continue;

			ServerPlayer player = server.getPlayerList().getPlayer(pending.playerUuid());
			if (player == null || !hasClosedAllInventories(player))
				continue;
			ItemStack returningStack = pending.returningStack();
			// Room in storage is checked before anything leaves the container, so the insert below
			// takes the whole stack.
			if (isContainerRemoved(pending.inventory()) || countMatching(pending.inventory(), returningStack) < returningStack.getCount()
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
	 * Swaps the stack in a random occupied storage slot with a random other storage slot. The
	 * target may be empty, in which case the stack simply moves.
	 */
	private static void moveOneRandomStorageStack(ServerPlayer player) {
		List<Integer> occupiedSlots = new ArrayList<>();
		for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
			if (!player.getInventory().getItem(slot).isEmpty())
				occupiedSlots.add(slot);
		}
		if (occupiedSlots.isEmpty())
			return;

		int sourceSlot = occupiedSlots.get(player.getRandom().nextInt(occupiedSlots.size()));
		int storageSize = LAST_STORAGE_SLOT_EXCLUSIVE - FIRST_STORAGE_SLOT;
		int targetSlot = FIRST_STORAGE_SLOT + player.getRandom().nextInt(storageSize);
		// A target equal to the source is moved to the next slot, wrapping around. For example, 35
		// becomes 9 + (26 + 1) % 27 = 9.
		if (targetSlot == sourceSlot)
			targetSlot = FIRST_STORAGE_SLOT + ((targetSlot - FIRST_STORAGE_SLOT + 1) % storageSize);

		ItemStack sourceStack = player.getInventory().getItem(sourceSlot);
		ItemStack targetStack = player.getInventory().getItem(targetSlot);
		player.getInventory().setItem(sourceSlot, targetStack);
		player.getInventory().setItem(targetSlot, sourceStack);
		player.getInventory().setChanged();
		player.inventoryMenu.broadcastChanges();
	}

	/**
	 * The server-side menu does not show when the player has their own inventory screen open, so
	 * the client-reported set covers that case.
	 */
	private static boolean hasClosedAllInventories(ServerPlayer player) {
		return player.containerMenu == player.inventoryMenu && !CLIENT_OPEN_INVENTORIES.contains(player.getUUID());
	}

	/**
	 * nextInt(121) plus 40 gives 40 to 160 ticks inclusive.
	 */
	private static int randomDelay(ServerPlayer player) {
		return MIN_RETURN_DELAY_TICKS + player.getRandom().nextInt(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
	}

	/**
	 * Deep copies, so later changes to the container leave the snapshot unchanged.
	 */
	private static List<ItemStack> copyInventory(Container inventory) {
		List<ItemStack> copy = new ArrayList<>(inventory.getContainerSize());
		for (int slot = 0; slot < inventory.getContainerSize(); slot++)
			copy.add(inventory.getItem(slot).copy());
		return copy;
	}

	/**
	 * Index 0 of the result holds slot FIRST_STORAGE_SLOT. The list covers the 27 storage slots
	 * only.
	 */
	private static List<ItemStack> copyPlayerStorage(ServerPlayer player) {
		List<ItemStack> copy = new ArrayList<>(LAST_STORAGE_SLOT_EXCLUSIVE - FIRST_STORAGE_SLOT);
		for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++)
			copy.add(player.getInventory().getItem(slot).copy());
		return copy;
	}

	/**
	 * Compares item and components but ignores count. Used to handle each item type once.
	 */
	private static boolean containsMatchingStack(List<ItemStack> stacks, ItemStack searchedStack) {
		for (ItemStack stack : stacks) {
			if (ItemStack.isSameItemSameComponents(stack, searchedStack))
				return true;
		}
		return false;
	}

	/**
	 * Sums the counts of every stack of the same item and components.
	 */
	private static int countMatching(List<ItemStack> stacks, ItemStack searchedStack) {
		int count = 0;
		for (ItemStack stack : stacks) {
			if (ItemStack.isSameItemSameComponents(stack, searchedStack))
				count += stack.getCount();
		}
		return count;
	}

	private static int countMatching(Container inventory, ItemStack searchedStack) {
		int count = 0;
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			ItemStack stack = inventory.getItem(slot);
			if (ItemStack.isSameItemSameComponents(stack, searchedStack))
				count += stack.getCount();
		}
		return count;
	}

	/**
	 * Adds free room slot by slot and stops as soon as there is enough. For example, for 20
	 * torches, a slot holding 60 of 64 adds 4 and an empty slot adds 64, so the answer is true at
	 * that empty slot. Math.max keeps an overfull stack from lowering the capacity.
	 */
	private static boolean canFitInPlayerStorage(ServerPlayer player, ItemStack insertedStack) {
		int capacity = 0;
		for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
			ItemStack stack = player.getInventory().getItem(slot);
			if (stack.isEmpty())
				capacity += insertedStack.getMaxStackSize();
			else if (ItemStack.isSameItemSameComponents(stack, insertedStack))
				capacity += Math.max(0, stack.getMaxStackSize() - stack.getCount());
			if (capacity >= insertedStack.getCount())
				return true;
		}
		return false;
	}

	/**
	 * Takes the requested count from matching slots in order. Callers confirm that enough is
	 * present, otherwise fewer items are removed.
	 */
	private static void removeMatching(Container inventory, ItemStack removedStack) {
		int remaining = removedStack.getCount();
		for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
			ItemStack stack = inventory.getItem(slot);
			if (!ItemStack.isSameItemSameComponents(stack, removedStack))
				continue;
			int removed = Math.min(remaining, stack.getCount());
			inventory.removeItem(slot, removed);
			remaining -= removed;
		}
	}

	/**
	 * Same two passes as the random insertion, but in slot order. Used for container returns.
	 */
	private static void insertIntoPlayerStorage(ServerPlayer player, ItemStack insertedStack) {
		for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE && !insertedStack.isEmpty(); slot++) {
			ItemStack stack = player.getInventory().getItem(slot);
			if (stack.isEmpty() || !ItemStack.isSameItemSameComponents(stack, insertedStack) || stack.getCount() >= stack.getMaxStackSize())
				continue;
			int moved = Math.min(insertedStack.getCount(), stack.getMaxStackSize() - stack.getCount());
			stack.grow(moved);
			insertedStack.shrink(moved);
		}
		for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE && !insertedStack.isEmpty(); slot++) {
			if (!player.getInventory().getItem(slot).isEmpty())
				continue;
			int moved = Math.min(insertedStack.getCount(), insertedStack.getMaxStackSize());
			player.getInventory().setItem(slot, insertedStack.copyWithCount(moved));
			insertedStack.shrink(moved);
		}
	}

	/**
	 * Lists the distinct items the block drops with the current main-hand item, followed by the
	 * block's own item, in insertion order. For example, stone broken with a pickaxe gives
	 * [cobblestone, stone]. Blocks without an item form add only their drops.
	 */
	private static List<Item> getPaymentItems(ServerLevel level, Player player, BlockPos pos, BlockState state) {
		Set<Item> paymentItems = new LinkedHashSet<>();
		for (ItemStack drop : Block.getDrops(state, level, pos, null, player, player.getMainHandItem())) {
			if (!drop.isEmpty())
				paymentItems.add(drop.getItem());
		}

		Item originalBlockItem = state.getBlock().asItem();
		if (originalBlockItem != Items.AIR)
			paymentItems.add(originalBlockItem);

		return List.copyOf(paymentItems);
	}

	/**
	 * Skips placements that did not happen (state unchanged), produced another block, or produced
	 * a block entity or a two-part block. A successful roll cancels any restoration at that spot
	 * and schedules the block to vanish.
	 */
	private static void processPlacementChecks(MinecraftServer server) {
		for (PlacementCheck check : PLACEMENT_CHECKS) {
			if (!DementiaPlayerAssignments.contains(check.playerUuid(), config.everyoneAffectedByDefault))
				continue;

			ServerLevel level = server.getLevel(check.key().level());
			if (level == null)
				continue;

			BlockPos pos = check.key().pos();
			BlockState placedState = level.getBlockState(pos);
			if (placedState.equals(check.previousState()) || placedState.getBlock() != check.expectedBlock()
					|| placedState.hasBlockEntity() || placedState.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
					|| placedState.hasProperty(BlockStateProperties.BED_PART)) {
				continue;
			}
			if (level.getRandom().nextFloat() >= config.placedBlockUndoChance)
				continue;

			int delay = MIN_RETURN_DELAY_TICKS + level.getRandom().nextInt(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
			PENDING_RESTORATIONS.remove(check.key());
			// The placed state is stored as seen now, so any later change to the block cancels the
			// disappearance.
			PENDING_DISAPPEARANCES.put(check.key(), new PendingDisappearance(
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
	 * Follows the restoration loop, but requires the block to still match the placed state and all
	 * of the player's screens to be closed. No nearby-player check is made.
	 */
	private static void processPendingDisappearances(MinecraftServer server) {
		Iterator<PendingDisappearance> iterator = PENDING_DISAPPEARANCES.values().iterator();
		while (iterator.hasNext()) {
			PendingDisappearance pending = iterator.next();
			if (serverTicks < pending.returnAfterTick())
				continue;

			ServerLevel level = server.getLevel(pending.key().level());
			ServerPlayer player = server.getPlayerList().getPlayer(pending.playerUuid());
			if (!DementiaPlayerAssignments.contains(pending.playerUuid(), config.everyoneAffectedByDefault)) {
				iterator.remove();
				continue;
			}
			if (level == null || player == null) {
				if (serverTicks >= pending.expireAfterTick())
					iterator.remove();
				continue;
			}

			BlockPos pos = pending.key().pos();
			if (!level.hasChunkAt(pos) || !level.getBlockState(pos).equals(pending.placedState())) {
				iterator.remove();
				continue;
			}

			boolean expired = serverTicks >= pending.expireAfterTick();
			if (player.level() != level || isLookingAt(player, pos) || !hasClosedAllInventories(player)) {
				if (expired)
					iterator.remove();
				continue;
			}

			// Reverts to the previous state and refunds the single item into a random storage
			// slot. If storage is full, the item is thrown out from the player.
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
	 * Measures from the eyes to the block centre. When the eyes are inside the block, it counts as
	 * looked at. For example, a block 90° to the side gives a dot product of 0 and is not looked
	 * at, while one 60° off gives 0.5 and is. Walls do not block the view here.
	 */
	private static boolean isLookingAt(ServerPlayer player, BlockPos pos) {
		Vec3 eyePos = player.getEyePosition();
		Vec3 toBlock = Vec3.atCenterOf(pos).subtract(eyePos);
		if (toBlock.lengthSqr() < 0.0001)
			return true;
		Vec3 lookDirection = player.getLookAngle();
		return lookDirection.dot(toBlock.normalize()) >= LOOK_CONE_DOT_PRODUCT;
	}

	/**
	 * Checks every online player in the level, not only the one with dementia, against the 3x3x3
	 * block volume around the position.
	 */
	private static boolean isAnyPlayerWithinSafetyRadius(MinecraftServer server, ServerLevel level, BlockPos pos) {
		AABB blockSafetyVolume = new AABB(pos).inflate(1.0);
		for (ServerPlayer nearbyPlayer : server.getPlayerList().getPlayers()) {
			if (nearbyPlayer.level() == level && nearbyPlayer.getBoundingBox().intersects(blockSafetyVolume))
				return true;
		}
		return false;
	}

	/**
	 * Searches the hotbar, then storage, then the offhand at slot 40. Armor slots 36 to 39 are
	 * skipped. Any accepted item counts equally, so the first match is used.
	 */
	private static int findItemSlot(ServerPlayer player, List<Item> acceptedItems) {
		for (int slot = 0; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
			if (acceptedItems.contains(player.getInventory().getItem(slot).getItem()))
				return slot;
		}
		// Offhand slot
		if (acceptedItems.contains(player.getInventory().getItem(40).getItem()))
			return 40;
		return -1;
	}

	/**
	 * Takes one item from the slot found by findItemSlot and syncs the open menu.
	 */
	private static void consumeOne(ServerPlayer player, int slot) {
		player.getInventory().getItem(slot).shrink(1);
		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();
	}

	/**
	 * Map key made of dimension and immutable position. A position in another dimension is a
	 * different key.
	 */
	private record RestorationKey(ResourceKey<Level> level, BlockPos pos) {
	}

	private record BreakCheck(RestorationKey key, UUID playerUuid, BlockState state, List<Item> paymentItems) {
	}

	/**
	 * returnAfterTick is the earliest attempt. expireAfterTick is the last tick on which blocked
	 * attempts are kept.
	 */
	private record PendingRestoration(RestorationKey key, UUID playerUuid, BlockState state, List<Item> paymentItems, long returnAfterTick, long expireAfterTick) {
	}

	/**
	 * returnedStack is the single-item refund given when the placed block vanishes.
	 */
	private record PlacementCheck(RestorationKey key, UUID playerUuid, Block expectedBlock, BlockState previousState, ItemStack returnedStack) {
	}

	private record PendingDisappearance(RestorationKey key, UUID playerUuid, BlockState placedState, BlockState previousState, ItemStack returnedStack, long returnAfterTick, long expireAfterTick) {
	}

	/**
	 * handler is compared by identity to detect when the session ends. containerBefore and
	 * storageBefore are the opening snapshots.
	 */
	private record ContainerSession(AbstractContainerMenu handler, Container inventory, List<ItemStack> containerBefore, List<ItemStack> storageBefore) {
	}

	/**
	 * Keeps a live reference to the container, so the return reads its contents at the time the
	 * return is carried out.
	 */
	private record PendingContainerReturn(UUID playerUuid, Container inventory, ItemStack returningStack, long returnAfterTick) {
	}
}
