/*
 * Applies server-side "forgetting" effects to players that DementiaPlayerAssignments marks as
 * affected: mined blocks reappear, placed blocks vanish, storage stacks swap, chest deposits drift
 * back, completed advancements are revoked, nearby blocks get mined into storage, and killed mobs
 * return behind the player. Event hooks (onBlockBreak, onUseItemOnBlock, onLivingDeath) only roll
 * chances and queue work in static maps and lists. tick, called once per server tick, advances
 * serverTicks and drains those queues, applying an effect only when its time has come and the
 * player is not looking or has every screen closed. All state is static and keyed by player UUID
 * or by dimension plus position; onServerStopped clears all of it and removeDementia clears one
 * player's share. The event handlers read config directly, so initialize runs before them.
 */
package evberia.dementiamod.variant.fabric.v26_3;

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
import net.minecraft.util.Prediction;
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
 * Static-only holder for the mod's state and logic; the private constructor keeps it from being
 * instantiated.
 */
public final class MinecraftDementia {
	public static final String MOD_ID = "minecraftdementia";
	public static final Logger LOGGER = LogUtils.getLogger();

	private static Path configDirectory;
	/**
	 * Live configuration read by every handler and tick step; it is replaced only through
	 * initialize, applyConfig or the lazy load in getConfigSnapshot.
	 */
	private static DementiaConfig config;

	/**
	 * Radius of the sphere around the player in which mineRandomNearbyBlock picks a block.
	 */
	private static final int RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS = 5;
	/**
	 * Number of random offsets tried before mineRandomNearbyBlock gives up for this roll.
	 */
	private static final int RANDOM_BLOCK_SELECTION_ATTEMPTS = 32;
	private static final int MOB_RESPAWN_MIN_DISTANCE_BLOCKS = 3;
	private static final int MOB_RESPAWN_MAX_DISTANCE_BLOCKS = 5;
	/**
	 * Delays are drawn from 40 to 160 ticks inclusive; 160 is also the offset used for expiry, so
	 * a queued block effect keeps retrying every tick from its due tick until 160 ticks after it
	 * was scheduled.
	 */
	private static final int MIN_RETURN_DELAY_TICKS = 40;
	private static final int MAX_RETURN_DELAY_TICKS = 160;
	/**
	 * Player storage here means inventory slots from the hotbar size up to 36, so hotbar, armour
	 * and offhand slots are left out.
	 */
	private static final int FIRST_STORAGE_SLOT = Inventory.getSelectionSize();
	private static final int LAST_STORAGE_SLOT_EXCLUSIVE = 36;
	/**
	 * Cosine of 75 degrees, about 0.2588; a block whose direction from the eyes is within 75
	 * degrees of the look vector counts as seen.
	 */
	private static final double LOOK_CONE_DOT_PRODUCT = Math.cos(Math.toRadians(75.0D));
	/**
	 * Any advancement with a criterion on one of these triggers is excluded from forgetting by
	 * hasPassiveCriterion.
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
	 * Blocks broken by a player that are queued to reappear; keyed by position, so a newer break
	 * at the same spot replaces the older entry.
	 */
	private static final Map<RestorationKey, PendingRestoration> PENDING_RESTORATIONS = new HashMap<>();
	/**
	 * Placed blocks queued to be reverted; a key here and in PENDING_RESTORATIONS is never kept
	 * together, since scheduling one removes the other.
	 */
	private static final Map<RestorationKey, PendingDisappearance> PENDING_DISAPPEARANCES = new HashMap<>();
	/**
	 * Placements seen during the last tick, judged and cleared at the start of the next tick.
	 */
	private static final List<PlacementCheck> PLACEMENT_CHECKS = new ArrayList<>();
	/**
	 * Open chest or barrel menus with snapshots taken when they were opened, one per player.
	 */
	private static final Map<UUID, ContainerSession> CONTAINER_SESSIONS = new HashMap<>();
	private static final List<PendingContainerReturn> PENDING_CONTAINER_RETURNS = new ArrayList<>();
	/**
	 * These three maps hold the next tick at which each player's timed roll happens.
	 */
	private static final Map<UUID, Long> NEXT_INVENTORY_SHIFT = new HashMap<>();
	private static final Map<UUID, Long> NEXT_ADVANCEMENT_FORGET = new HashMap<>();
	private static final Map<UUID, Long> NEXT_RANDOM_BLOCK_MINE = new HashMap<>();
	/**
	 * Players whose client reported an open inventory screen, which does not change the server's
	 * containerMenu.
	 */
	private static final Set<UUID> CLIENT_OPEN_INVENTORIES = new HashSet<>();

