/*
 * Applies server-side effects to players marked with dementia: mined blocks reappear, placed
 * blocks revert, killed mobs respawn behind the player, advancements are revoked, storage stacks
 * get shuffled, items put into chests slip back, and nearby blocks mine themselves into the
 * inventory. The event hooks only record checks, and tick evaluates them on its next call, after
 * the game has settled the break or placement. Surviving checks become timed pending entries keyed
 * by dimension and position. Every schedule is measured against the serverTicks counter, all state
 * lives in static collections keyed by player UUID or position, and onServerStopped empties them.
 */
package evberia.dementiamod.variant.neoforge.v26_1_2;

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
 * Static-only holder with a private constructor. Only getConfigSnapshot and applyConfig are
 * synchronized; every other method reads and writes the static collections without locking.
 */
public final class MinecraftDementia {
    public static final String MOD_ID = "minecraftdementia";
    public static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Set by initialize and handed out through configDirectory().
     */
    private static Path configDirectory;
    /**
     * Live settings, read directly by the event and tick handlers. It stays null until initialize
     * or getConfigSnapshot loads it, so those handlers need one of those two to have run first.
     */
    private static DementiaConfig config;

    /**
     * Self-mining picks targets inside a sphere of this radius around the player's block position.
     */
    private static final int RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS = 5;
    /**
     * Random offsets tried per self-mining round before that round gives up without mining
     * anything.
     */
    private static final int RANDOM_BLOCK_SELECTION_ATTEMPTS = 32;

    /**
     * The respawned mob is tried at 3, 4 and then 5 blocks straight behind the player.
     */
    private static final int MOB_RESPAWN_MIN_DISTANCE_BLOCKS = 3;
    private static final int MOB_RESPAWN_MAX_DISTANCE_BLOCKS = 5;
    /**
     * Delays for every timed effect are drawn from 40 to 160 ticks inclusive, which is 2 to 8
     * seconds at the usual 20 ticks per second.
     */
    private static final int MIN_RETURN_DELAY_TICKS = 40;
    private static final int MAX_RETURN_DELAY_TICKS = 160;
    /**
     * Slots below this index form the hotbar. The storage-only effects work on slots from here up
     * to 36, so they never touch the hotbar, armor or offhand.
     */
    private static final int FIRST_STORAGE_SLOT = Inventory.getSelectionSize();
    private static final int LAST_STORAGE_SLOT_EXCLUSIVE = 36;
    /**
     * Cosine of 75 degrees, about 0.259. A block counts as looked at when it lies within 75
     * degrees of the view direction, which is a 150-degree cone.
     */
    private static final double LOOK_CONE_DOT_PRODUCT = Math.cos(Math.toRadians(75.0));

    // Only advancements containing at least one of these triggers are excluded from forgetting.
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
     * At most one restoration per position, because put replaces any earlier entry. A position is
     * never in both this map and PENDING_DISAPPEARANCES, since scheduling either one removes the
     * other.
     */
    private static final Map<RestorationKey, PendingRestoration> PENDING_RESTORATIONS = new HashMap<>();
    private static final Map<RestorationKey, PendingDisappearance> PENDING_DISAPPEARANCES = new HashMap<>();
    /**
     * Filled by onBlockBreak and drained and cleared on the next tick. A check that is skipped
     * there is simply lost.
     */
    private static final List<BreakCheck> BREAK_CHECKS = new ArrayList<>();
    /**
     * Filled by onUseItemOnBlock and drained and cleared on the next tick, in the same way as
     * BREAK_CHECKS.
     */
    private static final List<PlacementCheck> PLACEMENT_CHECKS = new ArrayList<>();
    /**
     * One open chest or barrel per player, holding the snapshots taken when it was first seen
     * open.
     */
    private static final Map<UUID, ContainerSession> CONTAINER_SESSIONS = new HashMap<>();
    private static final List<PendingContainerReturn> PENDING_CONTAINER_RETURNS =
        new ArrayList<>();
    /**
     * Next serverTicks value at which the player's storage shuffle rolls. A missing entry means no
     * roll has been scheduled yet.
     */
    private static final Map<UUID, Long> NEXT_INVENTORY_SHIFT = new HashMap<>();
    private static final Map<UUID, Long> NEXT_ADVANCEMENT_FORGET = new HashMap<>();
    private static final Map<UUID, Long> NEXT_RANDOM_BLOCK_MINE = new HashMap<>();
    /**
     * Opening the player's own inventory leaves containerMenu equal to inventoryMenu on the
     * server. The open state reported through setInventoryScreenOpen is therefore the only signal
     * here that such a screen is up.
     */
    private static final Set<UUID> CLIENT_OPEN_INVENTORIES = new HashSet<>();
    /**
     * Counts calls to tick since the last stop, and every returnAfterTick, expireAfterTick and
     * next-roll value uses this timebase. Resetting it on stop is safe only because all the
     * schedules are cleared at the same time.
     */
    private static long serverTicks;

