/*
 * Applies server-side effects to players whose UUID DementiaPlayerAssignments reports as affected:
 * broken blocks come back, placed blocks vanish, items put into chests or barrels return, storage
 * stacks swap places, completed advancements are revoked, nearby blocks are mined into the
 * inventory, and killed mobs reappear behind the killer. Event hooks only record what happened in
 * BREAK_CHECKS, PLACEMENT_CHECKS or a container session. tick, run once per server tick, turns
 * those records into delayed entries keyed by dimension and position and carries them out later,
 * usually only while the player is not looking at the spot. All state is static and counted in
 * serverTicks, and onServerStopped wipes it. initialize must run before any hook, because the
 * hooks read the config field directly.
 */
package evberia.dementiamod.variant.neoforge.v1_21_1;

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
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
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
     * Stored by initialize and handed out by configDirectory().
     */
    private static Path configDirectory;
    /**
     * Live settings. applyConfig replaces the whole object, and getConfigSnapshot hands out
     * copies, so outside callers never hold the live instance.
     */
    private static DementiaConfig config;
    /**
     * mineRandomNearbyBlock draws offsets from -5 to 5 on each axis and keeps only those whose
     * squared length is at most 25, a sphere rather than a cube.
     */
    private static final int RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS = 5;
    /**
     * If all 32 draws are rejected, nothing is mined in that round and the next round is scheduled
     * as usual.
     */
    private static final int RANDOM_BLOCK_SELECTION_ATTEMPTS = 32;
    /**
     * spawnKilledMobBehindPlayer tries whole-block distances 3, 4 and 5 behind the player, nearest
     * first.
     */
    private static final int MOB_RESPAWN_MIN_DISTANCE_BLOCKS = 3;
    private static final int MOB_RESPAWN_MAX_DISTANCE_BLOCKS = 5;
    /**
     * Delays are drawn from 40 to 160 ticks inclusive, about 2 to 8 seconds at 20 ticks per
     * second. The maximum also sets how long block restorations and disappearances may keep
     * retrying.
     */
    private static final int MIN_RETURN_DELAY_TICKS = 40;
    private static final int MAX_RETURN_DELAY_TICKS = 160;
    /**
     * The storage range is slots 9 to 35, the 27 main slots, with the 9 hotbar slots left out.
     * Stack swaps, random insertion and container-return accounting all use this range only.
     */
    private static final int FIRST_STORAGE_SLOT = Inventory.getSelectionSize();
    private static final int LAST_STORAGE_SLOT_EXCLUSIVE = 36;
    /**
     * Equals cos 75°, about 0.2588. isLookingAt treats a block as seen when its centre lies within
     * 75 degrees of the look direction.
     */
    private static final double LOOK_CONE_DOT_PRODUCT = Math.cos(Math.toRadians(75.0));
    /**
     * hasPassiveCriterion excludes from forgetting any advancement that has at least one criterion
     * using one of these triggers.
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
            CriteriaTriggers.RAID_OMEN);
    /**
     * Keyed by dimension and position, so each spot holds at most one restoration. A newer break
     * at the same spot replaces the older entry, and queuing a disappearance at a key removes the
     * restoration there.
     */
    private static final Map<RestorationKey, PendingRestoration> PENDING_RESTORATIONS = new HashMap<>();
    /**
     * Mirrors PENDING_RESTORATIONS. processBreakChecks removes the entry at a key when it queues a
     * restoration there, so a spot never waits for both effects at once.
     */
    private static final Map<RestorationKey, PendingDisappearance> PENDING_DISAPPEARANCES = new HashMap<>();
    /**
     * Filled by onBlockBreak and emptied on the next tick call, after the world shows whether the
     * break really changed the block.
     */
    private static final List<BreakCheck> BREAK_CHECKS = new ArrayList<>();
    private static final List<PlacementCheck> PLACEMENT_CHECKS = new ArrayList<>();
    /**
     * At most one open chest or barrel menu per player, together with snapshots taken when it
     * opened, used to work out what was deposited.
     */
    private static final Map<UUID, ContainerSession> CONTAINER_SESSIONS = new HashMap<>();
    private static final List<PendingContainerReturn> PENDING_CONTAINER_RETURNS = new ArrayList<>();
    /**
     * The next tick at which each player's periodic effect rolls. A missing entry means nothing is
     * scheduled yet, and the first visit only schedules without rolling.
     */
    private static final Map<UUID, Long> NEXT_INVENTORY_SHIFT = new HashMap<>();
    private static final Map<UUID, Long> NEXT_ADVANCEMENT_FORGET = new HashMap<>();
    private static final Map<UUID, Long> NEXT_RANDOM_BLOCK_MINE = new HashMap<>();
    /**
     * Players whose client reports its own inventory screen as open. On the server that screen
     * still uses inventoryMenu, so containerMenu alone cannot show it.
     */
    private static final Set<UUID> CLIENT_OPEN_INVENTORIES = new HashSet<>();
    /**
     * Counts tick calls, and every scheduled tick is compared with it. It returns to 0 on stop
     * together with the queues, so no stale tick number outlives the reset.
     */
    private static long serverTicks;

    private MinecraftDementia() {
    }

    static void initialize(Path directory) {
        // The directory is stored before either load runs, so code that calls configDirectory()
        // during loading already sees it.
        configDirectory = directory;
        config = DementiaConfig.load();
        DementiaPlayerAssignments.load();
        LOGGER.info("Dementia gameplay effects are active on NeoForge");
    }

    static Path configDirectory() {
        return configDirectory;
    }

    /**
     * Loads the config on demand if initialize has not run yet. Returns a copy, so edits by the
     * caller never reach the live settings.
     */
    public static synchronized DementiaConfig getConfigSnapshot() {
        if (config == null) {
            config = DementiaConfig.load();
        }
        return config.copy();
    }

    public static synchronized void applyConfig(DementiaConfig newConfig) {
        // Saving comes first: if save throws, the assignment below is skipped and the previous
        // live config stays in force. The stored copy keeps later edits to newConfig from leaking
        // in.
        newConfig.save();
        config = newConfig.copy();
    }

    /**
     * Called with the client's report of its inventory screen; hasClosedAllInventories reads the
     * resulting set.
     */
    static void setInventoryScreenOpen(ServerPlayer player, boolean open) {
        UUID playerUuid = player.getUUID();
        if (open) {
            CLIENT_OPEN_INVENTORIES.add(playerUuid);
        } else {
            CLIENT_OPEN_INVENTORIES.remove(playerUuid);
        }
    }

    static void playerJoined(ServerPlayer player) {
        // Passes the player's UUID and current name to the assignment store each time the player
        // joins.
        DementiaPlayerAssignments.registerDefault(player.getUUID(), player.getName().getString());
    }

    /**
     * Registers /dementia add <targets>, /dementia remove <targets> and /dementia list, all
     * requiring permission level 2.
     */
    static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("dementia")
                .requires(source -> source.hasPermission(2))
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
     * Only a Mob killed by an affected ServerPlayer qualifies. nextFloat lies in [0, 1), so with a
     * chance of 0.25 a roll of 0.2 respawns the mob and 0.3 does not, while a chance of 0 never
     * does and 1 always does.
     */
    static void onLivingDeath(Entity entity, Entity attacker) {
        if (!(entity instanceof Mob killedMob)
                || !(attacker instanceof ServerPlayer player) || !hasDementia(player)
                || player.getRandom().nextFloat() >= config.killedMobRespawnBehindChance) {
            return;
        }
        spawnKilledMobBehindPlayer(killedMob, player);
    }

    /**
     * Creative mode and unaffected players are ignored. The break itself is not changed here: this
     * only records a check for the next tick.
     */
    static void onBlockBreak(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state) {
        if (!hasDementia(player) || player.isCreative()) {
            return;
        }

        // Blocks with a block entity, two-part blocks and beds are skipped, since one stored
        // BlockState cannot bring back their contents or their other half.
        if (state.hasBlockEntity() || state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                || state.hasProperty(BlockStateProperties.BED_PART)) {
            return;
        }

        // With no payment item a restoration could never be paid for, so no check is recorded. An
        // example is a block that drops nothing and has no item form.
        List<Item> paymentItems = getPaymentItems(level, player, pos, state);
        if (paymentItems.isEmpty()) {
            return;
        }

        // The position is made immutable because it ends up inside a map key, and a mutable
        // position changing later would break lookups.
        BREAK_CHECKS.add(new BreakCheck(new RestorationKey(level.dimension(), pos.immutable()),
                player.getUUID(), state, paymentItems));
    }

    /**
     * Records the block state before placement and a one-item copy of the stack, so
     * processPlacementChecks can tell on the next tick whether the placement happened and what to
     * hand back.
     */
    static void onUseItemOnBlock(ServerLevel level, ServerPlayer player, BlockPlaceContext placementContext, ItemStack stack) {
        // Creative players and non-block items are ignored.
        if (!hasDementia(player) || player.isCreative() || !(stack.getItem() instanceof BlockItem blockItem)) {
            return;
        }

        // For a BlockPlaceContext this is the spot the new block will occupy, which may be the
        // clicked block itself when that block can be replaced.
        BlockPos placementPos = placementContext.getClickedPos().immutable();
        PLACEMENT_CHECKS.add(new PlacementCheck(new RestorationKey(level.dimension(), placementPos), player.getUUID(),
                blockItem.getBlock(), level.getBlockState(placementPos), stack.copyWithCount(1)));
    }

    /**
     * Clears every queue and resets the counter, so a later server in the same process starts with
     * no leftover entries or schedules measured against an older count.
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
     * Counts only players whose assignment actually changed, sends the count to the source and to
     * other operators, and returns at least 1 even when the count is zero.
     */
    private static int addDementia(CommandSourceStack source, Collection<ServerPlayer> targets) {
        int changed = 0;
        for (ServerPlayer player : targets) {
            if (DementiaPlayerAssignments.add(player.getUUID(), player.getName().getString(),
                    config.everyoneAffectedByDefault)) {
                changed++;
            }
        }
        // The lambda below needs an effectively final variable, hence the copy.
        int changedCount = changed;
        source.sendSuccess(() -> Component.literal("Added dementia to " + changedCount + " player(s)."), true);
        return Math.max(changed, 1);
    }

    /**
     * Queued effects are cleared only for players whose assignment actually changed. The tick
     * loops would also drop their entries one by one, but this removes them, and their schedules,
     * at once.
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
        // The everyoneAffectedByDefault flag decides how the stored assignments become this list
        // of names.
        List<String> names = DementiaPlayerAssignments.names(config.everyoneAffectedByDefault);
        String message = names.isEmpty()
                ? "No players currently have dementia."
                : "Players with dementia: " + String.join(", ", names);
        source.sendSuccess(() -> Component.literal(message), false);
        return 1;
    }

    /**
     * Every effect checks this against the live config, so switching everyoneAffectedByDefault
     * changes who is affected without touching stored data.
     */
    private static boolean hasDementia(ServerPlayer player) {
        return DementiaPlayerAssignments.contains(player.getUUID(), config.everyoneAffectedByDefault);
    }

    private static void clearQueuedEffects(UUID playerUuid) {
        // Removing through values() deletes the matching map entries.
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
     * Creates a new mob of the killed mob's type, without copying the dead mob's data, behind the
     * player's horizontal facing. It tries distances 3, 4 and 5, each at height offsets 0, +1, -1,
     * +2 and -2, so up to 15 spots. For a player at x 0, z 0 facing +x, the spots lie at x -3, -4
     * and -5 with z 0, and the mob is added at the first spot that passes the checks; if none
     * does, no mob is added.
     */
    private static void spawnKilledMobBehindPlayer(Mob killedMob, ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // Gives up if the kill was registered in a different level from the one the player is in.
        if (killedMob.level() != level) {
            return;
        }

        Vec3 look = player.getLookAngle();
        Vec3 horizontalLook = new Vec3(look.x, 0.0, look.z);
        // When the player looks almost straight up or down, the horizontal part is shorter than
        // 0.01 and has no usable direction for "behind".
        if (horizontalLook.lengthSqr() < 0.0001) {
            return;
        }
        horizontalLook = horizontalLook.normalize();

        Entity createdEntity = killedMob.getType().create(level);
        if (!(createdEntity instanceof Mob returningMob)) {
            return;
        }

        int[] verticalOffsets = {0, 1, -1, 2, -2};
        for (int distance = MOB_RESPAWN_MIN_DISTANCE_BLOCKS; distance <= MOB_RESPAWN_MAX_DISTANCE_BLOCKS; distance++) {
            double spawnX = player.getX() - horizontalLook.x * distance;
            double spawnZ = player.getZ() - horizontalLook.z * distance;
            for (int verticalOffset : verticalOffsets) {
                double spawnY = player.getY() + verticalOffset;
                // Moving the mob first means the bounding box read next is the box at the
                // candidate spot. The mob takes the player's yaw.
                returningMob.moveTo(spawnX, spawnY, spawnZ, player.getYRot(), 0.0F);
                AABB spawnBox = returningMob.getBoundingBox();
                // A spot is rejected if the mob would collide with blocks or entities, or would
                // overlap the player's box grown by one block on every side.
                if (!level.noCollision(returningMob, spawnBox)
                        || spawnBox.intersects(player.getBoundingBox().inflate(1.0))) {
                    continue;
                }

                BlockPos spawnPos = returningMob.blockPosition();
                // The mob is initialised as an event spawn, using the local difficulty at its
                // block, before it is added to the level.
                returningMob.finalizeSpawn(level, level.getCurrentDifficultyAt(spawnPos), MobSpawnType.EVENT, null);
                level.addFreshEntity(returningMob);
                return;
            }
        }
    }

    /**
     * Advances the counter, converts last tick's break and placement checks into pending entries,
     * runs the per-player periodic effects, and then retries due restorations before
     * disappearances.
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
            // An entry is due from returnAfterTick, which is the queue tick plus a delay of 40 to
            // 160, and is given up at expireAfterTick, the queue tick plus 160. With a delay of
            // 100, tries run from +100 to +160. With a delay of 160 there is exactly one try.
            if (serverTicks < pending.returnAfterTick()) {
                continue;
            }

            ServerLevel level = server.getLevel(pending.key().level());
            ServerPlayer player = server.getPlayerList().getPlayer(pending.playerUuid());
            // Once the player is no longer affected, the restoration is dropped at once rather
            // than left to expire.
            if (!DementiaPlayerAssignments.contains(pending.playerUuid(), config.everyoneAffectedByDefault)) {
                iterator.remove();
                continue;
            }

            // While the dimension or the player is unavailable, the entry waits, and it is removed
            // only once it has expired.
            if (level == null || player == null) {
                if (serverTicks >= pending.expireAfterTick()) {
                    iterator.remove();
                }
                continue;
            }

            BlockPos pos = pending.key().pos();
            // Checking hasChunkAt first avoids reading a chunk that is not loaded. If anything now
            // fills the spot, the restoration is cancelled for good.
            if (!level.hasChunkAt(pos) || !level.getBlockState(pos).isAir()) {
                iterator.remove();
                continue;
            }

            boolean expired = serverTicks >= pending.expireAfterTick();
            // The player must be in that level and not looking at the spot, and no player may be
            // near it. Otherwise the entry is retried on later ticks until it expires.
            if (player.level() != level || isLookingAt(player, pos) || isAnyPlayerWithinSafetyRadius(server, level, pos)) {
                if (expired) {
                    iterator.remove();
                }
                continue;
            }

            // Restoring costs one item that the block drops or the block's own item, taken from
            // any inventory slot, including the hotbar and offhand. Without one, the entry keeps
            // retrying until it expires.
            int paymentSlot = findItemSlot(player, pending.paymentItems());
            if (paymentSlot == -1) {
                if (expired) {
                    iterator.remove();
                }
                continue;
            }

            BlockState state = pending.state();
            // A state that can no longer stand at the spot, such as a torch whose support is gone,
            // cancels the restoration.
            if (!state.canSurvive(level, pos)) {
                iterator.remove();
                continue;
            }

            // The item is consumed only if setBlock reports a change. Either way the entry is
            // finished.
            if (level.setBlock(pos, state, Block.UPDATE_ALL)) {
                consumeOne(player, paymentSlot);
            }
            iterator.remove();
        }
        processPendingDisappearances(server);
    }

    /**
     * Each check gets one chance: the list is cleared afterwards, so checks for offline players or
     * unaffected players are dropped rather than retried.
     */
    private static void processBreakChecks(MinecraftServer server) {
        for (BreakCheck check : BREAK_CHECKS) {
            if (!DementiaPlayerAssignments.contains(check.playerUuid(), config.everyoneAffectedByDefault)) {
                continue;
            }

            ServerLevel level = server.getLevel(check.key().level());
            ServerPlayer player = server.getPlayerList().getPlayer(check.playerUuid());
            // If the block still has the broken state, the break did not happen, for example
            // because it was cancelled, so nothing is queued. Otherwise the restore chance is
            // rolled once.
            if (level != null && player != null
                    && !level.getBlockState(check.key().pos()).equals(check.state())
                    && level.getRandom().nextFloat() < config.minedBlockRestoreChance) {
                int delay = MIN_RETURN_DELAY_TICKS + level.getRandom().nextInt(MAX_RETURN_DELAY_TICKS
                        - MIN_RETURN_DELAY_TICKS + 1);
                // A pending disappearance at the same spot is cancelled, so the restoration and
                // the disappearance never both wait on one key.
                PENDING_DISAPPEARANCES.remove(check.key());
                PENDING_RESTORATIONS.put(check.key(), new PendingRestoration(check.key(), check.playerUuid(),
                        check.state(), check.paymentItems(), serverTicks + delay, serverTicks + MAX_RETURN_DELAY_TICKS));
            }
        }
        BREAK_CHECKS.clear();
    }

    /**
     * The first visit only schedules a roll 40 to 160 ticks ahead. After that, each due visit
     * rolls once and schedules the next. With a chance of 0.1 and an average delay of 100 ticks,
     * that means about one forgetting every 1000 ticks.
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
     * Picks uniformly among the completed advancements that are shown in the advancement screen
     * and have no passive criterion, then revokes every completed criterion, so the chosen
     * advancement counts as not done.
     */
    private static void forgetRandomCompletedAdvancement(MinecraftServer server, ServerPlayer player) {
        PlayerAdvancements tracker = player.getAdvancements();
        List<AdvancementHolder> completedAdvancements = new ArrayList<>();
        for (AdvancementHolder advancement : server.getAdvancements().getAllAdvancements()) {
            // Advancements without display data, such as recipe unlocks, are never picked.
            if (advancement.value().display().isEmpty() || hasPassiveCriterion(advancement)) {
                continue;
            }

            AdvancementProgress progress = tracker.getOrStartProgress(advancement);
            // Requiring at least one completed criterion leaves out advancements that count as
            // done with nothing to revoke.
            if (progress.isDone() && progress.getCompletedCriteria().iterator().hasNext()) {
                completedAdvancements.add(advancement);
            }
        }

        if (completedAdvancements.isEmpty()) {
            return;
        }

        AdvancementHolder forgotten = completedAdvancements.get(
                player.getRandom().nextInt(completedAdvancements.size()));
        // The criteria names are copied before revoking, because revoking changes the same
        // progress whose completed criteria are being iterated.
        List<String> completedCriteria = new ArrayList<>();
        for (String criterion : tracker.getOrStartProgress(forgotten).getCompletedCriteria()) {
            completedCriteria.add(criterion);
        }
        for (String criterion : completedCriteria) {
            tracker.revoke(forgotten, criterion);
        }
    }

    /**
     * True when at least one criterion of the advancement uses a trigger from
     * PASSIVE_ADVANCEMENT_TRIGGERS.
     */
    private static boolean hasPassiveCriterion(AdvancementHolder advancement) {
        return advancement.value().criteria().values().stream()
                .anyMatch(criterion -> PASSIVE_ADVANCEMENT_TRIGGERS.contains(criterion.trigger()));
    }

    /**
     * Same scheduling as advancement forgetting, but a player with any menu or inventory screen
     * open is skipped without updating the schedule. A roll that came due meanwhile therefore
     * fires on the first tick after everything is closed.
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
     * Tries up to 32 random spots inside the sphere. The first spot that passes every check is
     * removed without spawning drops, and its drops go straight into random storage slots. The
     * method returns after that first candidate even if removeBlock fails.
     */
    private static void mineRandomNearbyBlock(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        BlockPos center = player.blockPosition();
        int radius = RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS;
        for (int attempt = 0; attempt < RANDOM_BLOCK_SELECTION_ATTEMPTS; attempt++) {
            int offsetX = player.getRandom().nextInt(radius * 2 + 1) - radius;
            int offsetY = player.getRandom().nextInt(radius * 2 + 1) - radius;
            int offsetZ = player.getRandom().nextInt(radius * 2 + 1) - radius;
            // Draws fall in an 11 by 11 by 11 cube of 1331 offsets. Only those within radius 5 are
            // kept, roughly two in five, so some of the 32 attempts are spent here.
            if (offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ > radius * radius) {
                continue;
            }

            BlockPos pos = center.offset(offsetX, offsetY, offsetZ);
            // Skips spots in unloaded chunks, spots the player may not interact with, and spots
            // the player is looking at, so the removal happens out of view.
            if (!level.hasChunkAt(pos) || !level.mayInteract(player, pos) || isLookingAt(player, pos)) {
                continue;
            }

            BlockState state = level.getBlockState(pos);
            // A destroy speed below 0 marks an unbreakable block. Block entities, two-part blocks
            // and beds are left alone for the same reason as in onBlockBreak.
            if (state.isAir() || state.getDestroySpeed(level, pos) < 0
                    || state.hasBlockEntity()
                    || state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                    || state.hasProperty(BlockStateProperties.BED_PART)) {
                continue;
            }

            // Drops are computed as if the player broke the block with the held item, so the held
            // tool affects the result. Passing no block entity is fine here because blocks with
            // block entities were rejected above.
            List<ItemStack> drops = Block.getDrops(state, level, pos, null, player, player.getMainHandItem());
            drops = drops.stream()
                    .filter(stack -> !stack.isEmpty())
                    .map(ItemStack::copy)
                    .toList();
            // Every drop must fit before anything changes, so removing the block never loses
            // items.
            if (drops.isEmpty() || !canFitAllInPlayerStorage(player, drops)) {
                continue;
            }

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
     * Simulates on copies of slots 9 to 35 in the same order insertIntoRandomPlayerStorage uses:
     * merge into matching partial stacks first, then fill empty slots. Later stacks see the space
     * used by earlier ones. Example: with one empty slot left, two drops of different items return
     * false, because the second finds no room.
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
                int moved = Math.min(remaining.getCount(), stored.getMaxStackSize() - stored.getCount());
                stored.grow(moved);
                remaining.shrink(moved);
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
     * Shuffles slots 9 to 35 with a Fisher–Yates pass using the player's random source. It then
     * tops up matching partial stacks in that order before filling empty slots in the same order.
     * The passed stack is shrunk as it is placed, and callers check the capacity first.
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
            if (stored.isEmpty() || !ItemStack.isSameItemSameComponents(stored, insertedStack)
                    || stored.getCount() >= stored.getMaxStackSize()) {
                continue;
            }
            int moved = Math.min(insertedStack.getCount(), stored.getMaxStackSize() - stored.getCount());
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
            int moved = Math.min(insertedStack.getCount(), insertedStack.getMaxStackSize());
            player.getInventory().setItem(slot, insertedStack.copyWithCount(moved));
            insertedStack.shrink(moved);
            if (insertedStack.isEmpty()) {
                return;
            }
        }
    }

    /**
     * Container sessions are tracked even while a menu is open, since closing it is what triggers
     * the returns. The stack swap is scheduled like the other periodic effects and only while
     * everything is closed. Pending container returns are processed for all players after the
     * loop.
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
     * A session ends as soon as the player's menu is no longer the recorded one. Ending is handled
     * before starting, so moving straight from one chest to another queues returns for the first
     * chest and opens a session for the second in the same tick.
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
            // Snapshots of the container and of the player's storage are copies, so later changes
            // to the live stacks leave the baseline intact.
            CONTAINER_SESSIONS.put(playerUuid, new ContainerSession(chestMenu, chestMenu.getContainer(),
                    copyInventory(chestMenu.getContainer()), copyPlayerStorage(player)));
        }
    }

    /**
     * Only chest and barrel block entities and compound containers count. A ChestMenu over another
     * container, such as the ender chest, opens no session.
     */
    private static boolean isChestOrBarrelInventory(Container inventory) {
        return inventory instanceof ChestBlockEntity
                || inventory instanceof BarrelBlockEntity
                || inventory instanceof CompoundContainer;
    }

    /**
     * For each distinct item type now in the container, the eligible amount is the smaller of what
     * the container gained and what the storage slots lost. Example: a chest going from 10 to 40
     * cobblestone gained 30, and storage going from 64 to 44 lost 20. That gives 20 eligible, and
     * a successful roll queues between 1 and min(20, max stack 64) = 20 of them. Items moved from
     * the hotbar don't count as removed.
     */
    private static void queueContainerReturns(ServerPlayer player, ContainerSession session) {
        List<ItemStack> containerAfter = copyInventory(session.inventory());
        List<ItemStack> storageAfter = copyPlayerStorage(player);
        List<ItemStack> handledTypes = new ArrayList<>();
        for (ItemStack candidate : containerAfter) {
            // handledTypes keeps a type that fills several container slots from being counted and
            // rolled more than once.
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
            PENDING_CONTAINER_RETURNS.add(new PendingContainerReturn(player.getUUID(), session.inventory(),
                    candidate.copyWithCount(returnCount), serverTicks + randomDelay(player)));
        }
    }

    /**
     * Entries for unaffected players are dropped at once. Due entries wait without expiring while
     * the player is offline or has anything open. The first due attempt with the player online and
     * everything closed removes the entry, whether the return succeeds or not.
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
            // The return happens only if the container is not a removed block entity, still holds
            // the full amount, and the player's storage can take it.
            if (!(pending.inventory() instanceof BlockEntity blockEntity && blockEntity.isRemoved())
                    && countMatching(pending.inventory(), returningStack) >= returningStack.getCount()
                    && canFitInPlayerStorage(player, returningStack)) {
                removeMatching(pending.inventory(), returningStack);
                insertIntoPlayerStorage(player, returningStack.copy());
                pending.inventory().setChanged();
                player.getInventory().setChanged();
                player.inventoryMenu.broadcastChanges();
            }
            iterator.remove();
        }
    }

    /**
     * Swaps a random non-empty storage slot with a random storage slot, which may be empty, moving
     * the stack there. A target equal to the source moves one slot on and wraps around: with
     * source 35, (35 - 9 + 1) % 27 = 0 gives slot 9.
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
     * True only when the server shows the player's own inventory menu and the client has not
     * reported its inventory screen as open.
     */
    private static boolean hasClosedAllInventories(ServerPlayer player) {
        return player.containerMenu == player.inventoryMenu
                && !CLIENT_OPEN_INVENTORIES.contains(player.getUUID());
    }

    /**
     * nextInt(121) gives 0 to 120, so the result ranges from 40 to 160 ticks.
     */
    private static int randomDelay(ServerPlayer player) {
        return MIN_RETURN_DELAY_TICKS + player.getRandom().nextInt(
                MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
    }

    /**
     * Copies each stack, so the list stays a fixed snapshot while the container changes.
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

    private static boolean containsMatchingStack(List<ItemStack> stacks, ItemStack searchedStack) {
        for (ItemStack stack : stacks) {
            if (ItemStack.isSameItemSameComponents(stack, searchedStack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums the counts of every stack with the same item and components. Empty stacks never match
     * the non-empty stacks that callers search for.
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
     * Empty slots add a full stack of capacity and matching partial stacks add their free space,
     * stopping as soon as there is enough. Example: 100 items with a stack size of 64, one stack
     * of 40 and one empty slot give 24 + 64 = 88, so more slots are needed.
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
     * Takes up to the requested count from matching slots in order. Callers check beforehand that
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
     * The same merge-then-fill order as insertIntoRandomPlayerStorage, but through slots 9 to 35
     * in ascending order.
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
            if (!player.getInventory().getItem(slot).isEmpty()) {
                continue;
            }
            int moved = Math.min(insertedStack.getCount(), insertedStack.getMaxStackSize());
            player.getInventory().setItem(slot, insertedStack.copyWithCount(moved));
            insertedStack.shrink(moved);
        }
    }

    /**
     * The set removes duplicates and keeps insertion order. Stone broken with a plain pickaxe
     * yields cobblestone, then stone; with silk touch only stone. The result cannot be modified.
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
     * Runs the tick after placement. No disappearance is queued if the spot still has its old
     * state (the placement did not happen), holds a different block, or the new block is one
     * onBlockBreak would also skip; otherwise the undo chance decides. Unlike break checks, the
     * player need not be online.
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

            int delay = MIN_RETURN_DELAY_TICKS + level.getRandom().nextInt(MAX_RETURN_DELAY_TICKS
                    - MIN_RETURN_DELAY_TICKS + 1);
            // A pending restoration at this spot is cancelled, keeping one pending effect per
            // position.
            PENDING_RESTORATIONS.remove(check.key());
            PENDING_DISAPPEARANCES.put(check.key(), new PendingDisappearance(check.key(), check.playerUuid(),
                    placedState, check.previousState(), check.returnedStack(), serverTicks + delay,
                    serverTicks + MAX_RETURN_DELAY_TICKS));
        }
        PLACEMENT_CHECKS.clear();
    }

    /**
     * Same timing and expiry window as restorations. The spot must still hold exactly the placed
     * state, so a block since broken or changed is left alone. The player must be in that level,
     * not looking, and have nothing open.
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

            // Puts back the earlier state, such as air or the plant the block replaced. The single
            // item goes to a random storage slot, or is dropped at the player if storage is full.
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
     * Compares the look direction with the direction from the eyes to the block's centre; blocks
     * in between are not taken into account. A block straight behind gives a dot of -1, and one
     * exactly to the side gives 0, both below 0.2588, so neither counts as seen.
     */
    private static boolean isLookingAt(ServerPlayer player, BlockPos pos) {
        Vec3 eyePos = player.getEyePosition();
        Vec3 toBlock = Vec3.atCenterOf(pos).subtract(eyePos);
        // With the eyes almost at the block's centre there is no usable direction, so this case
        // counts as looking.
        if (toBlock.lengthSqr() < 0.0001) {
            return true;
        }

        Vec3 lookDirection = player.getLookAngle();
        return lookDirection.dot(toBlock.normalize()) >= LOOK_CONE_DOT_PRODUCT;
    }

    private static boolean isAnyPlayerWithinSafetyRadius(MinecraftServer server, ServerLevel level, BlockPos pos) {
        // The block's unit box grown by one on every side gives a 3 by 3 by 3 volume. Any player
        // in the same level whose bounding box touches it blocks the restoration.
        AABB blockSafetyVolume = new AABB(pos).inflate(1.0);
        for (ServerPlayer nearbyPlayer : server.getPlayerList().getPlayers()) {
            if (nearbyPlayer.level() == level && nearbyPlayer.getBoundingBox().intersects(blockSafetyVolume)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first slot from 0 to 35, hotbar before storage, then the offhand, that holds any
     * accepted item, or -1 when there is none.
     */
    private static int findItemSlot(ServerPlayer player, List<Item> acceptedItems) {
        for (int slot = 0; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
            if (acceptedItems.contains(player.getInventory().getItem(slot).getItem())) {
                return slot;
            }
        }
        // Slot 40 is the offhand.
        if (acceptedItems.contains(player.getInventory().getItem(40).getItem())) {
            return 40;
        }
        return -1;
    }

    /**
     * Removes one item. A stack that reaches zero becomes empty, and the change is sent to the
     * player's open menu.
     */
    private static void consumeOne(ServerPlayer player, int slot) {
        player.getInventory().getItem(slot).shrink(1);
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
    }

    /**
     * Map key for pending block effects. Record equality keeps the same coordinates in different
     * dimensions apart. Callers store immutable positions.
     */
    private record RestorationKey(ResourceKey<Level> level, BlockPos pos) {
    }

    private record BreakCheck(RestorationKey key, UUID playerUuid, BlockState state, List<Item> paymentItems) {
    }

    /**
     * returnAfterTick is the earliest tick to try and expireAfterTick the tick from which a
     * blocked attempt drops the entry.
     */
    private record PendingRestoration(RestorationKey key, UUID playerUuid, BlockState state, List<Item> paymentItems,
                                      long returnAfterTick, long expireAfterTick) {
    }

    private record PlacementCheck(RestorationKey key, UUID playerUuid, Block expectedBlock,
                                  BlockState previousState, ItemStack returnedStack) {
    }

    /**
     * placedState must still be at the spot for the undo to go ahead, and previousState is written
     * back.
     */
    private record PendingDisappearance(RestorationKey key, UUID playerUuid, BlockState placedState,
                                        BlockState previousState, ItemStack returnedStack, long returnAfterTick,
                                        long expireAfterTick) {
    }

    /**
     * handler is compared by identity to notice the menu closing. containerBefore and
     * storageBefore are the snapshots taken when it opened.
     */
    private record ContainerSession(AbstractContainerMenu handler, Container inventory,
                                    List<ItemStack> containerBefore, List<ItemStack> storageBefore) {
    }

    /**
     * There is no expiry: the entry waits until its player is online with nothing open, or stops
     * being affected.
     */
    private record PendingContainerReturn(UUID playerUuid, Container inventory, ItemStack returningStack,
                                          long returnAfterTick) {
    }
}
