/*
 * Adds server-side dementia effects for assigned players: broken blocks may come back, placed
 * blocks may vanish, storage stacks get swapped, chest deposits drift back into the player's
 * storage, nearby blocks get mined into that storage, completed advancements are revoked, and
 * killed mobs respawn behind the player. Event hooks either act at once or queue a BreakCheck or
 * PlacementCheck. tick then resolves those queues on the following tick and runs every timed
 * effect. All state sits in static collections, keyed by player UUID or by dimension and position,
 * and is scheduled against the serverTicks counter. initialize must run before any event or tick,
 * because those read config directly.
 */
package evberia.dementiamod.variant.neoforge.v26_2;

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
import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.advancements.triggers.CriterionTrigger;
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

/** Server-side dementia gameplay effects. */
public final class MinecraftDementia
{
	public static final String MOD_ID = "minecraftdementia";
	public static final Logger LOGGER = LogUtils.getLogger();

	private static Path configDirectory;
	private static DementiaConfig config;

	/**
	 * Radius of the sphere around the player's block position in which mineRandomNearbyBlock picks
	 * a target.
	 */
	private static final int RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS = 5;
	private static final int RANDOM_BLOCK_SELECTION_ATTEMPTS = 32;
	private static final int MOB_RESPAWN_MIN_DISTANCE_BLOCKS = 3;
	private static final int MOB_RESPAWN_MAX_DISTANCE_BLOCKS = 5;
	/**
	 * Every random delay is drawn from the inclusive range between this and
	 * MAX_RETURN_DELAY_TICKS, so 40 to 160 ticks. The maximum also sets the expiry horizon of
	 * pending block effects.
	 */
	private static final int MIN_RETURN_DELAY_TICKS = 40;
	private static final int MAX_RETURN_DELAY_TICKS = 160;
	/**
	 * Storage slots start right after the selectable hotbar slots and end before slot 36. Stack
	 * swaps, random mining drops, chest returns and the "removed from storage" comparison all
	 * ignore the hotbar.
	 */
	private static final int FIRST_STORAGE_SLOT = Inventory.getSelectionSize();
	private static final int LAST_STORAGE_SLOT_EXCLUSIVE = 36;
	/**
	 * Threshold for isLookingAt: cos 75° ≈ 0.2588, so a block counts as seen when the dot product
	 * of the look vector and the unit vector to the block is at least that.
	 */
	private static final double LOOK_CONE_DOT_PRODUCT = Math.cos(Math.toRadians(75.0));
	// Advancements using any of these triggers are never forgotten.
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
	 * Keyed by dimension plus position, so a new restoration at the same spot replaces the older
	 * one. scheduleRestoration removes any disappearance at the key, and processPlacementChecks
	 * removes any restoration, so a key is never in both maps at once.
	 */
	private static final Map<RestorationKey, PendingRestoration> PENDING_RESTORATIONS = new HashMap<>();
	private static final Map<RestorationKey, PendingDisappearance> PENDING_DISAPPEARANCES = new HashMap<>();
	/**
	 * Filled by event hooks during a tick and drained completely at the start of the next tick,
	 * once the block change has really taken effect or been cancelled.
	 */
	private static final List<BreakCheck> BREAK_CHECKS = new ArrayList<>();
	private static final List<PlacementCheck> PLACEMENT_CHECKS = new ArrayList<>();
	/**
	 * At most one open chest or barrel session per player, holding the before-snapshots needed to
	 * work out what was deposited.
	 */
	private static final Map<UUID, ContainerSession> CONTAINER_SESSIONS = new HashMap<>();
	private static final List<PendingContainerReturn> PENDING_CONTAINER_RETURNS = new ArrayList<>();
	/**
	 * Absolute serverTicks values at which the next roll happens. A missing entry means the player
	 * has not been scheduled yet.
	 */
	private static final Map<UUID, Long> NEXT_INVENTORY_SHIFT = new HashMap<>();
	private static final Map<UUID, Long> NEXT_ADVANCEMENT_FORGET = new HashMap<>();
	private static final Map<UUID, Long> NEXT_RANDOM_BLOCK_MINE = new HashMap<>();
	// Players whose client reports an open inventory screen.
	private static final Set<UUID> CLIENT_OPEN_INVENTORIES = new HashSet<>();
	/**
	 * Server tick counter that every scheduled value is compared against. It is reset to 0
	 * together with all queues, so stored tick values never outlive the counter they refer to.
	 */
	private static long serverTicks;

	private MinecraftDementia()
	{
	}

	/** Stores the config directory and loads the config and player assignments. */
	static void initialize(Path directory) {
		configDirectory = directory;
		// Config is loaded before player assignments. Every effect reads
		// config.everyoneAffectedByDefault when it checks an assignment.
		config = DementiaConfig.load();
		DementiaPlayerAssignments.load();
		LOGGER.info("Dementia gameplay effects are active");
	}

	static Path configDirectory() { return configDirectory; }

	/** Returns a copy of the active config. */
	public static synchronized DementiaConfig getConfigSnapshot() {
		// Loads lazily when this is called before initialize. The returned copy keeps caller edits
		// from touching the active config until applyConfig.
		if (config == null) config = DementiaConfig.load();
		return config.copy();
	}

	/** Saves the given config and makes a copy of it active immediately. */
	public static synchronized void applyConfig(DementiaConfig newConfig) {
		// Saves before swapping in the new config. The active config is a separate copy, so later
		// edits to the caller's object do not reach the running effects.
		newConfig.save();
		config = newConfig.copy();
	}

	// Records whether the client reports an open inventory screen.
	static void setInventoryScreenOpen(ServerPlayer player, boolean open) {
		// Needed because the server-side menu alone cannot show the player's own inventory screen.
		// hasClosedAllInventories combines both signals.
		if (open) CLIENT_OPEN_INVENTORIES.add(player.getUUID());
		else CLIENT_OPEN_INVENTORIES.remove(player.getUUID());
	}

