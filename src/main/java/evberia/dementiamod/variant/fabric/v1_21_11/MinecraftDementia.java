/*
 * Server-side effects that, for players in the dementia assignment list, randomly undo or disturb
 * what they do. Broken blocks can reappear later if the player pays one matching item, and placed
 * blocks can turn back into the previous state with the item returned. Killed mobs can respawn
 * behind the killer, completed advancements can be reset, nearby blocks can be mined straight into
 * storage, storage stacks can swap places, and items put into chests or barrels can drift back.
 * The event hooks only record work in static maps and lists. tick runs once per server tick,
 * advances serverTicks and drains those queues against delays counted in ticks, and
 * onServerStopped resets all of that shared state.
 */
package evberia.dementiamod.variant.fabric.v1_21_11;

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

import net.minecraft.class_12099;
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

// Applies the dementia effects to players who have dementia assigned.
public final class MinecraftDementia {
    public static final String MOD_ID = "minecraftdementia";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Set only by initialize and read back through configDirectory(); it stays null until
     * initialize has run.
     */
    private static Path configDirectory;

    /**
     * The live settings. The event hooks and per-tick processors read it directly without locking.
     * Only getConfigSnapshot and applyConfig synchronize, and both keep it as a private copy.
     */
    private static DementiaConfig config;

    /**
     * Each axis offset is drawn from -5..5, and only offsets inside the sphere of this radius are
     * used.
     */
    private static final int RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS = 5;
    /**
     * If none of this many random picks passes every filter, nothing is mined on that cycle.
     */
    private static final int RANDOM_BLOCK_SELECTION_ATTEMPTS = 32;
    /**
     * Distances behind the player are tried in order, 3, then 4, then 5 blocks.
     */
    private static final int MOB_RESPAWN_MIN_DISTANCE_BLOCKS = 3;
    private static final int MOB_RESPAWN_MAX_DISTANCE_BLOCKS = 5;
    /**
     * Every delay in this class is drawn uniformly from 40..160 ticks inclusive.
     * MAX_RETURN_DELAY_TICKS also sets when block restorations and disappearances expire.
     */
    private static final int MIN_RETURN_DELAY_TICKS = 40;
    private static final int MAX_RETURN_DELAY_TICKS = 160;
    /**
     * The slots from FIRST_STORAGE_SLOT up to, but not including, LAST_STORAGE_SLOT_EXCLUSIVE are
     * what every storage helper here treats as the player's storage.
     */
    private static final int FIRST_STORAGE_SLOT = class_1661.method_7368();
    private static final int LAST_STORAGE_SLOT_EXCLUSIVE = 36;
    /**
     * cos(75°) ≈ 0.2588. A block counts as looked at when the dot product of the look vector and
     * the unit direction to it is at least this, which describes a cone 75° around the view axis.
     */
    private static final double LOOK_CONE_DOT_PRODUCT = Math.cos(Math.toRadians(75.0));
    /**
     * An advancement with any criterion using one of these triggers is never chosen by
     * forgetRandomCompletedAdvancement.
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
     * Keyed by level and position, so each block has at most one pending restoration.
     * scheduleRestoration and processPlacementChecks each drop the other map's entry for the same
     * key, so a position never waits in both maps.
     */
    private static final Map<RestorationKey, PendingRestoration> PENDING_RESTORATIONS = new HashMap<>();
    private static final Map<RestorationKey, PendingDisappearance> PENDING_DISAPPEARANCES = new HashMap<>();
    /**
     * Filled by onUseItemOnBlock during a tick and fully drained and cleared by
     * processPlacementChecks at the start of the next tick. By then the placement has resolved, so
     * the block now present can be compared with the state recorded before it.
     */
    private static final List<PlacementCheck> PLACEMENT_CHECKS = new ArrayList<>();
    /**
     * At most one open chest or barrel session per player. It is keyed by UUID and ended when that
     * player's open handler changes.
     */
    private static final Map<UUID, ContainerSession> CONTAINER_SESSIONS = new HashMap<>();
    private static final List<PendingContainerReturn> PENDING_CONTAINER_RETURNS = new ArrayList<>();
    /**
     * Next tick at which the inventory shift is due for each player. The entry is created on the
     * first tick the player qualifies.
     */
    private static final Map<UUID, Long> NEXT_INVENTORY_SHIFT = new HashMap<>();
    /**
     * Next due tick for advancement forgetting, per player. It follows the same lazy scheduling as
     * NEXT_INVENTORY_SHIFT.
     */
    private static final Map<UUID, Long> NEXT_ADVANCEMENT_FORGET = new HashMap<>();
    /**
     * Next due tick for random self-mining, per player. It follows the same lazy scheduling as
     * NEXT_INVENTORY_SHIFT.
     */
    private static final Map<UUID, Long> NEXT_RANDOM_BLOCK_MINE = new HashMap<>();
    /**
     * Players whose client has reported an open inventory screen through setInventoryScreenOpen.
     * hasClosedAllInventories requires the UUID to be absent.
     */
    private static final Set<UUID> CLIENT_OPEN_INVENTORIES = new HashSet<>();

