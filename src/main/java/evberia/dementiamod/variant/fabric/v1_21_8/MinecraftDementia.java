/*
 * Applies server-side gameplay disruptions to players who have dementia according to
 * DementiaPlayerAssignments: killed mobs reappearing behind the player, mined blocks coming back
 * at the cost of an item, placed blocks reverting, storage stacks swapping, items drifting out of
 * chests, completed advancements being revoked, and nearby blocks mining themselves into the
 * inventory. The event hooks only record work into static maps and lists. tick then advances the
 * serverTicks counter and drains or retries that work in a fixed order, comparing against
 * scheduled tick numbers. initialize must run before any hook or tick, because they read the
 * config field directly. onServerStopped wipes all queued state together with the counter.
 */
package evberia.dementiamod.variant.fabric.v1_21_8;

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

/**
 * All state is static and reached from the server thread's hooks and tick; only getConfigSnapshot
 * and applyConfig take the class lock.
 */
public final class MinecraftDementia {
    public static final String MOD_ID = "minecraftdementia";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Set once by initialize and handed out by configDirectory(); it is null until initialize has
     * run.
     */
    private static Path configDirectory;
    /**
     * Live configuration read directly by every hook and tick pass. applyConfig replaces the
     * reference rather than mutating it, so a pass sees either the old settings or the new ones.
     */
    private static DementiaConfig config;

    /**
     * Radius of the sphere searched by mineRandomNearbyBlock. Offsets are drawn from -5..5 on each
     * axis and kept only when the squared distance is at most 25.
     */
    private static final int RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS = 5;

    // Number of random positions sampled before giving up.
    private static final int RANDOM_BLOCK_SELECTION_ATTEMPTS = 32;

    /**
     * spawnKilledMobBehindPlayer tries distances 3, 4 and 5 blocks behind the player, nearest
     * first.
     */
    private static final int MOB_RESPAWN_MIN_DISTANCE_BLOCKS = 3;
    private static final int MOB_RESPAWN_MAX_DISTANCE_BLOCKS = 5;

    // Queued effects fire after 2.0 - 8.0 seconds.
    private static final int MIN_RETURN_DELAY_TICKS = 40;
    /**
     * Used as 40 + nextInt(121), which gives 40..160 inclusive. The maximum also sets every
     * expiry: a pending effect expires 160 ticks after it was scheduled, whatever its own delay
     * was.
     */
    private static final int MAX_RETURN_DELAY_TICKS = 160;

    /**
     * Player storage is the slot range [FIRST_STORAGE_SLOT, 36). Every storage copy, capacity
     * check, insert and random pick uses this range, while findItemSlot scans from slot 0 instead.
     */
    private static final int FIRST_STORAGE_SLOT = class_1661.method_7368();
    private static final int LAST_STORAGE_SLOT_EXCLUSIVE = 36;

    /**
     * cos(75°) ≈ 0.2588. A position counts as looked at when the angle between the look vector and
     * the direction to the block is at most 75°, which is a cone 150° wide.
     */
    private static final double LOOK_CONE_DOT_PRODUCT = Math.cos(Math.toRadians(75.0));

    /**
     * An advancement with any criterion whose trigger is in this set is never chosen by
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

    // Kept in memory only; onServerStopped clears all queued effects.
    private static final Map<RestorationKey, PendingRestoration> PENDING_RESTORATIONS = new HashMap<>();
    /**
     * Keyed by level and position, like PENDING_RESTORATIONS. Scheduling either kind of effect
     * removes the other kind for the same key, so each position holds at most one pending effect
     * across the two maps.
     */
    private static final Map<RestorationKey, PendingDisappearance> PENDING_DISAPPEARANCES = new HashMap<>();
    /**
     * Filled by onUseItemOnBlock during a tick and drained at the start of the next tick's
     * processPlacementChecks. By then the block at the position shows whether the use actually
     * placed something.
     */
    private static final List<PlacementCheck> PLACEMENT_CHECKS = new ArrayList<>();
    /**
     * At most one session per player. It remembers the open menu instance and before-snapshots of
     * both inventories so that queueContainerReturns can diff them when the menu changes.
     */
    private static final Map<UUID, ContainerSession> CONTAINER_SESSIONS = new HashMap<>();
    private static final List<PendingContainerReturn> PENDING_CONTAINER_RETURNS = new ArrayList<>();
    /**
     * Each of these three maps holds, per player, the tick at which that effect next gets its
     * chance roll. An entry is created lazily the first time the player is seen with dementia.
     */
    private static final Map<UUID, Long> NEXT_INVENTORY_SHIFT = new HashMap<>();
    private static final Map<UUID, Long> NEXT_ADVANCEMENT_FORGET = new HashMap<>();
    private static final Map<UUID, Long> NEXT_RANDOM_BLOCK_MINE = new HashMap<>();
    /**
     * Players whose client has reported an open inventory screen. The server's own handler
     * comparison cannot see that screen, so hasClosedAllInventories checks this set as well.
     */
    private static final Set<UUID> CLIENT_OPEN_INVENTORIES = new HashSet<>();