	static void playerJoined(ServerPlayer player) {
		DementiaPlayerAssignments.registerDefault(player.getUUID(), player.getName().getString());
	}

	/** Registers the operator-only /dementia add, remove and list commands. */
	static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
		// Each subcommand resolves its player selector and delegates. Only sources with gamemaster
		// permission see the root literal.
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

	/** May respawn a mob killed by an affected player behind that player. */
	static void onLivingDeath(Entity entity, Entity attacker) {
		// Only mobs killed directly by an assigned ServerPlayer qualify, and each kill gets one
		// independent roll against killedMobRespawnBehindChance.
		if (entity instanceof Mob killedMob && attacker instanceof ServerPlayer player)
			if (hasDementia(player) && player.getRandom().nextFloat() < config.killedMobRespawnBehindChance)
				spawnKilledMobBehindPlayer(killedMob, player);
	}

	/**
	 * Queues a check whether a mined block was really removed.
	 * Block entities and multi-block pieces are excluded.
	 */
	static void onBlockBreak(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state) {
		if (!hasDementia(player)) return;
		// Creative players are exempt. Block entities, two-block halves and bed parts are skipped
		// because a single setBlock during restoration could not rebuild their contents or their
		// partner block.
		if (player.isCreative() || state.hasBlockEntity() || state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) || state.hasProperty(BlockStateProperties.BED_PART)) return;