    /**
     * Counts tick calls since start or since the last onServerStopped. Every returnAfterTick,
     * expireAfterTick and next-due value is an absolute value on this counter.
     */
    private static long serverTicks;

    private MinecraftDementia() {
    }

    /**
     * The directory is stored before the loads run, so configDirectory() already returns it while
     * they execute.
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
     * Loads the config lazily if initialize has not set it, and hands out a copy so callers can
     * edit it without touching the live settings.
     */
    public static synchronized DementiaConfig getConfigSnapshot() {
        if (config == null) {
            config = DementiaConfig.load();
        }

        return config.copy();
    }

    /**
     * Saves first. If saving throws, the live config is left unchanged. A copy is stored so that
     * later edits to newConfig by the caller do not leak in.
     */
    public static synchronized void applyConfig(DementiaConfig newConfig) {
        newConfig.save();
        config = newConfig.copy();
    }

    static void setInventoryScreenOpen(class_3222 player, boolean open) {
        if (open) {
            CLIENT_OPEN_INVENTORIES.add(player.method_5667());
        } else {
            CLIENT_OPEN_INVENTORIES.remove(player.method_5667());
        }
    }

    /**
     * Passes the player's UUID and current name string to
     * DementiaPlayerAssignments.registerDefault.
     */
    static void playerJoined(class_3222 player) {
        DementiaPlayerAssignments.registerDefault(player.method_5667(), player.method_5477().getString());
    }

    /**
     * Registers /dementia add <targets>, /dementia remove <targets> and /dementia list. All three
     * sit behind the single permission check on the root literal.
     */
    static void registerCommands(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(
            class_2170.method_9247("dementia")
                .requires(source -> source.method_75037().hasPermission(class_12099.field_63210))
                .then(
                    class_2170.method_9247("add")
                        .then(class_2170.method_9244("targets", class_2186.method_9308())
                            .executes(context -> addDementia(
                                context.getSource(),
                                class_2186.method_9312(context, "targets")))))
                .then(
                    class_2170.method_9247("remove")
                        .then(class_2170.method_9244("targets", class_2186.method_9308())
                            .executes(context -> removeDementia(
                                context.getSource(),
                                class_2186.method_9312(context, "targets")))))
                .then(
                    class_2170.method_9247("list")
                        .executes(context -> listDementiaPlayers(context.getSource()))));
    }

    /**
     * Only a mob killed by a player with dementia qualifies. The random float is compared against
     * killedMobRespawnBehindChance, so a chance of 0.3 respawns roughly three kills in ten.
     */
    static void onLivingDeath(class_1297 entity, class_1297 attacker) {
        if (entity instanceof class_1308 killedMob
            && attacker instanceof class_3222 player
            && hasDementia(player)
            && player.method_59922().method_43057() < config.killedMobRespawnBehindChance) {
            spawnKilledMobBehindPlayer(killedMob, player);
        }
    }

    /**
     * The player check (method_68878) and the state filter (method_31709, or carrying property
     * field_12533 or field_12483) rule blocks out of restoration. The same state filter is
     * repeated for self-mining and placement undo.
     */
    static void onBlockBreak(class_3218 level, class_3222 player, class_2338 pos, class_2680 state) {
        if (!hasDementia(player)
            || player.method_68878()
            || state.method_31709()
            || state.method_28498(class_2741.field_12533)
            || state.method_28498(class_2741.field_12483)) {
            return;
        }

        // Restoration happens only when the level's random float falls below
        // minedBlockRestoreChance, for example below 0.25 for about one break in four.
        if (level.method_8409().method_43057() >= config.minedBlockRestoreChance) {
            return;
        }

        // Without at least one item the player could pay with, no restoration is queued.
        List<class_1792> paymentItems = getPaymentItems(level, player, pos, state);
        if (paymentItems.isEmpty()) {
            return;
        }

        // Any earlier pending restoration at the same level and position is replaced by this one.
        RestorationKey key = new RestorationKey(level.method_27983(), pos.method_10062());
        scheduleRestoration(level, key, player.method_5667(), state, paymentItems);
    }

    /**
     * Only block-item uses by players with dementia are recorded. The state before placement and a
     * one-item copy of the used stack are saved so processPlacementChecks can detect the placement
     * next tick and later hand the item back.
     */
    static void onUseItemOnBlock(class_3218 level, class_3222 player, class_1750 context, class_1799 stack) {
        if (!hasDementia(player)
            || player.method_68878()
            || !(stack.method_7909() instanceof class_1747 blockItem)) {
            return;
        }

        class_2338 pos = context.method_8037().method_10062();
        PLACEMENT_CHECKS.add(new PlacementCheck(
            new RestorationKey(level.method_27983(), pos),
            player.method_5667(),
            blockItem.method_7711(),
            level.method_8320(pos),
            stack.method_46651(1)));
    }