    /**
     * Incremented once at the top of each tick. All returnAfterTick and expireAfterTick values are
     * absolute values of this counter, which is why onServerStopped clears the queues when it
     * resets the counter to 0.
     */
    private static long serverTicks;

    private MinecraftDementia() {
    }

    /**
     * Stores the directory before loading the config and the player assignments. Hooks and tick
     * dereference config without a null check, so this must run first.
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
     * Loads the config lazily if initialize has not run. It returns a copy, so a caller editing
     * the snapshot leaves the live settings unchanged until applyConfig.
     */
    public static synchronized DementiaConfig getConfigSnapshot() {
        if (config == null) {
            config = DementiaConfig.load();
        }

        return config.copy();
    }

    /**
     * Persists the caller's instance, then keeps a private copy, so later edits to newConfig by
     * the caller never reach the live config.
     */
    public static synchronized void applyConfig(DementiaConfig newConfig) {
        newConfig.save();
        config = newConfig.copy();
    }

    /**
     * Called from the client's screen open and close reports; only this method and onServerStopped
     * change CLIENT_OPEN_INVENTORIES.
     */
    static void setInventoryScreenOpen(class_3222 player, boolean open) {
        if (open) {
            CLIENT_OPEN_INVENTORIES.add(player.method_5667());
        } else {
            CLIENT_OPEN_INVENTORIES.remove(player.method_5667());
        }
    }

    /**
     * Passes the UUID and display name to DementiaPlayerAssignments.registerDefault on every join.
     */
    static void playerJoined(class_3222 player) {
        DementiaPlayerAssignments.registerDefault(player.method_5667(), player.method_5477().getString());
    }