		// With nothing that could pay for the restoration, no check is queued at all.
		List<Item> paymentItems = getPaymentItems(level, player, pos, state);
		if (paymentItems.isEmpty()) return;
		// The position is made immutable because BlockPos can be mutable, and a key that changed
		// after insertion would break the hash maps.
		RestorationKey key = new RestorationKey(level.dimension(), pos.immutable());
		BREAK_CHECKS.add(new BreakCheck(key, player.getUUID(), state, paymentItems));
	}

	/** Queues a check whether a block item used on a block was really placed. */
	static void onUseItemOnBlock(ServerLevel level, ServerPlayer player, BlockPlaceContext context, ItemStack stack) {
		if (!hasDementia(player) || player.isCreative() || !(stack.getItem() instanceof BlockItem blockItem)) return;
		// Records the state at the reported position before placement. processPlacementChecks
		// compares against it on the next tick to see whether the block was really placed.
		BlockPos pos = context.getClickedPos().immutable();
		PLACEMENT_CHECKS.add(new PlacementCheck(new RestorationKey(level.dimension(), pos), player.getUUID(),
			blockItem.getBlock(), level.getBlockState(pos), stack.copyWithCount(1)));
	}

	/** Clears all loaded-world state so one singleplayer world cannot leak into the next. */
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
	 * Counts only players whose assignment actually changed. The command still reports success
	 * with at least 1 when nothing changed.
	 */
	private static int addDementia(CommandSourceStack source, Collection<ServerPlayer> targets) {
		int changed = 0;
		for (ServerPlayer player : targets)
			if (DementiaPlayerAssignments.add(player.getUUID(), player.getName().getString(), config.everyoneAffectedByDefault))
				changed++;
		int changedCount = changed;
		source.sendSuccess(() -> Component.literal("Added dementia to " + changedCount + " player(s)."), true);
		return Math.max(changed, 1);
	}

	private static int removeDementia(CommandSourceStack source, Collection<ServerPlayer> targets) {
		int changed = 0;
		for (ServerPlayer player : targets) {
			UUID playerUuid = player.getUUID();
			if (DementiaPlayerAssignments.remove(playerUuid, player.getName().getString(), config.everyoneAffectedByDefault)) {
				changed++;
				// Drops every queued effect for the player at once instead of waiting for each
				// queue's own assignment check on a later tick.
				clearQueuedEffects(playerUuid);
			}
		}
		int changedCount = changed;
		source.sendSuccess(() -> Component.literal("Removed dementia from " + changedCount + " player(s)."), true);
		return Math.max(changed, 1);
	}

	private static int listDementiaPlayers(CommandSourceStack source) {
		List<String> names = DementiaPlayerAssignments.names(config.everyoneAffectedByDefault);
		// The list is empty either when no one is assigned or when the assignments report no names
		// under the current default setting.
		String message = names.isEmpty() ? "No players currently have dementia." : "Players with dementia: " + String.join(", ", names);
		source.sendSuccess(() -> Component.literal(message), false);
		return 1;
	}

	/**
	 * Central assignment check. The queue processors call DementiaPlayerAssignments.contains
	 * directly because they only hold a UUID.
	 */
	private static boolean hasDementia(ServerPlayer player) {
		return DementiaPlayerAssignments.contains(player.getUUID(), config.everyoneAffectedByDefault);
	}

	private static void clearQueuedEffects(UUID playerUuid) {
		// Removal goes through values() so map entries are dropped by the owning player without
		// knowing their position keys.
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

	// Scans 3 to 5 blocks behind the player for a free spot for the returning mob.
	private static void spawnKilledMobBehindPlayer(Mob killedMob, ServerPlayer player) {
		ServerLevel level = player.level();
		// The respawn is only attempted in the level the player is in.
		if (killedMob.level() != level) return;

		Vec3 look = player.getLookAngle();
		Vec3 horizontalLook = new Vec3(look.x, 0, look.z);
		// Looking almost straight up or down leaves no usable horizontal direction to place the
		// mob behind, so nothing spawns.
		if (horizontalLook.lengthSqr() < 0.0001) return;
		horizontalLook = horizontalLook.normalize();

		// A fresh entity of the same type is created, not the dead one revived. A non-Mob result
		// ends the attempt.
		Entity createdEntity = killedMob.getType().create(level, EntitySpawnReason.EVENT);
		if (!(createdEntity instanceof Mob returningMob)) return;

		// Tries 15 spots in total: distances 3, 4 and 5 behind the player, each at the player's
		// height first, then alternately one and two blocks up and down. For a player at x=0, z=0
		// facing +z, the columns tried are z = -3, -4 and -5.
		int[] verticalOffsets = {0, 1, -1, 2, -2};
		for (int distance = MOB_RESPAWN_MIN_DISTANCE_BLOCKS; distance <= MOB_RESPAWN_MAX_DISTANCE_BLOCKS; distance++) {
			double spawnX = player.getX() - horizontalLook.x * distance;
			double spawnZ = player.getZ() - horizontalLook.z * distance;
			for (int verticalOffset : verticalOffsets) {
				double spawnY = player.getY() + verticalOffset;
				// The mob is moved for each candidate so its bounding box can be tested there. It
				// takes the player's yaw and zero pitch.
				returningMob.snapTo(spawnX, spawnY, spawnZ, player.getYRot(), 0);
				var spawnBox = returningMob.getBoundingBox();
				// Rejects spots that collide with blocks or entities, and spots whose box reaches
				// within one block of the player's box.
				if (!level.noCollision(returningMob, spawnBox) || spawnBox.intersects(player.getBoundingBox().inflate(1.0))) continue;
				BlockPos spawnPos = returningMob.blockPosition();
				// Finalized with the local difficulty of the chosen spot and no group data before
				// it enters the world. The first valid spot wins.
				returningMob.finalizeSpawn(level, level.getCurrentDifficultyAt(spawnPos), EntitySpawnReason.EVENT, null);
				level.addFreshEntity(returningMob);
				return;
			}
		}
	}

	// Runs all delayed effects once per server tick.
	static void tick(MinecraftServer server) {
		serverTicks++;
		// The event queues are resolved first, so breaks and placements from the previous tick can
		// schedule effects that the loops below may already consider.
		processBreakChecks(server);
		processPlacementChecks(server);
		processHiddenInventoryEffects(server);
		processAdvancementForgetting(server);
		processRandomBlockSelfMining(server);

		Iterator<PendingRestoration> iterator = PENDING_RESTORATIONS.values().iterator();
		while (iterator.hasNext()) {
			PendingRestoration pending = iterator.next();
			// Entries still waiting are skipped before any lookups. Expiry is only checked once
			// the return tick has passed.
			if (serverTicks < pending.returnAfterTick()) continue;

			ServerLevel level = server.getLevel(pending.key().level());
			ServerPlayer player = server.getPlayerList().getPlayer(pending.playerUuid());
			// The assignment is checked before the player lookup, so an unassigned player's
			// restoration is dropped even when they are offline.
			if (!DementiaPlayerAssignments.contains(pending.playerUuid(), config.everyoneAffectedByDefault)) {
				iterator.remove();
				continue;
			}
			// An offline player or unloaded dimension only pauses the restoration until its expiry
			// tick.
			if (level == null || player == null) {
				if (serverTicks >= pending.expireAfterTick()) iterator.remove();
				continue;
			}

			BlockPos pos = pending.key().pos();
			// An unloaded chunk ends the restoration, and so does anything other than air now
			// filling the spot.
			if (!level.hasChunkAt(pos)) iterator.remove();
			else if (!level.getBlockState(pos).isAir()) iterator.remove();
			else if (player.level() != level || isLookingAt(player, pos) || isAnyPlayerWithinSafetyRadius(server, level, pos)) {
				// Wait while the player is elsewhere, looks at the spot, or any player stands close to it;
				// give up once the restoration has expired.
				if (serverTicks >= pending.expireAfterTick()) iterator.remove();
			} else {
				// The block only comes back when the player can pay with one of the block's drop
				// items or its own item.
				int paymentSlot = findItemSlot(player, pending.paymentItems());
				if (paymentSlot == -1) {
					// No matching item is available. Try again until the restoration expires.
					if (serverTicks >= pending.expireAfterTick()) iterator.remove();
					continue;
				}

				BlockState state = pending.state();
				// If the saved state cannot stand at the spot, for example because its support is
				// gone, the restoration is dropped for good.
				if (!state.canSurvive(level, pos)) {
					iterator.remove();
					continue;
				}
				// The payment is taken only when setBlock reports success, but the entry is
				// removed either way, so a failed placement is not retried.
				if (level.setBlock(pos, state, Block.UPDATE_ALL)) consumeOne(player, paymentSlot);
				iterator.remove();
			}
		}

		processPendingDisappearances(server);
	}

	// Blocks that were really broken get a roll for a delayed restoration.
	private static void processBreakChecks(MinecraftServer server) {
		for (BreakCheck check : BREAK_CHECKS) {
			// The block must be found changed from the state recorded at break time, which shows
			// the break went through. Each surviving break then gets a single roll against
			// minedBlockRestoreChance.
			if (!DementiaPlayerAssignments.contains(check.playerUuid(), config.everyoneAffectedByDefault)) continue;
			ServerLevel level = server.getLevel(check.key().level());
			ServerPlayer player = server.getPlayerList().getPlayer(check.playerUuid());
			// A missing player or level drops the check silently, because the list is cleared
			// after this loop.
			if (level == null || player == null) continue;
			if (level.getBlockState(check.key().pos()).equals(check.state())) continue;
			if (level.getRandom().nextFloat() >= config.minedBlockRestoreChance) continue;
			scheduleRestoration(level, check.key(), check.playerUuid(), check.state(), check.paymentItems());
		}
		BREAK_CHECKS.clear();
	}

	private static void scheduleRestoration(ServerLevel level, RestorationKey key, UUID playerId, BlockState state, List<Item> paymentItems) {
		// Draws 40 + nextInt(121), so 40 to 160 ticks. The expiry is always serverTicks + 160.
		// With a draw of 100, the block returns after 100 ticks and keeps retrying for up to 60
		// more.
		int delay = MIN_RETURN_DELAY_TICKS + level.getRandom().nextInt(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
		// A new restoration cancels any pending disappearance at the same spot.
		PENDING_DISAPPEARANCES.remove(key);
		PENDING_RESTORATIONS.put(key, new PendingRestoration(key, playerId, state, paymentItems, serverTicks + delay, serverTicks + MAX_RETURN_DELAY_TICKS));
	}

	// Periodically rolls to forget one completed advancement.
	private static void processAdvancementForgetting(MinecraftServer server) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (!hasDementia(player)) continue;
			Long scheduledForget = NEXT_ADVANCEMENT_FORGET.get(player.getUUID());
			// A first sighting only schedules the first roll, so no player is affected on the tick
			// they first appear.
			long nextForget = scheduledForget == null ? serverTicks + randomDelay(player) : scheduledForget;
			if (serverTicks >= nextForget) {
				if (player.getRandom().nextFloat() < config.advancementForgetChance)
					forgetRandomCompletedAdvancement(server, player);
				nextForget = serverTicks + randomDelay(player);
			}
			// Written back every tick. For a player not yet due, this just stores the same value
			// again.
			NEXT_ADVANCEMENT_FORGET.put(player.getUUID(), nextForget);
		}
	}

	private static void forgetRandomCompletedAdvancement(MinecraftServer server, ServerPlayer player) {
		PlayerAdvancements tracker = player.getAdvancements();
		List<AdvancementHolder> completedAdvancements = new ArrayList<>();
		for (AdvancementHolder advancement : server.getAdvancements().getAllAdvancements()) {
			// Only advancements with a display are candidates, which leaves out ones that have no
			// display.
			if (advancement.value().display().isEmpty()) continue;
			if (hasPassiveCriterion(advancement)) continue;
			AdvancementProgress progress = tracker.getOrStartProgress(advancement);
			// Requires at least one completed criterion, so there is always something to revoke.
			if (progress.isDone() && progress.getCompletedCriteria().iterator().hasNext()) completedAdvancements.add(advancement);
		}
		if (completedAdvancements.isEmpty()) return;

		AdvancementHolder forgotten = completedAdvancements.get(player.getRandom().nextInt(completedAdvancements.size()));
		List<String> completedCriteria = new ArrayList<>();
		// Criterion names are collected first so revoking does not alter the collection being
		// iterated. All of them are revoked, which un-completes the whole advancement.
		for (String criterion : tracker.getOrStartProgress(forgotten).getCompletedCriteria()) completedCriteria.add(criterion);
		for (String criterion : completedCriteria) tracker.revoke(forgotten, criterion);
	}

	private static boolean hasPassiveCriterion(AdvancementHolder advancement) {
		return advancement.value().criteria().values().stream()
			.anyMatch(criterion -> PASSIVE_ADVANCEMENT_TRIGGERS.contains(criterion.trigger()));
	}

	// Self-mining is restricted to players whose every inventory and container has been closed.
	private static void processRandomBlockSelfMining(MinecraftServer server) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			// The player must also have every inventory closed. The block is then removed while no
			// inventory screen is open on either side.
			if (!hasDementia(player) || !hasClosedAllInventories(player)) continue;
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

	private static void mineRandomNearbyBlock(ServerPlayer player) {
		ServerLevel level = player.level();
		BlockPos center = player.blockPosition();
		int radius = RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS;
		for (int attempt = 0; attempt < RANDOM_BLOCK_SELECTION_ATTEMPTS; attempt++) {
			// Each axis offset is uniform in -5..5, so the cube holds 11³ candidates. The check
			// below keeps only those inside the sphere: (3,4,0) gives 25 and passes, (3,4,1) gives
			// 26 and is skipped.
			int offsetX = player.getRandom().nextInt(radius * 2 + 1) - radius;
			int offsetY = player.getRandom().nextInt(radius * 2 + 1) - radius;
			int offsetZ = player.getRandom().nextInt(radius * 2 + 1) - radius;
			if (offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ > radius * radius) continue;

			BlockPos pos = center.offset(offsetX, offsetY, offsetZ);
			// Skips unloaded chunks, positions the player may not interact with, and anything
			// inside the player's view cone.
			if (!level.hasChunkAt(pos) || !level.mayInteract(player, pos) || isLookingAt(player, pos)) continue;
			BlockState state = level.getBlockState(pos);
			// A negative destroy speed marks an unbreakable block.
			if (state.isAir() || state.getDestroySpeed(level, pos) < 0) continue;
			if (state.hasBlockEntity() || state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) || state.hasProperty(BlockStateProperties.BED_PART)) continue;

			// Drops are worked out as if the player broke the block with their main-hand item.
			// Copies keep the list independent of any shared stacks.
			List<ItemStack> drops = Block.getDrops(state, level, pos, null, player, player.getMainHandItem());
			drops = drops.stream().filter(stack -> !stack.isEmpty()).map(ItemStack::copy).toList();
			// The block is only taken when every drop fits into storage, so no items are lost or
			// spilled.
			if (drops.isEmpty() || !canFitAllInPlayerStorage(player, drops)) continue;

			// Only hand out the drops when the block was actually removed.
			if (level.removeBlock(pos, false)) {
				for (ItemStack drop : drops) insertIntoRandomPlayerStorage(player, drop);
				player.getInventory().setChanged();
				player.containerMenu.broadcastChanges();
			}
			// Ends after the first candidate that passes every check, whether or not removeBlock
			// succeeded. At most one block is mined per roll.
			return;
		}
	}

	private static boolean canFitAllInPlayerStorage(ServerPlayer player, List<ItemStack> insertedStacks) {
		// Simulates on copies: each drop first tops up matching stacks, then fills empty slots.
		// Later drops see the slots used by earlier ones, so several drops are checked together.
		List<ItemStack> simulatedStorage = copyPlayerStorage(player);
		for (ItemStack inserted : insertedStacks) {
			ItemStack remaining = inserted.copy();
			for (ItemStack stored : simulatedStorage) {
				if (stored.isEmpty() || !ItemStack.isSameItemSameComponents(stored, remaining)) continue;
				if (stored.getCount() >= stored.getMaxStackSize()) continue;
				int moved = Math.min(remaining.getCount(), stored.getMaxStackSize() - stored.getCount());
				stored.grow(moved);
				remaining.shrink(moved);
			}
			// An empty slot takes at most one full stack of the inserted item per slot.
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

	private static void insertIntoRandomPlayerStorage(ServerPlayer player, ItemStack insertedStack) {
		List<Integer> slots = new ArrayList<>();
		// Covers only storage slots. A Fisher–Yates shuffle with the player's random source then
		// puts them in random order, so drops land in unpredictable places.
		for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) slots.add(slot);
		for (int index = slots.size() - 1; index > 0; index--) {
			int swapIndex = player.getRandom().nextInt(index + 1);
			int oldValue = slots.get(index);
			slots.set(index, slots.get(swapIndex));
			slots.set(swapIndex, oldValue);
		}

		// Matching, non-full stacks are topped up first. Only the remainder goes into empty slots
		// below, in the same shuffled order.
		for (int slot : slots) {
			ItemStack stored = player.getInventory().getItem(slot);
			if (stored.isEmpty() || !ItemStack.isSameItemSameComponents(stored, insertedStack)) continue;
			if (stored.getCount() >= stored.getMaxStackSize()) continue;
			int moved = Math.min(insertedStack.getCount(), stored.getMaxStackSize() - stored.getCount());
			stored.grow(moved);
			insertedStack.shrink(moved);
			if (insertedStack.isEmpty()) return;
		}

		// Any count still left after both passes is discarded, which is why callers check capacity
		// beforehand.
		for (int slot : slots) {
			if (player.getInventory().getItem(slot).isEmpty()) {
				int moved = Math.min(insertedStack.getCount(), insertedStack.getMaxStackSize());
				player.getInventory().setItem(slot, insertedStack.copyWithCount(moved));
				insertedStack.shrink(moved);
				if (insertedStack.isEmpty()) return;
			}
		}
	}

	// Tracks chest sessions and shuffles storage stacks while no inventory is open.
	private static void processHiddenInventoryEffects(MinecraftServer server) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (!hasDementia(player)) continue;
			// Sessions are tracked even while a container is open, since that is when they begin
			// and end. The shuffle roll itself waits for all inventories to close.
			trackContainerSession(player);
			if (!hasClosedAllInventories(player)) continue;

			Long scheduledShift = NEXT_INVENTORY_SHIFT.get(player.getUUID());
			long nextShift = scheduledShift == null ? serverTicks + randomDelay(player) : scheduledShift;
			// Shares the scheduling pattern of the other periodic effects: the first sighting only
			// schedules, and each later due tick rolls once against inventoryStackMoveChance and
			// reschedules.
			if (serverTicks >= nextShift) {
				if (player.getRandom().nextFloat() < config.inventoryStackMoveChance)
					moveOneRandomStorageStack(player);
				nextShift = serverTicks + randomDelay(player);
			}
			NEXT_INVENTORY_SHIFT.put(player.getUUID(), nextShift);
		}
		// Pending chest returns run every tick after the loop, including for players skipped
		// above. Their own checks decide what happens.
		processPendingContainerReturns(server);
	}

	private static void trackContainerSession(ServerPlayer player) {
		UUID playerUuid = player.getUUID();
		ContainerSession session = CONTAINER_SESSIONS.get(playerUuid);
		AbstractContainerMenu currentHandler = player.containerMenu;
		// The menu is compared by identity. Closing the chest or switching to any other menu ends
		// the session and queues possible returns.
		if (session != null && currentHandler != session.handler()) {
			queueContainerReturns(player, session);
			CONTAINER_SESSIONS.remove(playerUuid);
		}

		// Opens a session only for chest, barrel or combined double-chest containers. Snapshots of
		// the container and the player's storage are taken at that moment.
		if (!CONTAINER_SESSIONS.containsKey(playerUuid) && currentHandler instanceof ChestMenu chestMenu
				&& isChestOrBarrelInventory(chestMenu.getContainer())) {
			CONTAINER_SESSIONS.put(playerUuid, new ContainerSession(chestMenu, chestMenu.getContainer(),
				copyInventory(chestMenu.getContainer()), copyPlayerStorage(player)));
		}
	}

	private static boolean isChestOrBarrelInventory(Container inventory) {
		return inventory instanceof ChestBlockEntity || inventory instanceof BarrelBlockEntity || inventory instanceof CompoundContainer;
	}

	private static void queueContainerReturns(ServerPlayer player, ContainerSession session) {
		// Item types are handled once each, matched by item and components. The amount eligible
		// for return is the smaller of what the container gained and what storage lost. Moving 20
		// cobblestone from storage into a chest gives 20, but moving it from the hotbar gives 0,
		// because hotbar slots are outside the storage snapshot.
		List<ItemStack> containerAfter = copyInventory(session.inventory());
		List<ItemStack> storageAfter = copyPlayerStorage(player);
		List<ItemStack> handledTypes = new ArrayList<>();
		for (ItemStack candidate : containerAfter) {
			if (candidate.isEmpty() || containsMatchingStack(handledTypes, candidate)) continue;
			handledTypes.add(candidate.copyWithCount(1));

			int deposited = countMatching(containerAfter, candidate) - countMatching(session.containerBefore(), candidate);
			int removedFromStorage = countMatching(session.storageBefore(), candidate) - countMatching(storageAfter, candidate);
			int eligibleCount = Math.min(deposited, removedFromStorage);
			// Each deposited type gets one independent roll against containerItemReturnChance.
			if (eligibleCount <= 0 || player.getRandom().nextFloat() >= config.containerItemReturnChance) continue;

			int maxReturn = Math.min(eligibleCount, candidate.getMaxStackSize());
			// Returns between 1 and min(eligible, max stack size) items. With 20 eligible
			// cobblestone, that is 1 to 20.
			int returnCount = 1 + player.getRandom().nextInt(maxReturn);
			PENDING_CONTAINER_RETURNS.add(new PendingContainerReturn(player.getUUID(), session.inventory(),
				candidate.copyWithCount(returnCount), serverTicks + randomDelay(player)));
		}
	}

	private static void processPendingContainerReturns(MinecraftServer server) {
		Iterator<PendingContainerReturn> iterator = PENDING_CONTAINER_RETURNS.iterator();
		while (iterator.hasNext()) {
			PendingContainerReturn pending = iterator.next();
			// Unlike the block queues, the assignment is checked before the due tick, so removing
			// dementia also drops returns that are not due yet.
			if (!DementiaPlayerAssignments.contains(pending.playerUuid(), config.everyoneAffectedByDefault)) {
				iterator.remove();
				continue;
			}
			if (serverTicks < pending.returnAfterTick()) continue;

			ServerPlayer player = server.getPlayerList().getPlayer(pending.playerUuid());
			// Waits, without expiry, until the player is online with all inventories closed.
			if (player == null || !hasClosedAllInventories(player)) continue;

			ItemStack returningStack = pending.returningStack();
			// Gives up if the container's block entity is gone, the container no longer holds the
			// full count, or the player lacks room. The items are never split.
			if ((pending.inventory() instanceof BlockEntity blockEntity && blockEntity.isRemoved())
					|| countMatching(pending.inventory(), returningStack) < returningStack.getCount()
					|| !canFitInPlayerStorage(player, returningStack)) {
				iterator.remove();
				continue;
			}

			// The items are removed from the container before being inserted. Both sides are then
			// marked changed and the inventory menu is synced.
			removeMatching(pending.inventory(), returningStack);
			insertIntoPlayerStorage(player, returningStack.copy());
			pending.inventory().setChanged();
			player.getInventory().setChanged();
			player.inventoryMenu.broadcastChanges();
			iterator.remove();
		}
	}

	private static void moveOneRandomStorageStack(ServerPlayer player) {
		List<Integer> occupiedSlots = new ArrayList<>();
		for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++)
			if (!player.getInventory().getItem(slot).isEmpty()) occupiedSlots.add(slot);
		if (occupiedSlots.isEmpty()) return;

		int sourceSlot = occupiedSlots.get(player.getRandom().nextInt(occupiedSlots.size()));
		int storageSize = LAST_STORAGE_SLOT_EXCLUSIVE - FIRST_STORAGE_SLOT;
		// The target is any storage slot, empty or not, so the swap may simply move the stack. A
		// target equal to the source advances by one with wrap-around: with 27 storage slots,
		// source and target 35 become 9 + (26 + 1) % 27 = 9.
		int targetSlot = FIRST_STORAGE_SLOT + player.getRandom().nextInt(storageSize);
		if (targetSlot == sourceSlot) targetSlot = FIRST_STORAGE_SLOT + (targetSlot - FIRST_STORAGE_SLOT + 1) % storageSize;

		ItemStack sourceStack = player.getInventory().getItem(sourceSlot);
		ItemStack targetStack = player.getInventory().getItem(targetSlot);
		// Swaps the two stack objects, so no item is created or lost.
		player.getInventory().setItem(sourceSlot, targetStack);
		player.getInventory().setItem(targetSlot, sourceStack);
		player.getInventory().setChanged();
		player.inventoryMenu.broadcastChanges();
	}

	private static boolean hasClosedAllInventories(ServerPlayer player) {
		// True only when the server-side menu is the player's own inventory menu, meaning no
		// container is open, and the client has not reported its inventory screen open.
		return player.containerMenu == player.inventoryMenu && !CLIENT_OPEN_INVENTORIES.contains(player.getUUID());
	}

	private static int randomDelay(ServerPlayer player) {
		// Returns 40 to 160 ticks inclusive, drawn from the player's random source.
		return MIN_RETURN_DELAY_TICKS + player.getRandom().nextInt(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
	}

	private static List<ItemStack> copyInventory(Container inventory) {
		// Copies every stack, so the snapshot stays unchanged while the live container changes.
		List<ItemStack> copy = new ArrayList<>(inventory.getContainerSize());
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) copy.add(inventory.getItem(slot).copy());
		return copy;
	}

	private static List<ItemStack> copyPlayerStorage(ServerPlayer player) {
		List<ItemStack> copy = new ArrayList<>(LAST_STORAGE_SLOT_EXCLUSIVE - FIRST_STORAGE_SLOT);
		for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++)
			copy.add(player.getInventory().getItem(slot).copy());
		return copy;
	}

	private static boolean containsMatchingStack(List<ItemStack> stacks, ItemStack searchedStack) {
		for (ItemStack stack : stacks) if (ItemStack.isSameItemSameComponents(stack, searchedStack)) return true;
		return false;
	}

	private static int countMatching(List<ItemStack> stacks, ItemStack searchedStack) {
		int count = 0;
		// Sums the counts of all stacks with the same item and components. Empty stacks add
		// nothing.
		for (ItemStack stack : stacks) if (ItemStack.isSameItemSameComponents(stack, searchedStack)) count += stack.getCount();
		return count;
	}

	private static int countMatching(Container inventory, ItemStack searchedStack) {
		int count = 0;
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			ItemStack stack = inventory.getItem(slot);
			if (ItemStack.isSameItemSameComponents(stack, searchedStack)) count += stack.getCount();
		}
		return count;
	}

	private static boolean canFitInPlayerStorage(ServerPlayer player, ItemStack insertedStack) {
		int capacity = 0;
		for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
			ItemStack stack = player.getInventory().getItem(slot);
			// An empty slot offers a full stack of the inserted item, and a matching stack offers
			// its remaining room. To insert 70 of a 64-stack item beside one stack of 60 and one
			// empty slot, capacity reaches 4 + 64 = 68 and the check needs more slots.
			if (stack.isEmpty()) capacity += insertedStack.getMaxStackSize();
			else if (ItemStack.isSameItemSameComponents(stack, insertedStack))
				capacity += Math.max(0, stack.getMaxStackSize() - stack.getCount());
			// Returns as soon as the running capacity covers the count, without scanning the rest.
			if (capacity >= insertedStack.getCount()) return true;
		}
		return false;
	}

	private static void removeMatching(Container inventory, ItemStack removedStack) {
		int remaining = removedStack.getCount();
		// Takes items from the lowest slots first until the requested count is gone. If the
		// container holds fewer, it removes what it can.
		for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
			ItemStack stack = inventory.getItem(slot);
			if (!ItemStack.isSameItemSameComponents(stack, removedStack)) continue;
			int removed = Math.min(remaining, stack.getCount());
			inventory.removeItem(slot, removed);
			remaining -= removed;
		}
	}

	private static void insertIntoPlayerStorage(ServerPlayer player, ItemStack insertedStack) {
		// Fills storage in slot order: first tops up matching stacks, then uses empty slots. The
		// passed stack is shrunk, so callers hand in a copy.
		for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE && !insertedStack.isEmpty(); slot++) {
			ItemStack stack = player.getInventory().getItem(slot);
			if (stack.isEmpty() || !ItemStack.isSameItemSameComponents(stack, insertedStack)) continue;
			if (stack.getCount() >= stack.getMaxStackSize()) continue;
			int moved = Math.min(insertedStack.getCount(), stack.getMaxStackSize() - stack.getCount());
			stack.grow(moved);
			insertedStack.shrink(moved);
		}
		for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE && !insertedStack.isEmpty(); slot++) {
			if (!player.getInventory().getItem(slot).isEmpty()) continue;
			int moved = Math.min(insertedStack.getCount(), insertedStack.getMaxStackSize());
			player.getInventory().setItem(slot, insertedStack.copyWithCount(moved));
			insertedStack.shrink(moved);
		}
	}

	private static List<Item> getPaymentItems(ServerLevel level, Player player, BlockPos pos, BlockState state) {
		Set<Item> paymentItems = new LinkedHashSet<>();
		// Payment items are the block's drops for the player's current main-hand item, followed by
		// the block's own item. The LinkedHashSet removes duplicates and keeps that order. Stone
		// mined with a pickaxe yields cobblestone, then stone.
		for (ItemStack drop : Block.getDrops(state, level, pos, null, player, player.getMainHandItem()))
			if (!drop.isEmpty()) paymentItems.add(drop.getItem());

		Item originalBlockItem = state.getBlock().asItem();
		// Blocks with no item form are not added, so such a block is paid for by its drops alone.
		if (originalBlockItem != Items.AIR) paymentItems.add(originalBlockItem);
		return List.copyOf(paymentItems);
	}

	private static void processPlacementChecks(MinecraftServer server) {
		// Each placement counts as real only when the state changed and now holds the expected
		// block. The exclusions from onBlockBreak also apply to the placed state.
		for (PlacementCheck check : PLACEMENT_CHECKS) {
			if (!DementiaPlayerAssignments.contains(check.playerUuid(), config.everyoneAffectedByDefault)) continue;
			ServerLevel level = server.getLevel(check.key().level());
			if (level == null) continue;
			BlockPos pos = check.key().pos();
			BlockState placedState = level.getBlockState(pos);
			if (placedState.equals(check.previousState())) continue;
			if (placedState.getBlock() != check.expectedBlock()) continue;
			if (placedState.hasBlockEntity()) continue;
			if (placedState.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) || placedState.hasProperty(BlockStateProperties.BED_PART)) continue;
			if (level.getRandom().nextFloat() >= config.placedBlockUndoChance) continue;

			// Uses the same 40 to 160 tick delay and fixed 160 tick expiry as restorations.
			int delay = MIN_RETURN_DELAY_TICKS + level.getRandom().nextInt(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
			// A pending restoration at the same spot is cancelled, so the two maps never disagree
			// about a position.
			PENDING_RESTORATIONS.remove(check.key());
			PENDING_DISAPPEARANCES.put(check.key(), new PendingDisappearance(check.key(), check.playerUuid(), placedState,
				check.previousState(), check.returnedStack(), serverTicks + delay, serverTicks + MAX_RETURN_DELAY_TICKS));
		}
		PLACEMENT_CHECKS.clear();
	}

	private static void processPendingDisappearances(MinecraftServer server) {
		Iterator<PendingDisappearance> iterator = PENDING_DISAPPEARANCES.values().iterator();
		while (iterator.hasNext()) {
			PendingDisappearance pending = iterator.next();
			// Not-yet-due entries are skipped before the assignment check, so that check only runs
			// once the disappearance is due.
			if (serverTicks < pending.returnAfterTick()) continue;

			ServerLevel level = server.getLevel(pending.key().level());
			ServerPlayer player = server.getPlayerList().getPlayer(pending.playerUuid());
			if (!DementiaPlayerAssignments.contains(pending.playerUuid(), config.everyoneAffectedByDefault)) {
				iterator.remove();
				continue;
			}
			if (level == null || player == null) {
				if (serverTicks >= pending.expireAfterTick()) iterator.remove();
				continue;
			}

			BlockPos pos = pending.key().pos();
			// The undo is dropped when the chunk is unloaded or the block no longer matches
			// exactly what was placed, such as after rotation or replacement.
			if (!level.hasChunkAt(pos)) iterator.remove();
			else if (!level.getBlockState(pos).equals(pending.placedState())) iterator.remove();
			else if (player.level() == level && isLookingAt(player, pos)) {
				if (serverTicks >= pending.expireAfterTick()) iterator.remove();
			} else if (player.level() == level && hasClosedAllInventories(player)) {
				// The previous state goes back first. Only if that succeeds is the item returned,
				// into a random storage slot, or dropped at the player when it does not fit.
				if (level.setBlock(pos, pending.previousState(), Block.UPDATE_ALL)) {
					ItemStack returnedStack = pending.returnedStack().copy();
					if (canFitInPlayerStorage(player, returnedStack)) {
						insertIntoRandomPlayerStorage(player, returnedStack);
						player.getInventory().setChanged();
					} else player.drop(returnedStack, false);
					player.containerMenu.broadcastChanges();
				}
				// Removed after any attempt, so a failed setBlock is not retried.
				iterator.remove();
			} else if (serverTicks >= pending.expireAfterTick()) iterator.remove();
		}
	}

	// Anything within 75 degrees of the view direction counts as looked at.
	private static boolean isLookingAt(ServerPlayer player, BlockPos pos) {
		// Measures from the eyes to the block centre and ignores line of sight. A block right
		// behind the player gives dot -1 and counts as unseen, while one 60° off gives 0.5 and
		// counts as seen.
		Vec3 eyePos = player.getEyePosition();
		Vec3 toBlock = net.minecraft.world.phys.Vec3.atCenterOf(pos).subtract(eyePos);
		// When the eyes sit practically at the block centre, no direction exists, so the block
		// counts as looked at.
		if (toBlock.lengthSqr() < 0.0001) return true;
		Vec3 lookDirection = player.getLookAngle();
		return lookDirection.dot(toBlock.normalize()) >= LOOK_CONE_DOT_PRODUCT;
	}

	/**
	 * A restored block must never be placed where it could collide with any player,
	 * regardless of whether the player is currently looking at the target.
	 */
	private static boolean isAnyPlayerWithinSafetyRadius(MinecraftServer server, ServerLevel level, BlockPos pos) {
		// The block's box grown by one block on every side, a 3×3×3 volume. Every online player in
		// the same level is tested against it.
		AABB blockSafetyVolume = new AABB(pos).inflate(1.0);
		for (ServerPlayer nearbyPlayer : server.getPlayerList().getPlayers()) {
			if (nearbyPlayer.level() == level && nearbyPlayer.getBoundingBox().intersects(blockSafetyVolume)) return true;
		}
		return false;
	}

	private static int findItemSlot(ServerPlayer player, List<Item> acceptedItems) {
		// Searches slots 0 through 35, hotbar included, then slot 40. The first slot holding any
		// accepted item is used, whatever the order of the payment list.
		for (int slot = 0; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++)
			if (acceptedItems.contains(player.getInventory().getItem(slot).getItem()))
				return slot;

		if (acceptedItems.contains(player.getInventory().getItem(40).getItem()))
			return 40;

		return -1;
	}

	private static void consumeOne(ServerPlayer player, int slot) {
		// Shrinks the stack in place and syncs the open menu, so the change shows even while a
		// container is open.
		player.getInventory().getItem(slot).shrink(1);
		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();
	}

	/**
	 * Record equality on dimension and position makes this the identity of a block effect in the
	 * pending maps.
	 */
	private record RestorationKey(ResourceKey<Level> level, BlockPos pos) {
	}

	/**
	 * Saves the pre-break state and payment items until the next tick, when the break can be
	 * confirmed.
	 */
	private record BreakCheck(RestorationKey key, UUID playerUuid, BlockState state, List<Item> paymentItems) {
	}

	/**
	 * returnAfterTick is the earliest tick for the restoration. expireAfterTick is when waiting
	 * ends. Both are absolute serverTicks values.
	 */
	private record PendingRestoration(RestorationKey key, UUID playerUuid, BlockState state, List<Item> paymentItems, long returnAfterTick, long expireAfterTick) {
	}

	/**
	 * expectedBlock is compared with the block found at the position on the next tick.
	 * previousState is what the undo restores.
	 */
	private record PlacementCheck(RestorationKey key, UUID playerUuid, Block expectedBlock, BlockState previousState, ItemStack returnedStack) {
	}

	/**
	 * placedState must still match exactly for the undo to run. returnedStack is the single item
	 * given back.
	 */
	private record PendingDisappearance(RestorationKey key, UUID playerUuid, BlockState placedState, BlockState previousState, ItemStack returnedStack, long returnAfterTick, long expireAfterTick) {
	}

	/**
	 * handler is compared by identity to notice when the session ends. The two lists are snapshots
	 * taken when it opened.
	 */
	private record ContainerSession(AbstractContainerMenu handler, Container inventory, List<ItemStack> containerBefore, List<ItemStack> storageBefore) {
	}

	/**
	 * Holds a direct reference to the container. Whether it still exists is checked when the
	 * return is due.
	 */
	private record PendingContainerReturn(UUID playerUuid, Container inventory, ItemStack returningStack, long returnAfterTick) {
	}

}