    /**
     * Clears every queue and schedule and restarts the tick counter at zero, so no scheduled tick
     * from the previous run can be compared against the new count.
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
     * The count reports only players whose assignment actually changed. The return value is at
     * least 1, so the command counts as successful even when every target already had dementia.
     */
    private static int addDementia(class_2168 source, Collection<class_3222> targets) {
        int changed = 0;
        for (class_3222 player : targets) {
            if (DementiaPlayerAssignments.add(player.method_5667(), player.method_5477().getString(), config.everyoneAffectedByDefault)) {
                changed++;
            }
        }

        int changedCount = changed;
        source.method_9226(() -> class_2561.method_43470("Added dementia to " + changedCount + " player(s)."), true);
        return Math.max(changed, 1);
    }

    /**
     * Each player actually removed also has every queued effect discarded through
     * clearQueuedEffects. The return value is floored at 1, as in addDementia.
     */
    private static int removeDementia(class_2168 source, Collection<class_3222> targets) {
        int changed = 0;
        for (class_3222 player : targets) {
            UUID playerUuid = player.method_5667();
            if (DementiaPlayerAssignments.remove(
                playerUuid,
                player.method_5477().getString(),
                config.everyoneAffectedByDefault)) {
                changed++;
                clearQueuedEffects(playerUuid);
            }
        }

        int changedCount = changed;
        source.method_9226(() -> class_2561.method_43470("Removed dementia from " + changedCount + " player(s)."), true);
        return Math.max(changed, 1);
    }

    private static int listDementiaPlayers(class_2168 source) {
        List<String> names = DementiaPlayerAssignments.names(config.everyoneAffectedByDefault);
        String message = names.isEmpty()
            ? "No players currently have dementia."
            : "Players with dementia: " + String.join(", ", names);
        source.method_9226(() -> class_2561.method_43470(message), false);
        return 1;
    }

    private static boolean hasDementia(class_3222 player) {
        return DementiaPlayerAssignments.contains(player.method_5667(), config.everyoneAffectedByDefault);
    }

    /**
     * Drops all pending work and schedules for one player. CLIENT_OPEN_INVENTORIES is left as is
     * because it tracks client screen state, not effects.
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
     * Builds a fresh mob of the killed mob's type and places it behind the player's horizontal
     * facing. It tries distances 3..5 and, at each distance, vertical offsets 0, +1, -1, +2, -2.
     * The first spot that passes method_8587 and does not touch the player's box grown by one
     * block wins. If no spot qualifies, the created mob is never added to the level.
     */
    private static void spawnKilledMobBehindPlayer(class_1308 killedMob, class_3222 player) {
        class_3218 level = player.method_51469();
        // The respawn only happens when the mob died in the same level the player is in.
        if (killedMob.method_73183() != level) {
            return;
        }

        class_243 look = player.method_5720();
        class_243 horizontalLook = new class_243(look.field_1352, 0.0, look.field_1350);
        // A look that is almost straight up or down leaves no usable horizontal direction; a
        // squared length under 0.0001 aborts.
        if (horizontalLook.method_1027() < 0.0001) {
            return;
        }

        horizontalLook = horizontalLook.method_1029();
        class_1297 mob = killedMob.method_5864().method_5883(level, class_3730.field_16467);
        if (!(mob instanceof class_1308 returningMob)) {
            return;
        }

        int[] verticalOffsets = {0, 1, -1, 2, -2};
        for (int distance = MOB_RESPAWN_MIN_DISTANCE_BLOCKS;
            distance <= MOB_RESPAWN_MAX_DISTANCE_BLOCKS;
            distance++) {
            // Subtracting the facing puts the mob behind the player. For a player at x=10, z=0
            // facing +x, the first try is x=7, z=0.
            double spawnX = player.method_23317() - horizontalLook.field_1352 * distance;
            double spawnZ = player.method_23321() - horizontalLook.field_1350 * distance;
            for (int verticalOffset : verticalOffsets) {
                double spawnY = player.method_23318() + verticalOffset;
                // The mob faces the same yaw as the player, with zero pitch.
                returningMob.method_5808(spawnX, spawnY, spawnZ, player.method_36454(), 0.0F);
                class_238 spawnBox = returningMob.method_5829();
                if (!level.method_8587(returningMob, spawnBox)) {
                    continue;
                }
                // Spots overlapping the player's box expanded by 1 in every direction are
                // rejected, so the mob never appears inside or right against the player.
                if (spawnBox.method_994(player.method_5829().method_1014(1.0D))) {
                    continue;
                }

                class_2338 spawnPos = returningMob.method_24515();
                // The mob is set up with method_5943 at its final block position before
                // method_8649 adds it to the level.
                returningMob.method_5943(level, level.method_8404(spawnPos), class_3730.field_16467, null);
                level.method_8649(returningMob);
                return;
            }
        }
    }