    /**
     * Registers /dementia add <targets>, /dementia remove <targets> and /dementia list. The whole
     * tree is gated by the source predicate called with 2.
     */
    static void registerCommands(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("dementia")
            .requires(source -> source.method_9259(2))
            .then(class_2170.method_9247("add")
                .then(class_2170.method_9244("targets", class_2186.method_9308())
                    .executes(context -> addDementia(context.getSource(), class_2186.method_9312(context, "targets")))))
            .then(class_2170.method_9247("remove")
                .then(class_2170.method_9244("targets", class_2186.method_9308())
                    .executes(context -> removeDementia(context.getSource(), class_2186.method_9312(context, "targets")))))
            .then(class_2170.method_9247("list")
                .executes(context -> listDementiaPlayers(context.getSource()))));
    }

    /**
     * Proceeds only when a class_1308 entity dies, the attacker is a player with dementia, and a
     * roll passes.
     */
    static void onLivingDeath(class_1297 entity, class_1297 attacker) {
        if (!(entity instanceof class_1308 killedMob)) {
            return;
        }

        if (!(attacker instanceof class_3222 player)) {
            return;
        }

        if (!hasDementia(player)) {
            return;
        }

        // Only some deaths produce the disorientation effect.
        if (player.method_59922().method_43057() >= config.killedMobRespawnBehindChance) {
            return;
        }

        spawnKilledMobBehindPlayer(killedMob, player);
    }

    /**
     * Returns early for players without dementia, when player.method_68878() is true, or when
     * state.method_31709() is true. The two property checks below also appear in
     * mineRandomNearbyBlock and processPlacementChecks, so all three effects exclude the same
     * states.
     */
    static void onBlockBreak(class_3218 level, class_3222 player, class_2338 pos, class_2680 state) {
        if (!hasDementia(player) || player.method_68878() || state.method_31709()) {
            return;
        }

        if (state.method_28498(class_2741.field_12533) || state.method_28498(class_2741.field_12483)) {
            return;
        }

        // Only some mined blocks may reappear after they have already broken.
        if (level.method_8409().method_43057() >= config.minedBlockRestoreChance) {
            return;
        }

        // An empty list means the block gives no drop and maps to no usable item, so a restoration
        // could never be paid for and none is scheduled.
        List<class_1792> paymentItems = getPaymentItems(level, player, pos, state);
        if (paymentItems.isEmpty()) {
            return;
        }

        // Pairing the level's registry key with the position keeps identical coordinates in
        // different dimensions apart.
        RestorationKey key = new RestorationKey(level.method_27983(), pos.method_10062());
        // Replaces any earlier restoration at the same key and cancels a pending disappearance
        // there.
        scheduleRestoration(level, key, player.method_5667(), state, paymentItems);
    }

    /**
     * Records the use before the server has resolved it; success is only judged next tick, when
     * processPlacementChecks compares the block then present with previousState.
     */
    static void onUseItemOnBlock(class_3218 level, class_3222 player, class_1750 context, class_1799 stack) {
        if (!hasDementia(player) || player.method_68878()) {
            return;
        }

        if (!(stack.method_7909() instanceof class_1747 blockItem)) {
            return;
        }

        // Only uses of a held class_1747 item are tracked; the block at the context's position is
        // sampled now as the before-state.
        class_2338 pos = context.method_8037().method_10062();
        // The record keeps the block the item would place, the state before the use, and a
        // one-item copy of the held stack, which is handed back if the placement is later undone.
        PLACEMENT_CHECKS.add(new PlacementCheck(
            new RestorationKey(level.method_27983(), pos),
            player.method_5667(),
            blockItem.method_7711(),
            level.method_8320(pos),
            stack.method_46651(1)
        ));
    }

    /**
     * Drops every queued effect and resets the tick counter, so nothing scheduled against old tick
     * numbers survives into a later server run.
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
     * Counts only the targets whose assignment actually changed. The message goes to the source
     * with the broadcast flag set, and the command returns at least 1 even when no player changed.
     */
    private static int addDementia(class_2168 source, Collection<class_3222> targets) {
        int changed = 0;

        for (class_3222 player : targets) {
            if (DementiaPlayerAssignments.add(
                player.method_5667(),
                player.method_5477().getString(),
                config.everyoneAffectedByDefault
            )) {
                changed++;
            }
        }

        // The lambda needs an effectively final copy of the counter.
        int changedCount = changed;
        source.method_9226(() -> class_2561.method_43470("Added dementia to " + changedCount + " player(s)."), true);
        return Math.max(changed, 1);
    }

    /**
     * When a player's assignment is removed, their queued effects are cleared too; otherwise
     * disappearances or returns already scheduled would still fire, although the tick loops also
     * drop them on their own membership check.
     */
    private static int removeDementia(class_2168 source, Collection<class_3222> targets) {
        int changed = 0;

        for (class_3222 player : targets) {
            UUID playerUuid = player.method_5667();
            if (DementiaPlayerAssignments.remove(
                playerUuid,
                player.method_5477().getString(),
                config.everyoneAffectedByDefault
            )) {
                changed++;
                clearQueuedEffects(playerUuid);
            }
        }

        int changedCount = changed;
        source.method_9226(() -> class_2561.method_43470("Removed dementia from " + changedCount + " player(s)."), true);
        return Math.max(changed, 1);
    }

    /**
     * Builds the name list from DementiaPlayerAssignments.names with the everyone-by-default flag
     * and sends it to the source without broadcasting.
     */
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
     * Removes the player's entries from every queue and schedule. CLIENT_OPEN_INVENTORIES is left
     * alone because it tracks screen state, not dementia effects.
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
     * Creates a new entity of the killed mob's type and tests up to 15 spots behind the player:
     * distances 3 to 5, each at vertical offsets 0, +1, -1, +2 and -2. The first spot that passes
     * both box checks gets the mob; if none does, the created entity is never added to the level.
     */
    private static void spawnKilledMobBehindPlayer(class_1308 killedMob, class_3222 player) {
        class_3218 level = player.method_51469();

        // Avoid sending a dimension-specific entity into a different world.
        if (killedMob.method_37908() != level) {
            return;
        }

        // Only the horizontal part of the look vector defines "behind". When the player looks
        // almost straight up or down, its squared length falls below 0.0001 and no direction is
        // chosen.
        class_243 look = player.method_5720();
        class_243 horizontalLook = new class_243(look.field_1352, 0, look.field_1350);
        if (horizontalLook.method_1027() < 0.0001) {
            return;
        }

        // Normalising makes `distance` a length in blocks, so spawnX and spawnZ are exactly 3, 4
        // or 5 blocks opposite the facing direction.
        horizontalLook = horizontalLook.method_1029();

        // Creation may yield null or an entity that is not a class_1308; in either case nothing is
        // spawned.
        class_1297 createdEntity = killedMob.method_5864().method_5883(level, class_3730.field_16467);
        if (!(createdEntity instanceof class_1308 returningMob)) {
            return;
        }

        int[] verticalOffsets = {0, 1, -1, 2, -2};

        for (int distance = MOB_RESPAWN_MIN_DISTANCE_BLOCKS; distance <= MOB_RESPAWN_MAX_DISTANCE_BLOCKS; distance++) {
            double spawnX = player.method_23317() - horizontalLook.field_1352 * distance;
            double spawnZ = player.method_23321() - horizontalLook.field_1350 * distance;

            for (int verticalOffset : verticalOffsets) {
                double spawnY = player.method_23318() + verticalOffset;
                // The candidate takes the player's yaw and a pitch of 0; the position is set first
                // so that the bounding box read next matches this spot.
                returningMob.method_5808(spawnX, spawnY, spawnZ, player.method_36454(), 0);

                class_238 spawnBox = returningMob.method_5829();
                // A spot is rejected when the level's check on the mob and its box returns false.
                if (!level.method_8587(returningMob, spawnBox)) {
                    continue;
                }

                // Expanding the player's box by one block on every side stops the mob from
                // appearing touching the player.
                if (spawnBox.method_994(player.method_5829().method_1014(1.0))) {
                    continue;
                }

                class_2338 spawnPos = returningMob.method_24515();
                // The mob is initialised with the local difficulty at its block and then added;
                // returning here ends the search after the first success.
                returningMob.method_5943(level, level.method_8404(spawnPos), class_3730.field_16467, null);
                level.method_8649(returningMob);
                return;
            }
        }
    }

    /**
     * The order matters: placement checks first consume the uses recorded during the previous
     * tick, the per-player effects run next, then restorations, and disappearances come last.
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

            // Entries wait untouched until their delay has passed. Expiry is only checked after
            // that point.
            if (serverTicks < pending.returnAfterTick()) {
                continue;
            }

            class_3218 level = server.method_3847(pending.key().level());
            class_3222 player = server.method_3760().method_14602(pending.playerUuid());

            if (!DementiaPlayerAssignments.contains(pending.playerUuid(), config.everyoneAffectedByDefault)) {
                iterator.remove();
                continue;
            }

            // While the level or the player is unavailable the entry is kept, but only until its
            // expiry tick.
            if (level == null || player == null) {
                if (serverTicks >= pending.expireAfterTick()) {
                    iterator.remove();
                }
                continue;
            }

            class_2338 pos = pending.key().pos();

            // An unloaded position, or one that no longer reads as empty, means the spot has
            // changed, so the restoration is dropped for good.
            if (!level.method_22340(pos) || !level.method_8320(pos).method_26215()) {
                iterator.remove();
                continue;
            }

            boolean expired = serverTicks >= pending.expireAfterTick();

            // Being in a different level counts as "may be seen", so the restoration waits rather
            // than firing for an absent player.
            boolean blockMayBeSeen = player.method_51469() != level || isLookingAt(player, pos);
            boolean someoneWouldBeCrowded = isAnyPlayerWithinSafetyRadius(server, level, pos);

            // Blocked entries retry every tick until expiry. With a delay of 60, for example, the
            // entry becomes due at tick s+60 and expires at s+160, leaving 100 ticks of retries; a
            // delay of 160 allows exactly one attempt.
            if (blockMayBeSeen || someoneWouldBeCrowded) {
                if (expired) {
                    iterator.remove();
                }
                continue;
            }

            // The cost is one of the accepted items from storage or from slot 40. With no accepted
            // item the entry waits, like a blocked one.
            int paymentSlot = findItemSlot(player, pending.paymentItems());
            if (paymentSlot == -1) {
                if (expired) {
                    iterator.remove();
                }
                continue;
            }

            class_2680 state = pending.state();
            // If the saved state's own placement check now fails at this position, the block is
            // not restored.
            if (!state.method_26184(level, pos)) {
                iterator.remove();
                continue;
            }

            // Flag value 3 is passed through to the set call. An item is consumed only when the
            // set reports success, and the entry is removed either way.
            if (level.method_8652(pos, state, 3)) {
                consumeOne(player, paymentSlot);
            }

            iterator.remove();
        }

        processPendingDisappearances(server);
    }

    /**
     * The delay is drawn from the level's random, while the expiry is always schedule tick + 160,
     * independent of the delay.
     */
    private static void scheduleRestoration(
        class_3218 level,
        RestorationKey key,
        UUID playerId,
        class_2680 state,
        List<class_1792> paymentItems
    ) {
        int delay = MIN_RETURN_DELAY_TICKS
            + level.method_8409().method_43048(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);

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
     * The first time a player is seen, the forget is only scheduled 40–160 ticks ahead, without a
     * roll. When it comes due, the chance roll happens and a new delay is drawn whether or not
     * anything was forgotten.
     */
    private static void processAdvancementForgetting(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            if (!hasDementia(player)) {
                continue;
            }

            Long scheduledForget = NEXT_ADVANCEMENT_FORGET.get(player.method_5667());
            long nextForget = scheduledForget == null ? serverTicks + randomDelay(player) : scheduledForget;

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
     * Candidates are advancements whose checked optional component is present, that have no
     * passive criterion, and whose progress reports done with at least one obtained criterion. One
     * candidate is picked uniformly and all of its obtained criteria are revoked.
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
            player.method_59922().method_43048(completedAdvancements.size())
        );

        // The obtained criteria are copied first because revoking changes the progress object
        // whose iterable is being read.
        List<String> completedCriteria = new ArrayList<>();
        for (String criterion : tracker.method_12882(forgotten).method_734()) {
            completedCriteria.add(criterion);
        }

        for (String criterion : completedCriteria) {
            tracker.method_12883(forgotten, criterion);
        }
    }

    /**
     * True when any of the advancement's criteria uses a trigger from
     * PASSIVE_ADVANCEMENT_TRIGGERS.
     */
    private static boolean hasPassiveCriterion(class_8779 advancement) {
        return advancement.comp_1920().comp_1915().values()
            .stream()
            .anyMatch(criterion -> PASSIVE_ADVANCEMENT_TRIGGERS.contains(criterion.comp_1923()));
    }

    /**
     * Runs on the same due-roll-reschedule pattern as advancement forgetting. Players with any
     * screen open are skipped before their schedule is even read, so their due tick simply waits.
     */
    private static void processRandomBlockSelfMining(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            if (!hasDementia(player) || !hasClosedAllInventories(player)) {
                continue;
            }

            Long scheduledMine = NEXT_RANDOM_BLOCK_MINE.get(player.method_5667());
            long nextMine = scheduledMine == null ? serverTicks + randomDelay(player) : scheduledMine;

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
     * Samples up to 32 offsets in an 11×11×11 cube around the player's block and keeps those
     * inside the radius-5 sphere. The first position that passes every check is broken, and its
     * drops go straight into random storage slots. After a break attempt the method returns, even
     * if the break call reported failure.
     */
    private static void mineRandomNearbyBlock(class_3222 player) {
        class_3218 level = player.method_51469();
        class_2338 center = player.method_24515();

        int radius = RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS;

        for (int attempt = 0; attempt < RANDOM_BLOCK_SELECTION_ATTEMPTS; attempt++) {
            int offsetX = player.method_59922().method_43048(radius * 2 + 1) - radius;
            int offsetY = player.method_59922().method_43048(radius * 2 + 1) - radius;
            int offsetZ = player.method_59922().method_43048(radius * 2 + 1) - radius;

            // Example: offset (3,4,0) gives 9+16+0 = 25 and is kept; (3,3,3) gives 27 > 25 and is
            // resampled.
            if (offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ > radius * radius) {
                continue;
            }

            class_2338 pos = center.method_10069(offsetX, offsetY, offsetZ);

            // Positions that are not loaded, or that fail the level's player check, are skipped.
            if (!level.method_22340(pos) || !level.method_8505(player, pos)) {
                continue;
            }

            // Blocks inside the look cone are skipped, so the break happens outside the player's
            // view.
            if (isLookingAt(player, pos)) {
                continue;
            }

            class_2680 state = level.method_8320(pos);
            // Also rejected: empty states, states with a negative per-position value from
            // method_26214, states flagged by method_31709, and states carrying either of the two
            // excluded properties.
            if (state.method_26215()
                || state.method_26214(level, pos) < 0.0F
                || state.method_31709()
                || state.method_28498(class_2741.field_12533)
                || state.method_28498(class_2741.field_12483)) {
                continue;
            }

            // Drops are computed as if the player broke the block with the stack from
            // player.method_6047(), with no block entity passed in.
            List<class_1799> drops = class_2248.method_9609(
                state,
                level,
                pos,
                null,
                player,
                player.method_6047()
            );

            // Empty stacks are removed, and copies are taken so the drop list can be changed
            // without touching the originals.
            drops = drops.stream()
                .filter(stack -> !stack.method_7960())
                .map(class_1799::method_7972)
                .toList();

            // Either every drop fits or this position is abandoned for another sample; drops are
            // never partly inserted.
            if (drops.isEmpty() || !canFitAllInPlayerStorage(player, drops)) {
                continue;
            }

            // The false argument makes the break produce no drops in the world; the computed drops
            // are inserted instead. The inventory is then marked changed and the open handler
            // synced.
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
     * Runs the same two-phase fill as insertIntoRandomPlayerStorage on copies of storage, carrying
     * the results across drops so they compete for space. Example: a slot holding 60 of an item
     * that stacks to 64 plus one empty slot takes 10 more as 4 + 6; a further 60 then fail.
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
                if (!simulatedStorage.get(slot).method_7960()) {
                    continue;
                }

                int moved = Math.min(remaining.method_7947(), remaining.method_7914());
                simulatedStorage.set(slot, remaining.method_46651(moved));
                remaining.method_7934(moved);
            }

            if (!remaining.method_7960()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Shuffles the storage slot order, then tops up matching partial stacks before filling empty
     * slots, both in that shuffled order. Anything that does not fit stays in insertedStack, so
     * callers check capacity first.
     */
    private static void insertIntoRandomPlayerStorage(class_3222 player, class_1799 insertedStack) {
        List<Integer> slots = new ArrayList<>();

        for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
            slots.add(slot);
        }

        // Fisher-Yates keeps the destination random without biasing toward the first slot.
        for (int index = slots.size() - 1; index > 0; index--) {
            // nextInt(index + 1) lets an element stay in place, which each slot needs for every
            // order to be equally likely.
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
     * Session tracking runs even while a screen is open, since that is when container sessions
     * begin and end. The random stack swap happens only with every screen closed. Pending
     * container returns are processed once per tick, after all players.
     */
    private static void processHiddenInventoryEffects(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            if (!hasDementia(player)) {
                continue;
            }

            trackContainerSession(player);

            if (!hasClosedAllInventories(player)) {
                continue;
            }

            Long scheduledShift = NEXT_INVENTORY_SHIFT.get(player.method_5667());
            long nextShift = scheduledShift == null ? serverTicks + randomDelay(player) : scheduledShift;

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
     * A session starts when the player's current handler is a class_1707 over a chest-or-barrel
     * inventory. It ends when the handler instance differs from the stored one, at which point the
     * returns are queued. Closing one chest and opening another therefore ends the old session
     * before the new one can start.
     */
    private static void trackContainerSession(class_3222 player) {
        UUID playerUuid = player.method_5667();
        ContainerSession session = CONTAINER_SESSIONS.get(playerUuid);
        class_1703 currentHandler = player.field_7512;

        // If the handler instance changed, this is a different container screen.
        if (session != null && currentHandler != session.handler()) {
            queueContainerReturns(player, session);
            CONTAINER_SESSIONS.remove(playerUuid);
        }

        if (CONTAINER_SESSIONS.containsKey(playerUuid)) {
            return;
        }

        if (!(currentHandler instanceof class_1707 chestMenu)) {
            return;
        }

        // Accepts only inventories that are instances of one of the three classes in
        // isChestOrBarrelInventory.
        if (!isChestOrBarrelInventory(chestMenu.method_7629())) {
            return;
        }

        CONTAINER_SESSIONS.put(
            playerUuid,
            new ContainerSession(
                chestMenu,
                chestMenu.method_7629(),
                copyInventory(chestMenu.method_7629()),
                copyPlayerStorage(player)
            )
        );
    }

    private static boolean isChestOrBarrelInventory(class_1263 inventory) {
        return inventory instanceof class_2595
            || inventory instanceof class_3719
            || inventory instanceof class_1258;
    }

    /**
     * For each distinct item in the container after the session, the amount eligible is the
     * smaller of what the container gained and what the player's storage lost. Example: the
     * container goes from 0 to 20 stone and storage from 32 to 12, so 20 are eligible. If the roll
     * passes, between 1 and min(20, max stack size) of them are queued to return.
     */
    private static void queueContainerReturns(class_3222 player, ContainerSession session) {
        List<class_1799> containerAfter = copyInventory(session.inventory());
        List<class_1799> storageAfter = copyPlayerStorage(player);
        List<class_1799> handledTypes = new ArrayList<>();

        for (class_1799 candidate : containerAfter) {
            if (candidate.method_7960() || containsMatchingStack(handledTypes, candidate)) {
                continue;
            }

            // A one-item copy marks this item type as handled, so later slots of the same type are
            // not counted twice.
            handledTypes.add(candidate.method_46651(1));

            int deposited = countMatching(containerAfter, candidate) - countMatching(session.containerBefore(), candidate);
            int removedFromStorage = countMatching(session.storageBefore(), candidate) - countMatching(storageAfter, candidate);

            // Only stacks placed during this session are eligible to return later.
            int eligibleCount = Math.min(deposited, removedFromStorage);
            if (eligibleCount <= 0) {
                continue;
            }

            if (player.method_59922().method_43057() >= config.containerItemReturnChance) {
                continue;
            }

            int maxReturn = Math.min(eligibleCount, candidate.method_7914());
            // nextInt(maxReturn) gives 0..maxReturn-1, so returnCount runs from 1 to maxReturn.
            int returnCount = 1 + player.method_59922().method_43048(maxReturn);

            PENDING_CONTAINER_RETURNS.add(new PendingContainerReturn(
                player.method_5667(),
                session.inventory(),
                candidate.method_46651(returnCount),
                serverTicks + randomDelay(player)
            ));
        }
    }

    /**
     * Due returns wait while the player is offline or has a screen open. An entry is dropped when
     * its player lost dementia, or when it is due and either the container is a removed block
     * entity, the container holds fewer matching items than the returning count, or the items
     * don't fit in storage.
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
                // Wait until the player is online with no screen open.
                continue;
            }

            class_1799 returningStack = pending.returningStack();
            if ((pending.inventory() instanceof class_2586 blockEntity && blockEntity.method_11015())
                || countMatching(pending.inventory(), returningStack) < returningStack.method_7947()
                || !canFitInPlayerStorage(player, returningStack)) {
                iterator.remove();
                continue;
            }

            // The container's items are taken out before a copy goes into storage. Both
            // inventories are marked changed, and the player's own handler is synced.
            removeMatching(pending.inventory(), returningStack);
            insertIntoPlayerStorage(player, returningStack.method_7972());
            pending.inventory().method_5431();
            player.method_31548().method_5431();
            player.field_7498.method_7623();
            iterator.remove();
        }
    }

    /**
     * Swaps a random occupied storage slot with a random storage slot, which may be empty; that
     * turns the swap into a move.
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

        // A target equal to the source moves to the next slot, wrapping: when the source and the
        // drawn target are both the last storage slot, the target becomes FIRST_STORAGE_SLOT.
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
     * True only when the current handler is the player's own handler and the client has not
     * reported an inventory screen.
     */
    private static boolean hasClosedAllInventories(class_3222 player) {
        return player.field_7512 == player.field_7498
            && !CLIENT_OPEN_INVENTORIES.contains(player.method_5667());
    }

    /**
     * Same 40..160 tick range as scheduleRestoration, but drawn from the player's random.
     */
    private static int randomDelay(class_3222 player) {
        return MIN_RETURN_DELAY_TICKS + player.method_59922().method_43048(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
    }

    /**
     * Copies every slot so that session snapshots stay unaffected by later changes to the live
     * inventory.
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
     * Sums the counts of every stack matched by class_1799.method_31577, giving the total amount
     * of that item across the list.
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
     * Adds the free room slot by slot and returns as soon as it covers the stack's count. An empty
     * slot contributes a full max stack, a matching partial stack its remaining room. Example: a
     * stack of 10 with one matching slot holding 58 of 64 counts 6, then needs one empty slot.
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
     * Takes matching items from the slots in order until removedStack's count has been removed.
     * Callers first check that enough are present.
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
     * Same two-phase fill as insertIntoRandomPlayerStorage, but in ascending slot order.
     */
    private static void insertIntoPlayerStorage(class_3222 player, class_1799 insertedStack) {
        for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE && !insertedStack.method_7960(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (stack.method_7960() || !class_1799.method_31577(stack, insertedStack)) {
                continue;
            }

            if (stack.method_7947() >= stack.method_7914()) {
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
     * Collects the item types that would pay for restoring this block: the non-empty drops, then
     * the block's own item unless it equals class_1802.field_8162. The LinkedHashSet removes
     * duplicates and keeps the drop order, which findItemSlot treats as a set.
     */
    private static List<class_1792> getPaymentItems(
        class_3218 level,
        class_1657 player,
        class_2338 pos,
        class_2680 state
    ) {
        Set<class_1792> paymentItems = new LinkedHashSet<>();

        // Use the current tool/context because some blocks only drop with the right tool.
        for (class_1799 drop : class_2248.method_9609(
            state,
            level,
            pos,
            null,
            player,
            player.method_6047()
        )) {
            if (!drop.method_7960()) {
                paymentItems.add(drop.method_7909());
            }
        }

        // Drops may differ from the block itself, so the block item is accepted too.
        class_1792 originalBlockItem = state.method_26204().method_8389();
        if (originalBlockItem != class_1802.field_8162) {
            paymentItems.add(originalBlockItem);
        }

        return List.copyOf(paymentItems);
    }

    /**
     * Each queued check is evaluated exactly once and the list is cleared at the end. A use that
     * fails a condition is never retried.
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

            // Skip uses that did not change the block or placed something other than the held block.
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

            int delay = MIN_RETURN_DELAY_TICKS
                + level.method_8409().method_43048(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);

            // A scheduled disappearance replaces any restoration pending at the same key.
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
     * A due disappearance reverts the position to previousState only when the player is in that
     * level, is not looking at the block, and has every screen closed. Otherwise it waits until
     * expiry. The entry is dropped when the block no longer equals the placed state.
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
            if (!level.method_22340(pos) || !level.method_8320(pos).equals(pending.placedState())) {
                iterator.remove();
                continue;
            }

            boolean expired = serverTicks >= pending.expireAfterTick();
            boolean safeToRemove = player.method_51469() == level
                && !isLookingAt(player, pos)
                && hasClosedAllInventories(player);

            if (!safeToRemove) {
                if (expired) {
                    iterator.remove();
                }
                continue;
            }

            // The one-item stack goes into random storage when it fits; otherwise it goes through
            // player.method_7328.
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
     * Measures from the eye position to the block centre. Example: a block straight ahead gives a
     * dot product of 1, a block 80° off gives about 0.17, which is below 0.2588, so it is not
     * seen; an eye sitting inside the centre counts as looking.
     */
    private static boolean isLookingAt(class_3222 player, class_2338 pos) {
        class_243 eyePos = player.method_33571();
        class_243 toBlock = class_243.method_24953(pos).method_1020(eyePos);

        if (toBlock.method_1027() < 0.0001) {
            return true;
        }

        class_243 lookDirection = player.method_5720();
        return lookDirection.method_1026(toBlock.method_1029()) >= LOOK_CONE_DOT_PRODUCT;
    }

    /**
     * The block's box grown by one on every side is a 3×3×3 region; any player in the same level
     * whose box intersects it blocks the restoration, so the block never appears on top of
     * someone.
     */
    private static boolean isAnyPlayerWithinSafetyRadius(MinecraftServer server, class_3218 level, class_2338 pos) {
        class_238 blockSafetyVolume = new class_238(pos).method_1014(1.0);

        for (class_3222 nearbyPlayer : server.method_3760().method_14571()) {
            if (nearbyPlayer.method_51469() == level && nearbyPlayer.method_5829().method_994(blockSafetyVolume)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first slot from 0 to 35 holding any accepted item, then checks slot 40, and
     * returns -1 when there is none; this fixed scan order decides which stack pays.
     */
    private static int findItemSlot(class_3222 player, List<class_1792> acceptedItems) {
        // Hotbar and main inventory first, then the offhand slot.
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
     * Shrinks the stack in place, then marks the inventory changed and syncs the open handler.
     */
    private static void consumeOne(class_3222 player, int slot) {
        player.method_31548().method_5438(slot).method_7934(1);
        player.method_31548().method_5431();
        player.field_7512.method_7623();
    }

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
     * returnAfterTick is when the restoration first becomes eligible; expireAfterTick is when a
     * still-blocked restoration is dropped.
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
     * Captured at use time and judged one tick later; returnedStack is a single-item copy handed
     * back if the block disappears.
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
     * placedState must still be present at the key for the revert to happen; previousState is what
     * gets written back.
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
     * handler identifies the open menu instance; the two lists are the before-snapshots that
     * queueContainerReturns compares against.
     */
    private record ContainerSession(
        class_1703 handler,
        class_1263 inventory,
        List<class_1799> containerBefore,
        List<class_1799> storageBefore
    ) {
    }

    /**
     * Holds a live reference to the container, which is why processPendingContainerReturns checks
     * block-entity removal and the item count before taking anything.
     */
    private record PendingContainerReturn(
        UUID playerUuid,
        class_1263 inventory,
        class_1799 returningStack,
        long returnAfterTick
    ) {
    }
}