	/**
	 * Tick counter that every scheduled time is compared against; it restarts at 0 on server stop,
	 * together with clearing every queue.
	 */
	private static long serverTicks;

	private MinecraftDementia() {
	}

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
	 * Returns a copy so a caller editing the snapshot cannot change the live settings.
	 */
	public static synchronized DementiaConfig getConfigSnapshot() {
		if (config == null) {
			config = DementiaConfig.load();
		}
		return config.copy();
	}

	/**
	 * Saves first and then stores a copy, so later edits to the caller's object do not leak into
	 * the live settings.
	 */
	public static synchronized void applyConfig(DementiaConfig newConfig) {
		newConfig.save();
		config = newConfig.copy();
	}

	/**
	 * Called with client-reported screen state; hasClosedAllInventories needs this because the
	 * player inventory screen keeps containerMenu equal to inventoryMenu.
	 */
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
	 * Registers /dementia add, remove and list, each needing gamemaster permission.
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
				.executes(context -> listDementiaPlayers(context.getSource())))
		);
	}

	/**
	 * Only a Mob killed by an affected ServerPlayer qualifies, and then only with probability
	 * killedMobRespawnBehindChance.
	 */
	static void onLivingDeath(Entity entity, Entity attacker) {
		if (
			entity instanceof Mob killedMob
			&& attacker instanceof ServerPlayer player
			&& hasDementia(player)
			&& player.getRandom().nextFloat() < config.killedMobRespawnBehindChance
		) {
			spawnKilledMobBehindPlayer(killedMob, player);
		}
	}

	/**
	 * Creative players, block entities and two-part blocks (DOUBLE_BLOCK_HALF, BED_PART) are
	 * skipped, because restoration sets only the single recorded position with the recorded state.
	 */
	static void onBlockBreak(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state) {
		if (
			!hasDementia(player)
			|| player.isCreative()
			|| state.hasBlockEntity()
			|| state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
			|| state.hasProperty(BlockStateProperties.BED_PART)
		) {
			return;
		}
		if (level.getRandom().nextFloat() >= config.minedBlockRestoreChance) {
			return;
		}

		// The restoration later costs one of these items; a block that drops nothing and has no
		// item form is never restored.
		List<Item> paymentItems = getPaymentItems(level, player, pos, state);
		if (paymentItems.isEmpty()) {
			return;
		}
		// immutable() is needed because the position becomes part of a map key and may be a
		// mutable BlockPos.
		RestorationKey key = new RestorationKey(level.dimension(), pos.immutable());
		scheduleRestoration(level, key, player.getUUID(), state, paymentItems);
	}

	/**
	 * Runs before the placement happens, so the state captured at the target position is what was
	 * there before; processPlacementChecks compares it next tick. copyWithCount(1) is the single
	 * item handed back if the placement is later undone.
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
			stack.copyWithCount(1)
		));
	}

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
	 * The command result is at least 1 even when every target already had dementia.
	 */
	private static int addDementia(CommandSourceStack source, Collection<ServerPlayer> targets) {
		int changed = 0;
		for (ServerPlayer player : targets) {
			if (DementiaPlayerAssignments.add(player.getUUID(), player.getName().getString(), config.everyoneAffectedByDefault)) {
				changed++;
			}
		}
		int changedCount = changed;
		source.sendSuccess(() -> Component.literal("Added dementia to " + changedCount + " player(s)."), true);
		return Math.max(changed, 1);
	}

	private static int removeDementia(CommandSourceStack source, Collection<ServerPlayer> targets) {
		int changed = 0;
		for (ServerPlayer player : targets) {
			UUID playerUuid = player.getUUID();
			// Only players whose assignment actually changed lose their queued effects.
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
	 * Drops everything queued for this player so no effect fires after dementia is removed.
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
	 * Spawns a fresh mob of the killed mob's type behind the player. Candidates run from 3 to 5
	 * blocks opposite the horizontal look direction, each with vertical offsets 0, +1, -1, +2, -2;
	 * the first spot without collisions and outside the player's box grown by one block wins.
	 * Example: a player at (0,64,0) facing +x tries (-3,64,0), then (-3,65,0), and so on. When no
	 * spot fits, nothing is added to the level.
	 */
	private static void spawnKilledMobBehindPlayer(Mob killedMob, ServerPlayer player) {
		ServerLevel level = player.level();

		// Only respawn mobs that died in the player's own level.
		if (killedMob.level() != level) {
			return;
		}

		Vec3 look = player.getLookAngle();
		Vec3 horizontalLook = new Vec3(look.x, 0.0D, look.z);
		// Looking straight up or down leaves almost no horizontal component, so there is no
		// "behind" to normalise.
		if (horizontalLook.lengthSqr() < 0.0001D) {
			return;
		}
		horizontalLook = horizontalLook.normalize();

		Entity createdEntity = killedMob.getType().create(level, EntitySpawnReason.EVENT);
		if (!(createdEntity instanceof Mob returningMob)) {
			return;
		}

		int[] verticalOffsets = {0, 1, -1, 2, -2};
		for (int distance = MOB_RESPAWN_MIN_DISTANCE_BLOCKS; distance <= MOB_RESPAWN_MAX_DISTANCE_BLOCKS; distance++) {
			double spawnX = player.getX() - horizontalLook.x * distance;
			double spawnZ = player.getZ() - horizontalLook.z * distance;
			for (int verticalOffset : verticalOffsets) {
				double spawnY = player.getY() + verticalOffset;
				returningMob.snapTo(spawnX, spawnY, spawnZ, player.getYRot(), 0.0F);
				AABB spawnBox = returningMob.getBoundingBox();
				if (level.noCollision(returningMob, spawnBox) && !spawnBox.intersects(player.getBoundingBox().inflate(1.0D))) {
					BlockPos spawnPos = returningMob.blockPosition();
					returningMob.finalizeSpawn(level, level.getCurrentDifficultyAt(spawnPos), EntitySpawnReason.EVENT, null);
					level.addFreshEntity(returningMob);
					return;
				}
			}
		}
	}

	/**
	 * Placement checks run first so that last tick's placements are judged, then the timed
	 * per-player rolls, then due restorations and finally due disappearances. A restoration is
	 * dropped at once when the owner lost dementia, the chunk is unloaded, the spot is no longer
	 * air or the state cannot survive there. It waits while the owner is offline or in another
	 * level, looks at the spot, any player stands near it, or holds no payment item, and is
	 * dropped if still waiting at expiry. Example: scheduled at tick 1000 with delay 40, it is due
	 * at 1040 and expires at 1160.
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
			if (!state.canSurvive(level, pos)) {
				iterator.remove();
				continue;
			}

			// Payment is taken only when the block was really set; the entry is removed either
			// way.
			if (level.setBlock(pos, state, Block.UPDATE_ALL)) {
				consumeOne(player, paymentSlot);
			}
			iterator.remove();
		}
		processPendingDisappearances(server);
	}

	/**
	 * Delay is 40 plus nextInt(121), giving 40 to 160 ticks; expiry is always 160 ticks after
	 * scheduling, so it is never earlier than the due tick.
	 */
	private static void scheduleRestoration(ServerLevel level, RestorationKey key, UUID playerId, BlockState state, List<Item> paymentItems) {
		int delay = MIN_RETURN_DELAY_TICKS + level.getRandom().nextInt(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
		PENDING_DISAPPEARANCES.remove(key);
		PENDING_RESTORATIONS.put(key, new PendingRestoration(key, playerId, state, paymentItems, serverTicks + delay, serverTicks + MAX_RETURN_DELAY_TICKS));
	}

	/**
	 * On a player's first pass the schedule is only created, because the new time is at least 40
	 * ticks ahead; after that, each due time rolls advancementForgetChance and picks a fresh delay
	 * whether or not the roll succeeded.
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
	 * Candidates are advancements with a display, no passive trigger, and completed progress with
	 * at least one completed criterion; one is chosen uniformly and all its completed criteria are
	 * revoked.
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
		// Criterion names are collected first so revocation runs over a fixed list rather than the
		// progress object it modifies.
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
	 * Same scheduling pattern as advancement forgetting, but players with any screen open are
	 * skipped entirely, so their timer neither advances nor fires.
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
	 * Each attempt draws offsets in [-5,5] on every axis and keeps only those inside the sphere:
	 * (3,4,0) gives 25 and is kept, (3,3,3) gives 27 and is skipped. Positions that are unloaded,
	 * not interactable, in view, air, unbreakable (negative destroy speed), block entities or
	 * two-part blocks are skipped. The first candidate whose drops all fit in storage ends the
	 * method, whether or not removal succeeds.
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
			if (
				state.isAir()
				|| state.getDestroySpeed(level, pos) < 0.0F
				|| state.hasBlockEntity()
				|| state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
				|| state.hasProperty(BlockStateProperties.BED_PART)
			) {
				continue;
			}

			// Drops are computed as if the player broke the block with the main-hand item; empty
			// stacks are filtered out and the rest copied, so later insertion cannot alter the
			// loot result.
			List<ItemStack> drops = Block.getDrops(state, level, pos, null, player, player.getMainHandItem());
			drops = drops.stream().filter(stack -> !stack.isEmpty()).map(ItemStack::copy).toList();
			if (drops.isEmpty() || !canFitAllInPlayerStorage(player, drops)) {
				continue;
			}

			// removeBlock does not spawn items in the world; the drops go straight into random
			// storage slots instead.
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
	 * Simulates insertion on a copy of storage so each drop sees the space used by the ones before
	 * it. Each stack first tops up matching partial stacks, then fills empty slots; any remainder
	 * makes the whole set fail.
	 */
	private static boolean canFitAllInPlayerStorage(ServerPlayer player, List<ItemStack> insertedStacks) {
		List<ItemStack> simulatedStorage = copyPlayerStorage(player);
		for (ItemStack inserted : insertedStacks) {
			ItemStack remaining = inserted.copy();
			for (ItemStack stored : simulatedStorage) {
				if (stored.isEmpty() || !ItemStack.isSameItemSameComponents(stored, remaining) || stored.getCount() >= stored.getMaxStackSize()) {
					continue;
				}

				int moved = Math.min(remaining.getCount(), stored.getMaxStackSize() - stored.getCount());
				stored.grow(moved);
				remaining.shrink(moved);
			}

			for (int slot = 0; slot < simulatedStorage.size() && !remaining.isEmpty(); slot++) {
				if (!simulatedStorage.get(slot).isEmpty()) {
					continue;
				}

				int moved = Math.min(remaining.getCount(), remaining.getMaxStackSize());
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
	 * Shuffles the storage slot numbers, then merges into matching partial stacks and afterwards
	 * into empty slots, both in shuffled order. The passed stack is shrunk in place; callers check
	 * fit first, and anything that still does not fit stays in the passed stack.
	 */
	private static void insertIntoRandomPlayerStorage(ServerPlayer player, ItemStack insertedStack) {
		List<Integer> slots = new ArrayList<>();
		for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
			slots.add(slot);
		}

		// Fisher-Yates shuffle so stacks land in random storage slots
		for (int index = slots.size() - 1; index > 0; index--) {
			int swapIndex = player.getRandom().nextInt(index + 1);
			int oldValue = slots.get(index);
			slots.set(index, slots.get(swapIndex));
			slots.set(swapIndex, oldValue);
		}

		for (int slot : slots) {
			ItemStack stored = player.getInventory().getItem(slot);
			if (!stored.isEmpty() && ItemStack.isSameItemSameComponents(stored, insertedStack) && stored.getCount() < stored.getMaxStackSize()) {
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
	 * Container sessions are tracked even while a menu is open, since that is when chest contents
	 * change; stack swaps and container returns need every screen closed.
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
	 * When the open menu differs from the session's menu, the session ends and deposits are
	 * evaluated; in the same tick a new session can start if the current menu is a ChestMenu over
	 * a chest, barrel or double chest. Snapshots are taken at that moment, before the player moves
	 * anything.
	 */
	private static void trackContainerSession(ServerPlayer player) {
		UUID playerUuid = player.getUUID();
		ContainerSession session = CONTAINER_SESSIONS.get(playerUuid);
		AbstractContainerMenu currentHandler = player.containerMenu;
		if (session != null && currentHandler != session.handler()) {
			queueContainerReturns(player, session);
			CONTAINER_SESSIONS.remove(playerUuid);
		}

		if (!CONTAINER_SESSIONS.containsKey(playerUuid) && currentHandler instanceof ChestMenu chestMenu && isChestOrBarrelInventory(chestMenu.getContainer())) {
			CONTAINER_SESSIONS.put(playerUuid, new ContainerSession(
				chestMenu,
				chestMenu.getContainer(),
				copyInventory(chestMenu.getContainer()),
				copyPlayerStorage(player)
			));
		}
	}

	/**
	 * True only for a block entity flagged as removed; a CompoundContainer is not a BlockEntity
	 * and always yields false here.
	 */
	private static boolean isDetachedContainer(Container inventory) {
		return inventory instanceof BlockEntity blockEntity && blockEntity.isRemoved();
	}

	private static boolean isChestOrBarrelInventory(Container inventory) {
		return inventory instanceof ChestBlockEntity
			|| inventory instanceof BarrelBlockEntity
			|| inventory instanceof CompoundContainer;
	}

	/**
	 * For each distinct item (matched by item and components) now in the container, the deposit is
	 * the container's net gain and the loss is storage's net drop; the smaller is eligible.
	 * Example: container 10 to 42 cobblestone and storage 64 to 32 gives 32 eligible; after the
	 * containerItemReturnChance roll, 1 to min(32, 64) items are queued to come back. Items moved
	 * from the hotbar do not lower storage counts, so they are never eligible.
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
			int deposited = countMatching(containerAfter, candidate) - countMatching(session.containerBefore(), candidate);
			int removedFromStorage = countMatching(session.storageBefore(), candidate) - countMatching(storageAfter, candidate);
			int eligibleCount = Math.min(deposited, removedFromStorage);
			if (eligibleCount <= 0 || player.getRandom().nextFloat() >= config.containerItemReturnChance) {
				continue;
			}

			int maxReturn = Math.min(eligibleCount, candidate.getMaxStackSize());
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
	 * Entries whose owner lost dementia are removed; otherwise they wait, with no expiry, until
	 * due and until the owner is online with every screen closed.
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
			// If the container was unloaded or removed, no longer holds enough of the item, or
			// storage can't take it, the return is given up.
			if (
				isDetachedContainer(pending.inventory())
				|| countMatching(pending.inventory(), returningStack) < returningStack.getCount()
				|| !canFitInPlayerStorage(player, returningStack)
			) {
				iterator.remove();
				continue;
			}

			// Items are taken out of the container and put into storage in slot order, not
			// randomly.
			removeMatching(pending.inventory(), returningStack);
			insertIntoPlayerStorage(player, returningStack.copy());
			pending.inventory().setChanged();
			player.getInventory().setChanged();
			player.inventoryMenu.broadcastChanges();
			iterator.remove();
		}
	}

	/**
	 * Picks an occupied storage slot and a uniformly random target across all 27 slots, then swaps
	 * them, so an empty target turns the swap into a move. A target equal to the source is shifted
	 * to the next slot with wrap-around: with source 35, (35 - 9 + 1) % 27 = 0 gives slot 9.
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
	 * Both checks are needed: containerMenu catches chests and other server menus, the
	 * client-reported set catches the player's own inventory screen.
	 */
	private static boolean hasClosedAllInventories(ServerPlayer player) {
		return player.containerMenu == player.inventoryMenu && !CLIENT_OPEN_INVENTORIES.contains(player.getUUID());
	}

	/**
	 * nextInt(121) yields 0 to 120, so the delay ranges from 40 to 160 ticks inclusive.
	 */
	private static int randomDelay(ServerPlayer player) {
		return MIN_RETURN_DELAY_TICKS + player.getRandom().nextInt(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
	}

	/**
	 * Deep copies, so snapshots stay fixed while the real container changes.
	 */
	private static List<ItemStack> copyInventory(Container inventory) {
		List<ItemStack> copy = new ArrayList<>(inventory.getContainerSize());
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			copy.add(inventory.getItem(slot).copy());
		}
		return copy;
	}

	/**
	 * Index 0 of the returned list corresponds to FIRST_STORAGE_SLOT.
	 */
	private static List<ItemStack> copyPlayerStorage(ServerPlayer player) {
		List<ItemStack> copy = new ArrayList<>(LAST_STORAGE_SLOT_EXCLUSIVE - FIRST_STORAGE_SLOT);
		for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
			copy.add(player.getInventory().getItem(slot).copy());
		}
		return copy;
	}

	/**
	 * Compares item and components only; counts are ignored.
	 */
	private static boolean containsMatchingStack(List<ItemStack> stacks, ItemStack searchedStack) {
		for (ItemStack stack : stacks) {
			if (ItemStack.isSameItemSameComponents(stack, searchedStack)) {
				return true;
			}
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
	 * Adds free space from empty slots (full stack size) and from matching partial stacks,
	 * returning as soon as it covers the count. Example: 20 torches with one slot holding 60 adds
	 * 4, and an empty slot adds 64, so 68 is at least 20 and it succeeds.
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
	 * Takes the count from matching slots in order; callers have already checked the container
	 * holds enough.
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
	 * Same two passes as insertIntoRandomPlayerStorage but in ascending slot order.
	 */
	private static void insertIntoPlayerStorage(ServerPlayer player, ItemStack insertedStack) {
		for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE && !insertedStack.isEmpty(); slot++) {
			ItemStack stack = player.getInventory().getItem(slot);
			if (stack.isEmpty() || !ItemStack.isSameItemSameComponents(stack, insertedStack) || stack.getCount() >= stack.getMaxStackSize()) {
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
	 * Accepted payment is every distinct drop item plus the block's own item unless it is air, in
	 * first-seen order. Example: stone mined with a pickaxe yields cobblestone and stone, so
	 * either pays for the restore.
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
	 * Runs a tick after the use event, so the world shows the outcome: an unchanged state means
	 * nothing was placed, and a different block means something else ended up there. Each check is
	 * judged once and the list is cleared afterwards; entries of players without dementia are
	 * dropped with it. The recorded placedState is the real post-placement state, including
	 * properties such as facing.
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
			if (
				placedState.equals(check.previousState())
				|| placedState.getBlock() != check.expectedBlock()
				|| placedState.hasBlockEntity()
				|| placedState.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
				|| placedState.hasProperty(BlockStateProperties.BED_PART)
				|| level.getRandom().nextFloat() >= config.placedBlockUndoChance
			) {
				continue;
			}

			int delay = MIN_RETURN_DELAY_TICKS + level.getRandom().nextInt(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
			// Clears a pending restoration at this spot so the two effects cannot fight over it.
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
	 * Same timing and expiry rules as restorations. The entry is dropped at once if the block no
	 * longer matches the placed state exactly; it waits while the owner is elsewhere, looks at the
	 * spot or has any screen open. A successful revert hands back one item into random storage, or
	 * drops it at the player when storage is full.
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
					player.drop(returnedStack, false, Prediction.SERVER_ONLY);
				}
				player.containerMenu.broadcastChanges();
			}
			iterator.remove();
		}
	}

	/**
	 * Measures the angle between the look vector and the direction from the eyes to the block
	 * centre; blocks in between are not considered. A block at the eyes counts as seen, while a
	 * block straight to the side gives a dot of 0 and does not.
	 */
	private static boolean isLookingAt(ServerPlayer player, BlockPos pos) {
		Vec3 eyePos = player.getEyePosition();
		Vec3 toBlock = Vec3.atCenterOf(pos).subtract(eyePos);
		if (toBlock.lengthSqr() < 0.0001D) {
			return true;
		}
		Vec3 lookDirection = player.getLookAngle();
		return lookDirection.dot(toBlock.normalize()) >= LOOK_CONE_DOT_PRODUCT;
	}

	private static boolean isAnyPlayerWithinSafetyRadius(MinecraftServer server, ServerLevel level, BlockPos pos) {
		// The block's cube grown by one block on every side, a 3x3x3 volume; any player inside it,
		// not just the owner, holds back the restoration.
		AABB blockSafetyVolume = new AABB(pos).inflate(1.0D);
		for (ServerPlayer nearbyPlayer : server.getPlayerList().getPlayers()) {
			if (nearbyPlayer.level() == level && nearbyPlayer.getBoundingBox().intersects(blockSafetyVolume)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike the storage helpers this scans the hotbar too, then the offhand; the first matching
	 * slot is used.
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

	private static void consumeOne(ServerPlayer player, int slot) {
		player.getInventory().getItem(slot).shrink(1);
		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();
	}

	/**
	 * Records compare by value, so the same dimension and position always map to the same entry.
	 */
	private record RestorationKey(ResourceKey<Level> level, BlockPos pos) {
	}

	private record BreakCheck(RestorationKey key, UUID playerUuid, BlockState state, List<Item> paymentItems) {
	}

	/**
	 * returnAfterTick is the earliest tick the block may reappear; expireAfterTick is when a
	 * still-blocked entry is given up.
	 */
	private record PendingRestoration(RestorationKey key, UUID playerUuid, BlockState state, List<Item> paymentItems, long returnAfterTick, long expireAfterTick) {
	}

	/**
	 * previousState is what occupied the position before the use; returnedStack is a single copy
	 * of the item used.
	 */
	private record PlacementCheck(RestorationKey key, UUID playerUuid, Block expectedBlock, BlockState previousState, ItemStack returnedStack) {
	}

	private record PendingDisappearance(RestorationKey key, UUID playerUuid, BlockState placedState, BlockState previousState, ItemStack returnedStack, long returnAfterTick, long expireAfterTick) {
	}

	/**
	 * handler identifies the open menu so a change can be detected; the two lists are the
	 * snapshots taken at opening.
	 */
	private record ContainerSession(AbstractContainerMenu handler, Container inventory, List<ItemStack> containerBefore, List<ItemStack> storageBefore) {
	}

	/**
	 * inventory is the live container the items are pulled back from.
	 */
	private record PendingContainerReturn(UUID playerUuid, Container inventory, ItemStack returningStack, long returnAfterTick) {
	}
}