    private MinecraftDementia() {
    }

    /**
     * Stores the directory, then loads the config and the player assignments.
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
     * Loads the config lazily if initialize has not run, and returns a copy so callers can edit
     * the result without touching the live settings.
     */
    public static synchronized DementiaConfig getConfigSnapshot() {
        if (config == null) {
            config = DementiaConfig.load();
        }
        return config.copy();
    }

    /**
     * Saves first, so if save throws the live config is left unchanged. Storing a copy keeps later
     * edits to the caller's object from leaking into the live settings.
     */
    public static synchronized void applyConfig(DementiaConfig newConfig) {
        newConfig.save();
        config = newConfig.copy();
    }

    /**
     * Removing a UUID that is not in the set does nothing, so repeated close reports are harmless.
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
     * Registers /dementia add <targets>, /dementia remove <targets> and /dementia list, all
     * limited to sources with game-master command permission.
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
     * nextFloat is in [0, 1), so a chance of 0 never respawns the mob and a chance of 1 always
     * does. Only a Mob killed by a ServerPlayer with dementia qualifies.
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
     * Creative players, blocks with block entities, two-part blocks and beds are skipped, because
     * a restoration puts back a single state at a single position. The break event fires before
     * the outcome is known, so the block is only queued here and judged on the next tick.
     */
    static void onBlockBreak(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state) {
        if (!hasDementia(player)
                || player.isCreative()
                || state.hasBlockEntity()
                || state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                || state.hasProperty(BlockStateProperties.BED_PART)) {
            return;
        }

        // An empty list means the block has no drops and no item form, so there is nothing the
        // player could pay with and no restoration is queued.
        List<Item> paymentItems = getPaymentItems(level, player, pos, state);
        if (paymentItems.isEmpty()) {
            return;
        }

        // The position is made immutable because RestorationKey is used as a map key and needs a
        // hash that cannot change.
        RestorationKey key = new RestorationKey(level.dimension(), pos.immutable());
        BREAK_CHECKS.add(new BreakCheck(key, player.getUUID(), state, paymentItems));
    }

    /**
     * Records the state before placement, the block the item should place, and a one-item copy of
     * the stack to refund if the placement is undone. Only BlockItem uses are tracked, and
     * creative players are ignored.
     */
    static void onUseItemOnBlock(ServerLevel level, ServerPlayer player, BlockPlaceContext context,
            ItemStack stack) {
        if (!hasDementia(player)
                || player.isCreative()
                || !(stack.getItem() instanceof BlockItem blockItem)) {
            return;
        }

        BlockPos pos = context.getClickedPos().immutable();
        PLACEMENT_CHECKS.add(new PlacementCheck(new RestorationKey(level.dimension(), pos),
            player.getUUID(), blockItem.getBlock(), level.getBlockState(pos),
            stack.copyWithCount(1)));
    }