    /**
     * Placement checks run first, so placements made during the previous tick are judged before
     * anything else. Restorations are then processed inline, and disappearances last.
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
            // Entries stay untouched until their earliest return tick. Map iteration order decides
            // which of several due entries goes first.
            if (serverTicks < pending.returnAfterTick()) {
                continue;
            }

            class_3218 level = server.method_3847(pending.key().level());
            class_3222 player = server.method_3760().method_14602(pending.playerUuid());
            // A player who lost dementia loses the entry at once, whether or not they are online.
            if (!DementiaPlayerAssignments.contains(pending.playerUuid(), config.everyoneAffectedByDefault)) {
                iterator.remove();
                continue;
            }

            // While the level or the player is unavailable, the entry waits, and it is dropped
            // once its expiry tick has passed.
            if (level == null || player == null) {
                if (serverTicks >= pending.expireAfterTick()) {
                    iterator.remove();
                }
                continue;
            }

            class_2338 pos = pending.key().pos();
            // The spot must still be loaded and still clear (method_26215). Otherwise the entry is
            // discarded for good rather than retried.
            if (!level.method_22340(pos) || !level.method_8320(pos).method_26215()) {
                iterator.remove();
                continue;
            }

            // The window can be short. For a break at tick 1000 with a delay of 150, the block may
            // return from 1150 but the entry expires at 1160. Until then each tick retries while
            // the player is elsewhere, looking at it or any player stands near it.
            boolean expired = serverTicks >= pending.expireAfterTick();
            if (player.method_51469() != level || isLookingAt(player, pos) || isAnyPlayerWithinSafetyRadius(server, level, pos)) {
                if (expired) {
                    iterator.remove();
                }
                continue;
            }

            // The player must still hold one of the payment items. Without one, the restore waits
            // until expiry.
            int paymentSlot = findItemSlot(player, pending.paymentItems());
            if (paymentSlot == -1) {
                if (expired) {
                    iterator.remove();
                }
                continue;
            }

            class_2680 state = pending.state();
            // A saved state that fails method_26184 at this position can never be placed, so the
            // entry is dropped.
            if (!state.method_26184(level, pos)) {
                iterator.remove();
                continue;
            }

            // One payment item is taken only if the block was actually set, with flag 3. The entry
            // is removed whether or not that succeeded.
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
        UUID playerUuid,
        class_2680 state,
        List<class_1792> paymentItems
    ) {
        // For example, a draw of 73 gives a delay of 113 ticks. The expiry is always now plus 160,
        // so expiry is never before the return tick.
        int delay = MIN_RETURN_DELAY_TICKS + level.method_8409().method_43048(
            MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
        // A block that was just broken cannot also be waiting to turn back into its pre-placement
        // state.
        PENDING_DISAPPEARANCES.remove(key);
        PENDING_RESTORATIONS.put(
            key,
            new PendingRestoration(
                key,
                playerUuid,
                state,
                paymentItems,
                serverTicks + delay,
                serverTicks + MAX_RETURN_DELAY_TICKS));
    }

    /**
     * The first time a player qualifies, only a future due tick is stored. Once due, one chance
     * roll is made and the next due tick is drawn again whether or not the roll hit. Players
     * without dementia keep their stale entry, which may already be overdue when they regain it.
     */
    private static void processAdvancementForgetting(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            if (!hasDementia(player)) {
                continue;
            }

            Long scheduledForget = NEXT_ADVANCEMENT_FORGET.get(player.method_5667());
            // For example, first seen at tick 500, the player is due somewhere between 540 and
            // 660.
            long nextForget = scheduledForget == null
                ? serverTicks + randomDelay(player)
                : scheduledForget;

            if (serverTicks >= nextForget) {
                if (player.method_59922().method_43057() < config.advancementForgetChance) {
                    forgetRandomCompletedAdvancement(server, player);
                }
                nextForget = serverTicks + randomDelay(player);
            }

            NEXT_ADVANCEMENT_FORGET.put(player.method_5667(), nextForget);
        }
    }

    /**
     * Collects advancements with non-empty comp_1913, no passive criterion, and progress that is
     * both done (method_740) and has at least one obtained criterion. One is picked uniformly at
     * random and every obtained criterion is revoked.
     */
    private static void forgetRandomCompletedAdvancement(MinecraftServer server, class_3222 player) {
        class_2985 tracker = player.method_14236();
        List<class_8779> completedAdvancements = new ArrayList<>();
        for (class_8779 advancement : server.method_3851().method_12893()) {
            if (advancement.comp_1920().comp_1913().isEmpty()) {
                continue;
            }
            if (hasPassiveCriterion(advancement)) {
                continue;
            }

            class_167 progress = tracker.method_12882(advancement);
            if (progress.method_740() && progress.method_734().iterator().hasNext()) {
                completedAdvancements.add(advancement);
            }
        }

        if (completedAdvancements.isEmpty()) {
            return;
        }

        class_8779 forgotten = completedAdvancements.get(
            player.method_59922().method_43048(completedAdvancements.size()));
        // The criterion names are copied into a list before revoking, so the progress being
        // iterated is not changed while the loop walks it.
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

    /**
     * Runs only while all inventories are closed. While any is open, the schedule is neither
     * created nor advanced, so a player who was due fires on the first tick after closing.
     */
    private static void processRandomBlockSelfMining(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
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

    /**
     * Each attempt draws an offset in a cube and keeps it only if it lies inside the sphere.
     * (5,0,0) passes because 25 ≤ 25, while (4,3,1) fails because 26 > 25. The first candidate
     * that passes every filter and whose drops fit ends the call, whether or not the removal then
     * succeeds.
     */
    private static void mineRandomNearbyBlock(class_3222 player) {
        class_3218 level = player.method_51469();
        class_2338 center = player.method_24515();
        int radius = RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS;

        for (int attempt = 0; attempt < RANDOM_BLOCK_SELECTION_ATTEMPTS; attempt++) {
            int offsetX = player.method_59922().method_43048(radius * 2 + 1) - radius;
            int offsetY = player.method_59922().method_43048(radius * 2 + 1) - radius;
            int offsetZ = player.method_59922().method_43048(radius * 2 + 1) - radius;
            if (offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ > radius * radius) {
                continue;
            }

            class_2338 pos = center.method_10069(offsetX, offsetY, offsetZ);
            // The block must be loaded, pass method_8505 for this player, and lie outside the
            // player's view cone, so the change happens out of sight.
            if (!level.method_22340(pos)
                || !level.method_8505(player, pos)
                || isLookingAt(player, pos)) {
                continue;
            }

            class_2680 state = level.method_8320(pos);
            // Clear blocks, blocks with a negative method_26214 value, and the same filtered
            // states used for restoration are skipped.
            if (state.method_26215()
                || state.method_26214(level, pos) < 0.0F
                || state.method_31709()
                || state.method_28498(class_2741.field_12533)
                || state.method_28498(class_2741.field_12483)) {
                continue;
            }

            // Drops are computed with the item in the player's hand (method_6047). Empty stacks
            // are filtered out and the rest copied, so the list can be changed freely.
            List<class_1799> drops = class_2248.method_9609(state, level, pos, null, player, player.method_6047());
            drops = drops.stream()
                .filter(stack -> !stack.method_7960())
                .map(class_1799::method_7972)
                .toList();
            // A block is only taken when every drop fits, which avoids losing items to a full
            // inventory.
            if (drops.isEmpty() || !canFitAllInPlayerStorage(player, drops)) {
                continue;
            }

            // Drops are inserted only when method_8650 reports the removal, called with false,
            // succeeded. Inventory and open menu are then marked changed so the client sees the
            // new items.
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
     * Simulates insertion on a copy of storage. Each drop first tops up matching partial stacks
     * and then fills empty slots. The copy carries over between drops, so two 64-item drops with
     * only one empty slot fail: the first fills it and the second has nowhere to go.
     */
    private static boolean canFitAllInPlayerStorage(class_3222 player, List<class_1799> insertedStacks) {
        List<class_1799> simulatedStorage = copyPlayerStorage(player);

        for (class_1799 inserted : insertedStacks) {
            class_1799 remaining = inserted.method_7972();
            for (class_1799 stored : simulatedStorage) {
                if (stored.method_7960() || !class_1799.method_31577(stored, remaining)) {
                    continue;
                }
                if (stored.method_7947() >= stored.method_7914()) {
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

    /**
     * Shuffles the storage slot numbers with a Fisher–Yates pass driven by the player's random
     * source. It first tops up matching partial stacks in that shuffled order, then places the
     * rest into empty slots in the same order, so items land in unpredictable spots.
     */
    private static void insertIntoRandomPlayerStorage(class_3222 player, class_1799 insertedStack) {
        List<Integer> slots = new ArrayList<>();
        for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
            slots.add(slot);
        }

        for (int index = slots.size() - 1; index > 0; index--) {
            int swapIndex = player.method_59922().method_43048(index + 1);
            int oldValue = slots.get(index);
            slots.set(index, slots.get(swapIndex));
            slots.set(swapIndex, oldValue);
        }

        for (int slot : slots) {
            class_1799 stored = player.method_31548().method_5438(slot);
            if (stored.method_7960() || !class_1799.method_31577(stored, insertedStack)) {
                continue;
            }
            if (stored.method_7947() >= stored.method_7914()) {
                continue;
            }

            int moved = Math.min(insertedStack.method_7947(), stored.method_7914() - stored.method_7947());
            stored.method_7933(moved);
            insertedStack.method_7934(moved);
            if (insertedStack.method_7960()) {
                return;
            }
        }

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

    /**
     * Tracks container sessions for every player with dementia, even while a screen is open,
     * because a session only ends when the handler changes. The storage shuffle runs only when
     * nothing is open. Pending container returns are processed after the player loop.
     */
    private static void processHiddenInventoryEffects(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            if (!hasDementia(player)) {
                continue;
            }

            // While a chest or barrel is open, remember its contents; once it closes,
            // decide whether some of the deposited items return later.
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

        processPendingContainerReturns(server);
    }

    /**
     * A session ends as soon as the open handler is no longer the recorded one, and its returns
     * are queued at that moment. A new session can start in the same call, so moving straight from
     * one chest to another closes the first and opens the second on one tick.
     */
    private static void trackContainerSession(class_3222 player) {
        UUID playerUuid = player.method_5667();
        ContainerSession session = CONTAINER_SESSIONS.get(playerUuid);
        class_1703 currentHandler = player.field_7512;

        if (session != null && currentHandler != session.handler()) {
            queueContainerReturns(player, session);
            CONTAINER_SESSIONS.remove(playerUuid);
        }

        // Snapshots of the container and of the player's storage are taken when the session
        // starts; queueContainerReturns later compares against them.
        if (!CONTAINER_SESSIONS.containsKey(playerUuid)
            && currentHandler instanceof class_1707 chestMenu
            && isChestOrBarrelInventory(chestMenu.method_7629())) {
            CONTAINER_SESSIONS.put(playerUuid, new ContainerSession(
                chestMenu,
                chestMenu.method_7629(),
                copyInventory(chestMenu.method_7629()),
                copyPlayerStorage(player)));
        }
    }

    /**
     * Only these three inventory types start a session; other chest-style menus are ignored.
     */
    private static boolean isChestOrBarrelInventory(class_1263 inventory) {
        return inventory instanceof class_2595
            || inventory instanceof class_3719
            || inventory instanceof class_1258;
    }

    /**
     * Handles each distinct stack kind once, with matching per method_31577. Deposited counts how
     * many more the container holds now, and removed counts how many fewer the storage holds. Say
     * the chest went from 10 to 42 stone and storage from 64 to 32. Then both are 32, and if the
     * chance roll hits, between 1 and min(32, max stack size) stone are queued to come back.
     */
    private static void queueContainerReturns(class_3222 player, ContainerSession session) {
        List<class_1799> containerAfter = copyInventory(session.inventory());
        List<class_1799> storageAfter = copyPlayerStorage(player);
        List<class_1799> handledTypes = new ArrayList<>();

        for (class_1799 candidate : containerAfter) {
            if (candidate.method_7960() || containsMatchingStack(handledTypes, candidate)) {
                continue;
            }
            handledTypes.add(candidate.method_46651(1));

            // Taking the minimum ensures only items that left this player's storage and arrived in
            // this container count. Items moved in from elsewhere, or taken out again, are not
            // counted.
            int deposited = countMatching(containerAfter, candidate) - countMatching(session.containerBefore(), candidate);
            int removedFromStorage = countMatching(session.storageBefore(), candidate) - countMatching(storageAfter, candidate);
            int eligibleCount = Math.min(deposited, removedFromStorage);
            if (eligibleCount <= 0 || player.method_59922().method_43057() >= config.containerItemReturnChance) {
                continue;
            }

            int maxReturn = Math.min(eligibleCount, candidate.method_7914());
            int returnCount = 1 + player.method_59922().method_43048(maxReturn);
            PENDING_CONTAINER_RETURNS.add(new PendingContainerReturn(
                player.method_5667(),
                session.inventory(),
                candidate.method_46651(returnCount),
                serverTicks + randomDelay(player)));
        }
    }

    /**
     * Returns wait without limit while the player is offline or has a screen open. A player who
     * lost dementia loses the entry before the due check. When due, the return is dropped if the
     * inventory is a class_2586 for which method_11015 is true, if the container holds fewer than
     * the returning count, or if storage has no room.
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

            class_3222 player = server.method_3760().method_14602(pending.playerUuid());
            if (player == null || !hasClosedAllInventories(player)) {
                // Wait until the player is online and has every inventory closed.
                continue;
            }

            // The container may have been changed since the items were deposited.
            class_1799 returningStack = pending.returningStack();
            if ((pending.inventory() instanceof class_2586 blockEntity && blockEntity.method_11015())
                || countMatching(pending.inventory(), returningStack) < returningStack.method_7947()
                || !canFitInPlayerStorage(player, returningStack)) {
                iterator.remove();
                continue;
            }

            // The items are taken out of the container before a copy goes into storage. Both
            // inventories are then marked changed and the player's own menu is synced.
            removeMatching(pending.inventory(), returningStack);
            insertIntoPlayerStorage(player, returningStack.method_7972());
            pending.inventory().method_5431();
            player.method_31548().method_5431();
            player.field_7498.method_7623();
            iterator.remove();
        }
    }

    /**
     * Swaps a random occupied storage slot with a random slot in the whole storage range, which
     * may be empty and so acts as a move. If the target equals the source it is bumped to the next
     * slot, and the last slot wraps to FIRST_STORAGE_SLOT.
     */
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

        int sourceSlot = occupiedSlots.get(player.method_59922().method_43048(occupiedSlots.size()));
        int storageSize = LAST_STORAGE_SLOT_EXCLUSIVE - FIRST_STORAGE_SLOT;
        int targetSlot = FIRST_STORAGE_SLOT + player.method_59922().method_43048(storageSize);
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
     * Both views must agree: the server-side open handler is the player's own field_7498, and the
     * client has not reported an open screen.
     */
    private static boolean hasClosedAllInventories(class_3222 player) {
        return player.field_7512 == player.field_7498 && !CLIENT_OPEN_INVENTORIES.contains(player.method_5667());
    }

    /**
     * method_43048(121) yields 0..120, so results span 40..160 ticks inclusive.
     */
    private static int randomDelay(class_3222 player) {
        return MIN_RETURN_DELAY_TICKS + player.method_59922().method_43048(
            MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
    }

    /**
     * Each stack is copied with method_7972, so the snapshot does not change when the container
     * does.
     */
    private static List<class_1799> copyInventory(class_1263 inventory) {
        List<class_1799> copy = new ArrayList<>(inventory.method_5439());
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            copy.add(inventory.method_5438(slot).method_7972());
        }
        return copy;
    }

    /**
     * Copies only the storage range, in slot order. Index 0 corresponds to FIRST_STORAGE_SLOT.
     */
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
     * Sums item counts across all matching stacks rather than counting slots. Three stacks of 20
     * give 60.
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
     * Adds free space slot by slot and returns as soon as it is enough. An empty slot adds a full
     * max stack, and a matching partial stack adds its headroom. Needing 20 with a 50/64 stack (14
     * free) followed by an empty slot succeeds at the empty slot.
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
     * Takes from the lowest slots first and stops once the full count is removed. Callers check
     * beforehand that enough is present.
     */
    private static void removeMatching(class_1263 inventory, class_1799 removedStack) {
        int remaining = removedStack.method_7947();
        for (int slot = 0; slot < inventory.method_5439() && remaining > 0; slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (!class_1799.method_31577(stack, removedStack)) {
                continue;
            }

            int removed = Math.min(remaining, stack.method_7947());
            inventory.method_5434(slot, removed);
            remaining -= removed;
        }
    }

    /**
     * The plain, non-random insertion used for container returns. It tops up matching partial
     * stacks in slot order, then fills empty slots, stopping once the stack is used up.
     */
    private static void insertIntoPlayerStorage(class_3222 player, class_1799 insertedStack) {
        for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE && !insertedStack.method_7960(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (stack.method_7960()
                || !class_1799.method_31577(stack, insertedStack)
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

    /**
     * Payment items are every item the block would drop with the held item, plus the block's own
     * item unless that equals field_8162. The LinkedHashSet removes duplicates, and findItemSlot
     * takes the first inventory slot holding any of them, not the first item in this list.
     */
    private static List<class_1792> getPaymentItems(class_3218 level, class_1657 player, class_2338 pos, class_2680 state) {
        Set<class_1792> paymentItems = new LinkedHashSet<>();

        for (class_1799 drop : class_2248.method_9609(state, level, pos, null, player, player.method_6047())) {
            if (!drop.method_7960()) {
                paymentItems.add(drop.method_7909());
            }
        }

        class_1792 originalBlockItem = state.method_26204().method_8389();
        if (originalBlockItem != class_1802.field_8162) {
            paymentItems.add(originalBlockItem);
        }

        return List.copyOf(paymentItems);
    }

    /**
     * Each recorded placement is checked once. Checks for players without dementia, unloaded
     * levels, unchanged positions, different blocks or filtered states are skipped, and the whole
     * list is cleared afterwards. A passing check, subject to placedBlockUndoChance, schedules a
     * disappearance and cancels any pending restoration at the same spot.
     */
    private static void processPlacementChecks(MinecraftServer server) {
        for (PlacementCheck check : PLACEMENT_CHECKS) {
            if (!DementiaPlayerAssignments.contains(check.playerUuid(), config.everyoneAffectedByDefault)) {
                continue;
            }

            class_3218 level = server.method_3847(check.key().level());
            if (level == null) {
                continue;
            }

            class_2338 pos = check.key().pos();
            class_2680 placedState = level.method_8320(pos);
            // An unchanged state means the use did not place anything; a different block means
            // something else ended up there.
            if (placedState.equals(check.previousState())
                || placedState.method_26204() != check.expectedBlock()
                || placedState.method_31709()
                || placedState.method_28498(class_2741.field_12533)
                || placedState.method_28498(class_2741.field_12483)) {
                continue;
            }

            if (level.method_8409().method_43057() >= config.placedBlockUndoChance) {
                continue;
            }

            int delay = MIN_RETURN_DELAY_TICKS + level.method_8409().method_43048(
                MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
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
     * Works like the restoration loop, except the block must still equal the placed state exactly
     * and the player must have all inventories closed instead of being away from it. If the
     * previous state is set back, a copy of the item goes into random storage slots, or to
     * method_7328 when it does not fit.
     */
    private static void processPendingDisappearances(MinecraftServer server) {
        Iterator<PendingDisappearance> iterator = PENDING_DISAPPEARANCES.values().iterator();
        while (iterator.hasNext()) {
            PendingDisappearance pending = iterator.next();
            if (serverTicks < pending.returnAfterTick()) {
                continue;
            }

            class_3218 level = server.method_3847(pending.key().level());
            class_3222 player = server.method_3760().method_14602(pending.playerUuid());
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

            class_2338 pos = pending.key().pos();
            // Any change to the placed block, such as a different state, cancels the undo for
            // good.
            if (!level.method_22340(pos) || !level.method_8320(pos).equals(pending.placedState())) {
                iterator.remove();
                continue;
            }

            boolean expired = serverTicks >= pending.expireAfterTick();
            if (player.method_51469() != level
                || isLookingAt(player, pos)
                || !hasClosedAllInventories(player)) {
                if (expired) {
                    iterator.remove();
                }
                continue;
            }

            if (level.method_8652(pos, pending.previousState(), 3)) {
                class_1799 returnedStack = pending.returnedStack().method_7972();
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

    /**
     * Measures from the eye position to the point method_24953 gives for the block. A block about
     * as far away as the eyes themselves counts as looked at. With the block straight ahead the
     * dot product is 1 and it counts; at 80° off axis, cos 80° ≈ 0.17 is below the threshold and
     * it does not.
     */
    private static boolean isLookingAt(class_3222 player, class_2338 pos) {
        class_243 eyePos = player.method_33571();
        class_243 toBlock = class_243.method_24953(pos).method_1020(eyePos);
        if (toBlock.method_1027() < 0.0001D) {
            return true;
        }

        class_243 lookDirection = player.method_5720();
        return lookDirection.method_1026(toBlock.method_1029()) >= LOOK_CONE_DOT_PRODUCT;
    }

    /**
     * The block's box grown by one in each direction covers a 3×3×3 region. Any player in the same
     * level touching it, including the owner, holds the restoration back.
     */
    private static boolean isAnyPlayerWithinSafetyRadius(MinecraftServer server, class_3218 level, class_2338 pos) {
        class_238 blockSafetyVolume = new class_238(pos).method_1014(1.0D);
        for (class_3222 nearbyPlayer : server.method_3760().method_14571()) {
            if (nearbyPlayer.method_51469() == level && nearbyPlayer.method_5829().method_994(blockSafetyVolume)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Scans slots 0 up to LAST_STORAGE_SLOT_EXCLUSIVE in order, then slot 40, and returns the
     * first slot whose item is one of the accepted ones, or -1 if none is.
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
     * Takes one item from the slot, then marks the inventory changed and syncs the open menu so
     * the client sees it.
     */
    private static void consumeOne(class_3222 player, int slot) {
        player.method_31548().method_5438(slot).method_7934(1);
        player.method_31548().method_5431();
        player.field_7512.method_7623();
    }

    /**
     * Record equality on level key and position lets this serve as the map key for the restoration
     * and disappearance queues.
     */
    private record RestorationKey(class_5321<class_1937> level, class_2338 pos) {
    }

    private record BreakCheck(RestorationKey key, UUID playerUuid, class_2680 state, List<class_1792> paymentItems) {
    }

    /**
     * The block may return from returnAfterTick onward; after expireAfterTick, blocked attempts
     * stop being retried.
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

    /**
     * The expected block and previous state let the check tell a real placement apart from a
     * failed or replaced one; returnedStack holds one item.
     */
    private record PlacementCheck(
        RestorationKey key,
        UUID playerUuid,
        class_2248 expectedBlock,
        class_2680 previousState,
        class_1799 returnedStack
    ) {
    }

    /**
     * placedState must still be present for the undo to go ahead; previousState is what gets put
     * back.
     */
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
     * The handler is compared by identity to notice the container closing; the two lists are the
     * snapshots taken at opening.
     */
    private record ContainerSession(
        class_1703 handler,
        class_1263 inventory,
        List<class_1799> containerBefore,
        List<class_1799> storageBefore
    ) {
    }

    /**
     * Keeps a direct reference to the container's inventory, so the return acts on that same
     * object even after the screen has closed.
     */
    private record PendingContainerReturn(
        UUID playerUuid,
        class_1263 inventory,
        class_1799 returningStack,
        long returnAfterTick
    ) {
    }
}