    /**
     * The collections are static, so without this, entries holding levels, menus and containers
     * from one server would carry over to the next server started in the same process.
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
     * Counts only players whose assignment actually changed. It returns at least 1 so the command
     * never reports a zero result, even when every target already had dementia.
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
        source.sendSuccess(() -> Component.literal(
            "Added dementia to " + changedCount + " player(s)."
        ), true);
        return Math.max(changed, 1);
    }

    /**
     * Queued effects are cleared only for players whose assignment changed, so removing someone
     * already unaffected leaves nothing to clean up.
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
        source.sendSuccess(() -> Component.literal(
            "Removed dementia from " + changedCount + " player(s)."
        ), true);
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
        // Every membership test passes the everyoneAffectedByDefault flag, so the answer for a
        // player depends on both the stored assignment and that setting.
        return DementiaPlayerAssignments.contains(player.getUUID(), config.everyoneAffectedByDefault);
    }

    private static void clearQueuedEffects(UUID playerUuid) {
        // removeIf on values() also removes the matching map entries.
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
     * Spawns a fresh mob of the same type, not the killed one, so it starts with whatever
     * finalizeSpawn gives it. If no free spot is found the new entity is never added to the level.
     */
    private static void spawnKilledMobBehindPlayer(Mob killedMob, ServerPlayer player) {
        ServerLevel level = player.level();
        if (killedMob.level() != level) {
            return;
        }

        Vec3 look = player.getLookAngle();
        Vec3 horizontalLook = new Vec3(look.x, 0.0, look.z);
        // A player looking almost straight up or down has no usable horizontal direction, so no
        // "behind" exists and nothing spawns.
        if (horizontalLook.lengthSqr() < 0.0001) {
            return;
        }

        horizontalLook = horizontalLook.normalize();
        Entity createdEntity = killedMob.getType().create(level, EntitySpawnReason.EVENT);
        if (!(createdEntity instanceof Mob returningMob)) {
            return;
        }

        // For each distance the search tries the player's height first, then alternates above and
        // below. Example: a player at x=10, z=0 facing +x gives a first try at x=7, z=0, at the
        // same Y.
        int[] verticalOffsets = {0, 1, -1, 2, -2};
        for (int distance = MOB_RESPAWN_MIN_DISTANCE_BLOCKS;
                distance <= MOB_RESPAWN_MAX_DISTANCE_BLOCKS;
                distance++) {
            double spawnX = player.getX() - horizontalLook.x * distance;
            double spawnZ = player.getZ() - horizontalLook.z * distance;
            for (int verticalOffset : verticalOffsets) {
                double spawnY = player.getY() + verticalOffset;
                // The mob takes the player's yaw. Standing behind the player and facing the same
                // way, it faces the player's back.
                returningMob.snapTo(spawnX, spawnY, spawnZ, player.getYRot(), 0.0F);
                AABB spawnBox = returningMob.getBoundingBox();
                // Rejects spots where the mob would collide with blocks or entities, and spots
                // within one block of the player's hitbox.
                if (!level.noCollision(returningMob, spawnBox)
                        || spawnBox.intersects(player.getBoundingBox().inflate(1.0))) {
                    continue;
                }

                BlockPos spawnPos = returningMob.blockPosition();
                // The group data is null, so the mob is set up as a lone spawn with
                // difficulty-based equipment for its position.
                returningMob.finalizeSpawn(level, level.getCurrentDifficultyAt(spawnPos),
                    EntitySpawnReason.EVENT, null);
                level.addFreshEntity(returningMob);
                return;
            }
        }
    }

    static void tick(MinecraftServer server) {
        // Checks are processed first so that events recorded during the previous tick turn into
        // pending entries before the pending loops run.
        serverTicks++;
        processBreakChecks(server);
        processPlacementChecks(server);
        processHiddenInventoryEffects(server);
        processAdvancementForgetting(server);
        processRandomBlockSelfMining(server);

        Iterator<PendingRestoration> iterator = PENDING_RESTORATIONS.values().iterator();
        while (iterator.hasNext()) {
            PendingRestoration pending = iterator.next();
            // Waits until returnAfterTick. Example: scheduled at tick 1000 with a delay of 60, it
            // is eligible from tick 1060 and expires at tick 1160.
            if (serverTicks < pending.returnAfterTick()) {
                continue;
            }

            ServerLevel level = server.getLevel(pending.key().level());
            ServerPlayer player = server.getPlayerList().getPlayer(pending.playerUuid());
            // Losing dementia drops the entry at once, whether or not the player is online.
            if (!DementiaPlayerAssignments.contains(pending.playerUuid(),
                    config.everyoneAffectedByDefault)) {
                iterator.remove();
                continue;
            }
            // An offline player or an unloaded dimension keeps the entry waiting, but only until
            // it expires.
            if (level == null || player == null) {
                if (serverTicks >= pending.expireAfterTick()) {
                    iterator.remove();
                }
                continue;
            }

            BlockPos pos = pending.key().pos();
            // An unloaded chunk, or anything other than air now at the spot, cancels the
            // restoration for good.
            if (!level.hasChunkAt(pos) || !level.getBlockState(pos).isAir()) {
                iterator.remove();
                continue;
            }

            boolean expired = serverTicks >= pending.expireAfterTick();
            // The block will not reappear in another dimension's view, inside the player's view
            // cone, or within one block of any player. Those cases wait until expiry instead of
            // being dropped.
            if (player.level() != level
                    || isLookingAt(player, pos)
                    || isAnyPlayerWithinSafetyRadius(server, level, pos)) {
                if (expired) {
                    iterator.remove();
                }
                continue;
            }

            // The player must carry one of the block's drop or item types. Without one the entry
            // waits and expires, and nothing is taken.
            int paymentSlot = findItemSlot(player, pending.paymentItems());
            if (paymentSlot == -1) {
                if (expired) {
                    iterator.remove();
                }
                continue;
            }

            BlockState state = pending.state();
            // Support can change while the block is away, for example a torch whose wall is gone.
            // A state that can no longer survive here is dropped rather than placed.
            if (!state.canSurvive(level, pos)) {
                iterator.remove();
                continue;
            }

            // Payment is taken only when the block was actually set. The entry is removed either
            // way.
            if (level.setBlock(pos, state, Block.UPDATE_ALL)) {
                consumeOne(player, paymentSlot);
            }
            iterator.remove();
        }

        processPendingDisappearances(server);
    }

    /**
     * Runs on the tick after the break events, and every check is discarded at the end whether or
     * not it was scheduled.
     */
    private static void processBreakChecks(MinecraftServer server) {
        for (BreakCheck check : BREAK_CHECKS) {
            if (!DementiaPlayerAssignments.contains(check.playerUuid(),
                    config.everyoneAffectedByDefault)) {
                continue;
            }

            ServerLevel level = server.getLevel(check.key().level());
            ServerPlayer player = server.getPlayerList().getPlayer(check.playerUuid());
            if (level == null || player == null) {
                continue;
            }

            if (level.getBlockState(check.key().pos()).equals(check.state())) {
                // The block is still there, so the break did not go through.
                continue;
            }
            // Restores with probability minedBlockRestoreChance, since nextFloat is in [0, 1).
            if (level.getRandom().nextFloat() >= config.minedBlockRestoreChance) {
                continue;
            }

            scheduleRestoration(level, check.key(), check.playerUuid(), check.state(),
                check.paymentItems());
        }
        BREAK_CHECKS.clear();
    }

    private static void scheduleRestoration(ServerLevel level, RestorationKey key, UUID playerId,
            BlockState state, List<Item> paymentItems) {
        // nextInt(121) gives 0 to 120, so the delay is 40 to 160 ticks. The expiry is always 160
        // ticks after now, so the waiting window runs from 120 ticks down to 0 when the delay is
        // 160.
        int delay = MIN_RETURN_DELAY_TICKS
            + level.getRandom().nextInt(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
        // A mined block supersedes any pending placement undo at this position.
        PENDING_DISAPPEARANCES.remove(key);
        PENDING_RESTORATIONS.put(key, new PendingRestoration(key, playerId, state, paymentItems,
            serverTicks + delay, serverTicks + MAX_RETURN_DELAY_TICKS));
    }

    /**
     * A player seen for the first time only gets a schedule, with no roll. Once the scheduled tick
     * passes, one chance roll is made and a fresh 40 to 160 tick delay is drawn whether or not it
     * succeeded.
     */
    private static void processAdvancementForgetting(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!hasDementia(player)) {
                continue;
            }

            Long scheduledForget = NEXT_ADVANCEMENT_FORGET.get(player.getUUID());
            long nextForget = scheduledForget == null ? serverTicks + randomDelay(player)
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
     * Candidates are advancements shown in the advancement screen, with no passive trigger, that
     * are done and have at least one completed criterion. One is picked uniformly, and all of its
     * completed criteria are revoked, which undoes the whole advancement.
     */
    private static void forgetRandomCompletedAdvancement(MinecraftServer server, ServerPlayer player) {
        PlayerAdvancements tracker = player.getAdvancements();
        List<AdvancementHolder> completedAdvancements = new ArrayList<>();
        for (AdvancementHolder advancement : server.getAdvancements().getAllAdvancements()) {
            if (advancement.value().display().isEmpty()
                    || hasPassiveCriterion(advancement)) {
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

        AdvancementHolder forgotten = completedAdvancements.get(
            player.getRandom().nextInt(completedAdvancements.size()));
        // The criterion names are copied first, so revoking does not alter the collection being
        // iterated.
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
     * Uses the same schedule-then-roll pattern as advancement forgetting, but a player with any
     * inventory open is skipped without updating the timer. An overdue roll therefore fires on the
     * first tick after the screen closes.
     */
    private static void processRandomBlockSelfMining(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!hasDementia(player) || !hasClosedAllInventories(player)) {
                continue;
            }

            Long scheduledMine = NEXT_RANDOM_BLOCK_MINE.get(player.getUUID());
            long nextMine = scheduledMine == null ? serverTicks + randomDelay(player)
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
     * Each attempt picks an offset in the cube from -5 to 5 on each axis and keeps it only inside
     * the sphere. Example: (3, 4, 0) gives 25 and is kept, while (3, 4, 1) gives 26 and is
     * rejected. The first acceptable block is mined and the method returns, even if removeBlock
     * fails.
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
            // Skips unloaded chunks, blocks the player may not interact with, and blocks in the
            // player's view cone.
            if (!level.hasChunkAt(pos)
                    || !level.mayInteract(player, pos)
                    || isLookingAt(player, pos)) {
                continue;
            }

            BlockState state = level.getBlockState(pos);
            // A negative destroy speed marks unbreakable blocks. Block entities, two-part blocks
            // and beds are skipped in the same way as for breaking.
            if (state.isAir()
                    || state.getDestroySpeed(level, pos) < 0.0F
                    || state.hasBlockEntity()
                    || state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                    || state.hasProperty(BlockStateProperties.BED_PART)) {
                continue;
            }

            // Drops are computed as if the player broke the block with the held main-hand item.
            List<ItemStack> drops = Block.getDrops(state, level, pos, null, player, player.getMainHandItem());
            drops = drops.stream().filter(stack -> !stack.isEmpty()).map(ItemStack::copy).toList();
            // A block is mined only if every drop fits in storage. Otherwise the next attempt is
            // tried.
            if (drops.isEmpty() || !canFitAllInPlayerStorage(player, drops)) {
                continue;
            }

            // removeBlock spawns no drops of its own, so the drops computed above go straight into
            // random storage slots instead.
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
     * Simulates insertion on copies. For each drop it first tops up matching partial stacks, then
     * fills empty slots in order. Drops are inserted one after another, so two drops of the same
     * item share the same space. Example: with one slot holding 60 of a 64-stack item and no empty
     * slots, inserting 5 moves 4 and leaves 1, so the result is false.
     */
    private static boolean canFitAllInPlayerStorage(ServerPlayer player, List<ItemStack> insertedStacks) {
        List<ItemStack> simulatedStorage = copyPlayerStorage(player);
        for (ItemStack inserted : insertedStacks) {
            ItemStack remaining = inserted.copy();
            for (ItemStack stored : simulatedStorage) {
                if (!stored.isEmpty()
                        && ItemStack.isSameItemSameComponents(stored, remaining)
                        && stored.getCount() < stored.getMaxStackSize()) {
                    int moved = Math.min(remaining.getCount(),
                        stored.getMaxStackSize() - stored.getCount());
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
     * Shuffles the storage slot indices with a Fisher-Yates pass, then tops up matching partial
     * stacks in that order before using empty slots. The argument is shrunk in place. Any leftover
     * stays in it and is not placed, so callers check the fit first.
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
            if (!stored.isEmpty()
                    && ItemStack.isSameItemSameComponents(stored, insertedStack)
                    && stored.getCount() < stored.getMaxStackSize()) {
                int moved = Math.min(insertedStack.getCount(),
                    stored.getMaxStackSize() - stored.getCount());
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
     * Container sessions are tracked even while screens are open. The shuffle timer runs only with
     * every inventory closed. Container returns are processed once for all players after the loop.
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
            long nextShift = scheduledShift == null ? serverTicks + randomDelay(player)
                : scheduledShift;
            if (serverTicks >= nextShift) {
                if (player.getRandom().nextFloat() < config.inventoryStackMoveChance) {
                    // Rolls inventoryStackMoveChance once per elapsed interval, and the next
                    // interval is drawn whether or not the roll succeeded.
                    moveOneRandomStorageStack(player);
                }
                nextShift = serverTicks + randomDelay(player);
            }
            NEXT_INVENTORY_SHIFT.put(player.getUUID(), nextShift);
        }

        processPendingContainerReturns(server);
    }

    /**
     * A session ends when containerMenu is no longer the recorded menu, because the container was
     * closed or switched. The end is checked before the start, so switching directly from one
     * chest to another ends the old session and begins the new one in the same tick. Snapshots are
     * taken on the first tick the menu is seen open.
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
            CONTAINER_SESSIONS.put(playerUuid, new ContainerSession(chestMenu,
                chestMenu.getContainer(), copyInventory(chestMenu.getContainer()),
                copyPlayerStorage(player)));
        }
    }

    /**
     * CompoundContainer is what a double chest exposes, so double chests are covered alongside
     * single chests and barrels.
     */
    private static boolean isChestOrBarrelInventory(Container inventory) {
        return inventory instanceof ChestBlockEntity
            || inventory instanceof BarrelBlockEntity
            || inventory instanceof CompoundContainer;
    }

    /**
     * For each distinct item type left in the container, the eligible count is the smaller of its
     * net gain in the container and its net loss from storage. Example: 0 in the chest and 20 in
     * storage at open, then 16 in the chest and 4 in storage at close, gives min(16, 16) = 16, and
     * 1 to 16 may return. Items moved from the hotbar do not lower storage, so they are never
     * eligible.
     */
    private static void queueContainerReturns(ServerPlayer player, ContainerSession session) {
        List<ItemStack> containerAfter = copyInventory(session.inventory());
        List<ItemStack> storageAfter = copyPlayerStorage(player);
        List<ItemStack> handledTypes = new ArrayList<>();

        for (ItemStack candidate : containerAfter) {
            if (candidate.isEmpty() || containsMatchingStack(handledTypes, candidate)) {
                continue;
            }
            // A one-item copy is kept so that each item type is rolled once, even when it fills
            // several slots.
            handledTypes.add(candidate.copyWithCount(1));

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
            int returnCount = 1 + player.getRandom().nextInt(maxReturn);
            PENDING_CONTAINER_RETURNS.add(new PendingContainerReturn(player.getUUID(),
                session.inventory(), candidate.copyWithCount(returnCount),
                serverTicks + randomDelay(player)));
        }
    }

    /**
     * Losing dementia cancels an entry even before it is due. There is no expiry here, so a due
     * entry waits for as long as the player is offline or has any inventory open.
     */
    private static void processPendingContainerReturns(MinecraftServer server) {
        Iterator<PendingContainerReturn> iterator = PENDING_CONTAINER_RETURNS.iterator();
        while (iterator.hasNext()) {
            PendingContainerReturn pending = iterator.next();
            if (!DementiaPlayerAssignments.contains(pending.playerUuid(),
                    config.everyoneAffectedByDefault)) {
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
            // If the container is no longer in the world, no longer holds enough of the item, or
            // storage cannot take it, the return is discarded rather than retried.
            if (isDetached(pending.inventory())
                    || countMatching(pending.inventory(), returningStack) < returningStack.getCount()
                    || !canFitInPlayerStorage(player, returningStack)) {
                iterator.remove();
                continue;
            }

            // The items are taken out of the container and then placed in storage in slot order,
            // not in random slots.
            removeMatching(pending.inventory(), returningStack);
            insertIntoPlayerStorage(player, returningStack.copy());
            pending.inventory().setChanged();
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
            iterator.remove();
        }
    }

    /**
     * Swaps the contents of a random occupied storage slot with another random storage slot. When
     * that slot is empty, this is a move. If the target equals the source, it advances one slot
     * and wraps: with 27 storage slots, source 35 and target 35 becomes 9 + (26 + 1) % 27 = 9.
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
            targetSlot = FIRST_STORAGE_SLOT
                + (targetSlot - FIRST_STORAGE_SLOT + 1) % storageSize;
        }

        ItemStack sourceStack = player.getInventory().getItem(sourceSlot);
        ItemStack targetStack = player.getInventory().getItem(targetSlot);
        player.getInventory().setItem(sourceSlot, targetStack);
        player.getInventory().setItem(targetSlot, sourceStack);
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
    }

    private static boolean isDetached(Container inventory) {
        // Only block entities can be detected as removed. A CompoundContainer is not a
        // BlockEntity, so this returns false for it.
        return inventory instanceof BlockEntity blockEntity && blockEntity.isRemoved();
    }

    private static boolean hasClosedAllInventories(ServerPlayer player) {
        // Requires both that the server-side menu is the player's own inventory menu and that the
        // client has not reported its inventory screen open.
        return player.containerMenu == player.inventoryMenu
            && !CLIENT_OPEN_INVENTORIES.contains(player.getUUID());
    }

    private static int randomDelay(ServerPlayer player) {
        // nextInt(121) yields 0 to 120, so the result is 40 to 160 inclusive.
        return MIN_RETURN_DELAY_TICKS
            + player.getRandom().nextInt(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
    }

    /**
     * Copies each slot, so later changes to the container do not alter the snapshot.
     */
    private static List<ItemStack> copyInventory(Container inventory) {
        List<ItemStack> copy = new ArrayList<>(inventory.getContainerSize());
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            copy.add(inventory.getItem(slot).copy());
        }
        return copy;
    }

    /**
     * Covers storage slots only. The hotbar, armor and offhand are left out of every snapshot and
     * comparison.
     */
    private static List<ItemStack> copyPlayerStorage(ServerPlayer player) {
        List<ItemStack> copy = new ArrayList<>(LAST_STORAGE_SLOT_EXCLUSIVE - FIRST_STORAGE_SLOT);
        for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
            copy.add(player.getInventory().getItem(slot).copy());
        }
        return copy;
    }

    private static boolean containsMatchingStack(List<ItemStack> stacks, ItemStack searchedStack) {
        for (ItemStack stack : stacks) {
            if (ItemStack.isSameItemSameComponents(stack, searchedStack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums the counts of stacks with the same item and components, ignoring stack size. It is used
     * for both the before and after snapshots, which are lists.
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
     * Adds up free space slot by slot and returns as soon as it is enough. An empty slot counts as
     * one full stack of the inserted item, and a matching stack counts its remaining room.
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
     * Takes the requested amount from matching slots in index order, stopping once satisfied. The
     * caller has already checked that enough is present.
     */
    private static void removeMatching(Container inventory, ItemStack removedStack) {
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
     * Fills storage in slot order, topping up matching stacks before using empty slots, and
     * shrinks the argument as it goes.
     */
    private static void insertIntoPlayerStorage(ServerPlayer player, ItemStack insertedStack) {
        for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE
                && !insertedStack.isEmpty(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty()
                    && ItemStack.isSameItemSameComponents(stack, insertedStack)
                    && stack.getCount() < stack.getMaxStackSize()) {
                int moved = Math.min(insertedStack.getCount(),
                    stack.getMaxStackSize() - stack.getCount());
                stack.grow(moved);
                insertedStack.shrink(moved);
            }
        }
        for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE
                && !insertedStack.isEmpty(); slot++) {
            if (player.getInventory().getItem(slot).isEmpty()) {
                int moved = Math.min(insertedStack.getCount(), insertedStack.getMaxStackSize());
                player.getInventory().setItem(slot, insertedStack.copyWithCount(moved));
                insertedStack.shrink(moved);
            }
        }
    }

    /**
     * Collects the distinct item types the block would drop with the current main-hand item, plus
     * the block's own item. The set keeps them in order without duplicates. AIR is excluded, so
     * empty inventory slots never count as payment. Example: stone mined with a pickaxe gives
     * cobblestone and then stone.
     */
    private static List<Item> getPaymentItems(ServerLevel level, Player player, BlockPos pos,
            BlockState state) {
        Set<Item> paymentItems = new LinkedHashSet<>();
        for (ItemStack drop : Block.getDrops(state, level, pos, null, player,
            player.getMainHandItem())) {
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
     * Runs on the tick after placement. It skips the check when the state is unchanged, meaning
     * the placement did not happen, and when a different block landed there. Block entities,
     * two-part blocks and beds are also skipped. The player need not be online here. A scheduled
     * undo removes any pending restoration at the same spot, mirroring scheduleRestoration.
     */
    private static void processPlacementChecks(MinecraftServer server) {
        for (PlacementCheck check : PLACEMENT_CHECKS) {
            if (!DementiaPlayerAssignments.contains(check.playerUuid(),
                    config.everyoneAffectedByDefault)) {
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
                    || placedState.hasProperty(BlockStateProperties.BED_PART)) {
                continue;
            }
            if (level.getRandom().nextFloat() >= config.placedBlockUndoChance) {
                continue;
            }

            int delay = MIN_RETURN_DELAY_TICKS
                + level.getRandom().nextInt(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
            PENDING_RESTORATIONS.remove(check.key());
            PENDING_DISAPPEARANCES.put(check.key(), new PendingDisappearance(check.key(),
                check.playerUuid(), placedState, check.previousState(), check.returnedStack(),
                serverTicks + delay, serverTicks + MAX_RETURN_DELAY_TICKS));
        }
        PLACEMENT_CHECKS.clear();
    }

    /**
     * Follows the same gating as restorations, but the block must still exactly match the placed
     * state, so any change to it, including a change of orientation or other properties, cancels
     * the undo. It waits while the player is in another dimension, is looking at the block, or has
     * any inventory open, and it does not check for nearby players.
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
            if (!DementiaPlayerAssignments.contains(pending.playerUuid(),
                    config.everyoneAffectedByDefault)) {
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
            if (player.level() != level
                    || isLookingAt(player, pos)
                    || !hasClosedAllInventories(player)) {
                if (expired) {
                    iterator.remove();
                }
                continue;
            }

            // The previous state, often air or a replaceable block, is put back. The refund is
            // given only if that succeeded: into random storage if it fits, otherwise dropped at
            // the player as an item entity.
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
     * A block centre almost exactly at the eye counts as seen. Otherwise the unit look vector is
     * compared with the unit direction to the block. Example: a block 60 degrees off gives a dot
     * of 0.5, which counts as seen, and one at 90 degrees gives 0, which does not.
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

    private static boolean isAnyPlayerWithinSafetyRadius(MinecraftServer server, ServerLevel level,
            BlockPos pos) {
        // The unit block box inflated by 1 is the 3x3x3 region around the block. Any player in the
        // same level touching it blocks the restoration, so a block never reappears inside or
        // right next to someone.
        AABB blockSafetyVolume = new AABB(pos).inflate(1.0);
        for (ServerPlayer nearbyPlayer : server.getPlayerList().getPlayers()) {
            if (nearbyPlayer.level() == level
                    && nearbyPlayer.getBoundingBox().intersects(blockSafetyVolume)) {
                return true;
            }
        }
        return false;
    }

    // Searches the main inventory first, then the offhand slot.
    private static int findItemSlot(ServerPlayer player, List<Item> acceptedItems) {
        // Slots 0 to 35 include the hotbar, unlike the storage-only helpers. The first matching
        // slot in index order is the one used.
        for (int slot = 0; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
            if (acceptedItems.contains(player.getInventory().getItem(slot).getItem())) {
                return slot;
            }
        }
        if (acceptedItems.contains(player.getInventory()
                .getItem(40).getItem())) {
            return 40;
        }
        return -1;
    }

    private static void consumeOne(ServerPlayer player, int slot) {
        // Shrinks the live stack in place. At a count of 1 the slot becomes empty.
        player.getInventory().getItem(slot).shrink(1);
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
    }

    /**
     * Record equality compares dimension and position, so one position in one dimension maps to a
     * single entry in each pending map.
     */
    private record RestorationKey(ResourceKey<Level> level, BlockPos pos) {
    }

    /**
     * Holds the pre-break state and the payment items, captured while the block still stood.
     */
    private record BreakCheck(RestorationKey key, UUID playerUuid, BlockState state,
            List<Item> paymentItems) {
    }

    /**
     * The entry may act from returnAfterTick, and while it keeps waiting it is dropped once
     * serverTicks reaches expireAfterTick.
     */
    private record PendingRestoration(RestorationKey key, UUID playerUuid, BlockState state,
            List<Item> paymentItems, long returnAfterTick, long expireAfterTick) {
    }

    /**
     * expectedBlock is the block the item places, previousState is what stood there before, and
     * returnedStack is the one-item refund.
     */
    private record PlacementCheck(RestorationKey key, UUID playerUuid, Block expectedBlock,
            BlockState previousState, ItemStack returnedStack) {
    }

    /**
     * placedState must still be present for the undo to run. previousState is written back and
     * returnedStack is refunded.
     */
    private record PendingDisappearance(RestorationKey key, UUID playerUuid, BlockState placedState,
            BlockState previousState, ItemStack returnedStack, long returnAfterTick,
            long expireAfterTick) {
    }

    /**
     * The handler is compared by identity to detect the container closing. The inventory is the
     * live container, and the two lists are the snapshots taken when it opened.
     */
    private record ContainerSession(AbstractContainerMenu handler, Container inventory,
            List<ItemStack> containerBefore, List<ItemStack> storageBefore) {
    }

    /**
     * Keeps a reference to the live container until the return runs or is discarded.
     */
    private record PendingContainerReturn(UUID playerUuid, Container inventory,
            ItemStack returningStack, long returnAfterTick) {
    }
}
