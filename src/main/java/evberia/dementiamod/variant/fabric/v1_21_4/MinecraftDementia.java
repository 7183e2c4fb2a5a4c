/*
 * Applies gameplay effects to players on the dementia list. Broken blocks can reappear for a price
 * and placed blocks can vanish back into storage. Storage stacks get swapped, items put into
 * chests or barrels can drift back, completed advancements are revoked, nearby blocks are mined
 * into storage, and killed mobs reappear behind the killer. Event hooks only record work or roll a
 * chance; tick advances serverTicks and then runs the placement checks, inventory effects,
 * advancement forgetting, self-mining, restorations and disappearances in that order. All
 * schedules are absolute serverTicks values kept in static maps and lists keyed by player UUID or
 * by dimension plus position, which is why onServerStopped clears them together with the counter.
 */
package evberia.dementiamod.variant.fabric.v1_21_4;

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

public final class MinecraftDementia {
    public static final String MOD_ID = "minecraftdementia";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Set by initialize and returned by configDirectory(); nothing else in this class reads it.
     */
    private static Path configDirectory;
    /**
     * Live settings, read directly by every hook and by tick. Only getConfigSnapshot and
     * applyConfig synchronize, and they hand out or store copy() results rather than this
     * instance.
     */
    private static DementiaConfig config;


    /**
     * Radius of the sphere that mineRandomNearbyBlock samples. With 5, each offset runs from -5 to
     * 5, and points whose squared distance is over 25 are rejected.
     */
    private static final int RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS = 5;
    /**
     * Upper bound on positions tried per self-mining event. If all 32 are rejected, nothing is
     * mined until the player's next scheduled event.
     */
    private static final int RANDOM_BLOCK_SELECTION_ATTEMPTS = 32;
    /**
     * Candidate spawn distances behind the killer run from this value to
     * MOB_RESPAWN_MAX_DISTANCE_BLOCKS inclusive, giving three distances: 3, 4 and 5.
     */
    private static final int MOB_RESPAWN_MIN_DISTANCE_BLOCKS = 3;
    private static final int MOB_RESPAWN_MAX_DISTANCE_BLOCKS = 5;
    /**
     * Every delay here is 40 plus a draw from 0 to 120, so it spans 40 to 160 ticks. MAX also sets
     * expiry: a restoration scheduled at tick 1000 with delay 70 is first tried at 1070 and is
     * dropped if still blocked at 1160.
     */
    private static final int MIN_RETURN_DELAY_TICKS = 40;
    private static final int MAX_RETURN_DELAY_TICKS = 160;
    /**
     * Storage runs from this slot up to 35. Swaps, snapshots and inserts use only this range,
     * while findItemSlot scans from slot 0.
     */
    private static final int FIRST_STORAGE_SLOT = class_1661.method_7368();
    private static final int LAST_STORAGE_SLOT_EXCLUSIVE = 36;
    /**
     * About 0.259. A block counts as looked at when the angle between the look vector and the
     * direction to the block is 75 degrees or less.
     */
    private static final double LOOK_CONE_DOT_PRODUCT = Math.cos(Math.toRadians(75.0D));
    // Advancements granted by any of these triggers are never forgotten.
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
     * Keyed by position, so a second break at the same spot replaces the earlier entry.
     * scheduleRestoration and processPlacementChecks each remove the key from the other map, so a
     * position sits in at most one of this map and PENDING_DISAPPEARANCES.
     */
    private static final Map<RestorationKey, PendingRestoration> PENDING_RESTORATIONS = new HashMap<>();
    private static final Map<RestorationKey, PendingDisappearance> PENDING_DISAPPEARANCES = new HashMap<>();
    /**
     * Filled by onUseItemOnBlock and emptied at the start of the next tick, after each entry has
     * been evaluated once.
     */
    private static final List<PlacementCheck> PLACEMENT_CHECKS = new ArrayList<>();
    /**
     * At most one tracked chest-type session per player. A session lasts from the tick its menu is
     * first seen until the tick the open menu changes.
     */
    private static final Map<UUID, ContainerSession> CONTAINER_SESSIONS = new HashMap<>();
    private static final List<PendingContainerReturn> PENDING_CONTAINER_RETURNS = new ArrayList<>();
    /**
     * Absolute serverTicks at which the next storage swap is due for each player. A missing entry
     * means a fresh random delay is drawn on first sight; the two maps below work the same way.
     */
    private static final Map<UUID, Long> NEXT_INVENTORY_SHIFT = new HashMap<>();
    private static final Map<UUID, Long> NEXT_ADVANCEMENT_FORGET = new HashMap<>();
    private static final Map<UUID, Long> NEXT_RANDOM_BLOCK_MINE = new HashMap<>();
    /**
     * UUIDs whose client reported an open inventory screen through setInventoryScreenOpen.
     * Membership counts as open even when the server-side menu is the player's own.
     */
    private static final Set<UUID> CLIENT_OPEN_INVENTORIES = new HashSet<>();
    /**
     * Ticks since start or since the last onServerStopped. Every scheduled tick in the queues is
     * compared against it.
     */
    private static long serverTicks;

    private MinecraftDementia() {
    }

    /**
     * Must run before any hook or tick, because those read config directly and only
     * getConfigSnapshot loads it lazily.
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
     * Loads the config lazily if nothing has been loaded yet. Callers receive config.copy(), not
     * the live instance, so they can edit it and pass it back through applyConfig.
     */
    public static synchronized DementiaConfig getConfigSnapshot() {
        if (config == null) {
            config = DementiaConfig.load();
        }
        return config.copy();
    }

    /**
     * Saves first, so if save throws, the live config stays as it was. It then stores
     * newConfig.copy(), so later edits to the caller's object do not reach the live settings.
     */
    public static synchronized void applyConfig(DementiaConfig newConfig) {
        newConfig.save();
        config = newConfig.copy();
    }

    /**
     * Backed by a set, so repeated reports of the same state change nothing.
     */
    static void setInventoryScreenOpen(class_3222 player, boolean open) {
        if (open) {
            CLIENT_OPEN_INVENTORIES.add(player.method_5667());
        } else {
            CLIENT_OPEN_INVENTORIES.remove(player.method_5667());
        }
    }

    /**
     * Called on each join. Passes the UUID with the current name, so a renamed player is
     * registered under the new name.
     */
    static void playerJoined(class_3222 player) {
        DementiaPlayerAssignments.registerDefault(player.method_5667(), player.method_5477().getString());
    }

    /**
     * Builds a dementia command with add, remove and list branches, all gated by
     * source.method_9259(2). The add and remove branches take a targets argument that
     * class_2186.method_9312 resolves to a player collection.
     */
    static void registerCommands(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("dementia")
                .requires(source -> source.method_9259(2))
                .then(class_2170.method_9247("add")
                        .then(class_2170.method_9244("targets", class_2186.method_9308())
                                .executes(context -> addDementia(
                                        context.getSource(), class_2186.method_9312(context, "targets")
                                ))))
                .then(class_2170.method_9247("remove")
                        .then(class_2170.method_9244("targets", class_2186.method_9308())
                                .executes(context -> removeDementia(
                                        context.getSource(), class_2186.method_9312(context, "targets")
                                ))))
                .then(class_2170.method_9247("list")
                        .executes(context -> listDementiaPlayers(context.getSource()))));
    }

    /**
     * Only a class_1308 victim killed by an affected class_3222 qualifies. The roll uses the
     * killer's random source and fires when the draw is below killedMobRespawnBehindChance.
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
     * Cheap rejections come first: unaffected players, method_7337 players, states flagged by
     * method_31709 or carrying field_12533 or field_12483, and then the chance roll. A block whose
     * drops and own item yield no payment items is never restored.
     */
    static void onBlockBreak(class_3218 level, class_3222 player, class_2338 pos, class_2680 state) {
        if (!hasDementia(player) || player.method_7337() || state.method_31709()
                || state.method_28498(class_2741.field_12533) || state.method_28498(class_2741.field_12483)
                || level.method_8409().method_43057() >= config.minedBlockRestoreChance) {
            return;
        }

        List<class_1792> paymentItems = getPaymentItems(level, player, pos, state);
        if (paymentItems.isEmpty()) {
            return;
        }

        RestorationKey key = new RestorationKey(level.method_27983(), pos.method_10062());
        scheduleRestoration(level, key, player.method_5667(), state, paymentItems);
    }

    /**
     * Only block items qualify. The check stores the prior state and a one-item copy of the stack,
     * and is judged by processPlacementChecks at the start of the next tick by comparing the state
     * at the position then.
     */
    static void onUseItemOnBlock(class_3218 level, class_3222 player, class_1750 context, class_1799 stack) {
        if (!hasDementia(player) || player.method_7337()
                || !(stack.method_7909() instanceof class_1747 blockItem)) {
            return;
        }

        class_2338 pos = context.method_8037().method_10062();
        PLACEMENT_CHECKS.add(new PlacementCheck(
                new RestorationKey(level.method_27983(), pos),
                player.method_5667(),
                blockItem.method_7711(),
                level.method_8320(pos),
                stack.method_46651(1)
        ));
    }

    /**
     * Stored ticks are absolute and serverTicks restarts at 0. Stale entries left behind would
     * fire at the wrong times on the next run.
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
     * Counts only players whose assignment actually changed. changedCount exists because the
     * feedback lambda needs an effectively final value, and the command result is at least 1 even
     * when nothing changed.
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
     * Each player actually removed also has every queued effect purged, so nothing already
     * scheduled fires after removal.
     */
    private static int removeDementia(class_2168 source, Collection<class_3222> targets) {
        int changed = 0;
        for (class_3222 player : targets) {
            UUID playerUuid = player.method_5667();
            if (DementiaPlayerAssignments.remove(playerUuid, player.method_5477().getString(), config.everyoneAffectedByDefault)) {
                changed++;
                clearQueuedEffects(playerUuid);
            }
        }

        int changedCount = changed;
        source.method_9226(() -> class_2561.method_43470("Removed dementia from " + changedCount + " player(s)."), true);
        return Math.max(changed, 1);
    }

    /**
     * Which names are returned depends on everyoneAffectedByDefault being passed through to
     * DementiaPlayerAssignments.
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
     * Purges every queue and timer for the UUID. An open container session is dropped without
     * queueing any returns for it.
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
     * Spawns a new entity of the victim's type, not the victim itself, behind the player. It gives
     * up when the victim was in another level or when the horizontal part of the look vector has
     * squared length under 0.0001, because a nearly vertical gaze gives no "behind" direction.
     */
    private static void spawnKilledMobBehindPlayer(class_1308 killedMob, class_3222 player) {
        class_3218 level = player.method_51469();
        if (killedMob.method_37908() != level) {
            return;
        }

        class_243 look = player.method_5720();
        class_243 horizontalLook = new class_243(look.field_1352, 0.0D, look.field_1350);
        if (horizontalLook.method_1027() < 0.0001D) {
            return;
        }
        // After normalising, multiplying by distance moves exactly that many blocks horizontally.
        horizontalLook = horizontalLook.method_1029();

        class_1297 createdEntity = killedMob.method_5864().method_5883(level, class_3730.field_16467);
        if (!(createdEntity instanceof class_1308 returningMob)) {
            return;
        }

        // Level ground is tried first, then one block up, one down, two up and two down. Three
        // distances times five offsets gives 15 candidates, and the first acceptable one wins. For
        // a player at x=10 facing +x, the first try is x=7.
        int[] verticalOffsets = {0, 1, -1, 2, -2};
        for (int distance = MOB_RESPAWN_MIN_DISTANCE_BLOCKS; distance <= MOB_RESPAWN_MAX_DISTANCE_BLOCKS; distance++) {
            double spawnX = player.method_23317() - horizontalLook.field_1352 * distance;
            double spawnZ = player.method_23321() - horizontalLook.field_1350 * distance;

            for (int verticalOffset : verticalOffsets) {
                double spawnY = player.method_23318() + verticalOffset;
                returningMob.method_5808(spawnX, spawnY, spawnZ, player.method_36454(), 0.0F);
                class_238 spawnBox = returningMob.method_5829();
                // Rejects spots where method_8587 fails for the mob's box. It also rejects spots
                // where that box intersects the player's box grown by one block on every side, so
                // the mob never spawns touching the player.
                if (!level.method_8587(returningMob, spawnBox)
                        || spawnBox.method_994(player.method_5829().method_1014(1.0D))) {
                    continue;
                }

                class_2338 spawnPos = returningMob.method_24515();
                // The entity is initialised and added only once a spot passes. If all 15
                // candidates fail, the created entity is never added to the level.
                returningMob.method_5943(level, level.method_8404(spawnPos), class_3730.field_16467, null);
                level.method_8649(returningMob);
                return;
            }
        }
    }

    /**
     * The counter increments before anything runs, so entries scheduled during this tick use the
     * new value. Placement checks run before restorations, so a key moved into disappearances this
     * tick is already gone from restorations.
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

            class_3218 level = server.method_3847(pending.key().level());
            class_3222 player = server.method_3760().method_14602(pending.playerUuid());

            // Entries belonging to a player who is no longer affected are dropped before any other
            // check.
            if (!DementiaPlayerAssignments.contains(pending.playerUuid(), config.everyoneAffectedByDefault)) {
                iterator.remove();
                continue;
            }

            // If the player is offline or the level is unavailable, the entry keeps waiting but is
            // dropped once it passes expiry.
            if (level == null || player == null) {
                if (serverTicks >= pending.expireAfterTick()) {
                    iterator.remove();
                }
                continue;
            }

            class_2338 pos = pending.key().pos();
            // Abandoned for good if the position fails method_22340 or its state no longer passes
            // method_26215, meaning something else now occupies the spot.
            if (!level.method_22340(pos) || !level.method_8320(pos).method_26215()) {
                iterator.remove();
                continue;
            }

            boolean expired = serverTicks >= pending.expireAfterTick();
            // The restoration waits while the player is in another level, is looking at the block,
            // or any player is within one block of it. Only expiry ends the wait.
            if (player.method_37908() != level || isLookingAt(player, pos)
                    || isAnyPlayerWithinSafetyRadius(server, level, pos)) {
                if (expired) {
                    iterator.remove();
                }
                continue;
            }

            // Payment is the first slot holding any accepted item. Without one, the entry waits
            // until expiry.
            int paymentSlot = findItemSlot(player, pending.paymentItems());
            if (paymentSlot == -1) {
                if (expired) {
                    iterator.remove();
                }
                continue;
            }

            class_2680 state = pending.state();
            if (!state.method_26184(level, pos)) {
                iterator.remove();
                continue;
            }

            // 3: update neighbours and notify clients
            if (level.method_8652(pos, state, 3)) {
                consumeOne(player, paymentSlot);
            }
            iterator.remove();
        }

        processPendingDisappearances(server);
    }

    /**
     * The delay comes from the level's random source, while expiry is fixed at 160 ticks after
     * now. A draw of exactly 160 makes returnAfterTick equal expireAfterTick, giving a single
     * attempt.
     */
    private static void scheduleRestoration(
            class_3218 level,
            RestorationKey key,
            UUID playerId,
            class_2680 state,
            List<class_1792> paymentItems
    ) {
        int delay = MIN_RETURN_DELAY_TICKS + level.method_8409().method_43048(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
        // A placement that was about to vanish at this key is cancelled, so the break's
        // restoration is the only effect left queued there.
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
     * On first sight a timer is drawn 40 to 160 ticks ahead without acting. When it comes due, the
     * chance is rolled once and the timer is redrawn whatever the roll, so the chance applies per
     * interval, not per tick.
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
     * Candidates are advancements with a non-empty comp_1913, no passive criterion, method_740
     * true, and at least one entry in method_734. One candidate is picked uniformly and every one
     * of those entries is revoked.
     */
    private static void forgetRandomCompletedAdvancement(MinecraftServer server, class_3222 player) {
        class_2985 tracker = player.method_14236();
        List<class_8779> completedAdvancements = new ArrayList<>();

        for (class_8779 advancement : server.method_3851().method_12893()) {
            if (advancement.comp_1920().comp_1913().isEmpty() || hasPassiveCriterion(advancement)) {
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

        class_8779 forgotten = completedAdvancements.get(player.method_59922().method_43048(completedAdvancements.size()));
        // Criterion names are copied first, so revoking through method_12883 does not change the
        // sequence being iterated.
        List<String> completedCriteria = new ArrayList<>();
        for (String criterion : tracker.method_12882(forgotten).method_734()) {
            completedCriteria.add(criterion);
        }
        for (String criterion : completedCriteria) {
            tracker.method_12883(forgotten, criterion);
        }
    }

    /**
     * True when any criterion's comp_1923 trigger is in PASSIVE_ADVANCEMENT_TRIGGERS.
     */
    private static boolean hasPassiveCriterion(class_8779 advancement) {
        return advancement.comp_1920().comp_1915().values().stream()
                .anyMatch(criterion -> PASSIVE_ADVANCEMENT_TRIGGERS.contains(criterion.comp_1923()));
    }

    /**
     * Players with an inventory open are skipped before their timer is examined, so an overdue
     * timer fires on the first tick after they close everything.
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
     * Each attempt samples a cube and keeps only points inside the sphere: (3,3,3) gives 27 > 25
     * and is rejected, while (3,4,0) gives 25 and is kept. A point must also pass method_22340 and
     * method_8505 for the player and must not be looked at.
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
            if (!level.method_22340(pos) || !level.method_8505(player, pos) || isLookingAt(player, pos)) {
                continue;
            }

            class_2680 state = level.method_8320(pos);
            // Skips states for which method_26215 is true, whose method_26214 value is negative,
            // or which carry the same flags onBlockBreak excludes.
            if (state.method_26215() || state.method_26214(level, pos) < 0.0F || state.method_31709()
                    || state.method_28498(class_2741.field_12533) || state.method_28498(class_2741.field_12483)) {
                continue;
            }

            // Drops are computed with the player's method_6047 stack. Empty stacks are filtered
            // out and the rest are copied before being inserted.
            List<class_1799> drops = class_2248.method_9609(state, level, pos, null, player, player.method_6047());
            drops = drops.stream()
                    .filter(stack -> !stack.method_7960())
                    .map(class_1799::method_7972)
                    .toList();
            // A position whose drops are empty or would not all fit uses up an attempt, and the
            // loop moves on to another random position.
            if (drops.isEmpty() || !canFitAllInPlayerStorage(player, drops)) {
                continue;
            }

            // Drops are inserted only when method_8650 reports success. Either way the method
            // returns here, so at most one block is mined per event.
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
     * Simulates on a copy of storage, so each stack sees the room taken by earlier ones. If two
     * drops each need the last empty slot, the first claims it and the second makes this return
     * false. Matching partial stacks are filled first, then empty slots.
     */
    private static boolean canFitAllInPlayerStorage(class_3222 player, List<class_1799> insertedStacks) {
        List<class_1799> simulatedStorage = copyPlayerStorage(player);
        for (class_1799 inserted : insertedStacks) {
            class_1799 remaining = inserted.method_7972();
            for (class_1799 stored : simulatedStorage) {
                if (stored.method_7960() || !class_1799.method_31577(stored, remaining)
                        || stored.method_7947() >= stored.method_7914()) {
                    continue;
                }
                int moved = Math.min(remaining.method_7947(), stored.method_7914() - stored.method_7947());
                stored.method_7933(moved);
                remaining.method_7934(moved);
            }

            for (int slot = 0; slot < simulatedStorage.size() && !remaining.method_7960(); slot++) {
                if (simulatedStorage.get(slot).method_7960()) {
                    // An empty slot takes at most one full stack of the remainder; the rest spills
                    // to later empty slots.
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
     * Shuffles the storage slot indices with Fisher–Yates, then tops up matching partial stacks in
     * that order before filling empty slots in the same order. Anything that does not fit stays in
     * insertedStack, so callers check capacity first.
     */
    private static void insertIntoRandomPlayerStorage(class_3222 player, class_1799 insertedStack) {
        List<Integer> slots = new ArrayList<>();
        for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
            slots.add(slot);
        }
        for (int index = slots.size() - 1; index > 0; index--) {
            // The draw covers 0 through index inclusive, so every position, including staying put,
            // is equally likely.
            int swapIndex = player.method_59922().method_43048(index + 1);
            int oldValue = slots.get(index);
            slots.set(index, slots.get(swapIndex));
            slots.set(swapIndex, oldValue);
        }

        for (int slot : slots) {
            class_1799 stored = player.method_31548().method_5438(slot);
            if (stored.method_7960() || !class_1799.method_31577(stored, insertedStack)
                    || stored.method_7947() >= stored.method_7914()) {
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
     * Container tracking runs even while a screen is open, because that is when chest sessions
     * start and end. Storage swaps happen only when everything is closed, and pending container
     * returns are processed once after the loop.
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
     * A session ends once the open menu is no longer the recorded handler, and its returns are
     * queued then. In the same call a new session can start, so switching straight to another
     * chest is tracked. Snapshots are taken on the tick the menu is first seen.
     */
    private static void trackContainerSession(class_3222 player) {
        UUID playerUuid = player.method_5667();
        ContainerSession session = CONTAINER_SESSIONS.get(playerUuid);
        class_1703 currentHandler = player.field_7512;

        if (session != null && currentHandler != session.handler()) {
            queueContainerReturns(player, session);
            CONTAINER_SESSIONS.remove(playerUuid);
        }

        if (CONTAINER_SESSIONS.containsKey(playerUuid)
                || !(currentHandler instanceof class_1707 chestMenu)
                || !isChestOrBarrelInventory(chestMenu.method_7629())) {
            return;
        }

        CONTAINER_SESSIONS.put(playerUuid, new ContainerSession(
                chestMenu,
                chestMenu.method_7629(),
                copyInventory(chestMenu.method_7629()),
                copyPlayerStorage(player)
        ));
    }

    private static boolean isChestOrBarrelInventory(class_1263 inventory) {
        return inventory instanceof class_2595 || inventory instanceof class_3719 || inventory instanceof class_1258;
    }

    /**
     * Works per distinct item type left in the container. Example: the container went from 10 to
     * 30 stone (20 deposited) and storage from 64 to 50 (14 removed), so 14 are eligible and the
     * return count is 1 to 14.
     */
    private static void queueContainerReturns(class_3222 player, ContainerSession session) {
        List<class_1799> containerAfter = copyInventory(session.inventory());
        List<class_1799> storageAfter = copyPlayerStorage(player);
        List<class_1799> handledTypes = new ArrayList<>();

        for (class_1799 candidate : containerAfter) {
            if (candidate.method_7960() || containsMatchingStack(handledTypes, candidate)) {
                continue;
            }
            // One-item copies in handledTypes stop each type from being counted twice.
            handledTypes.add(candidate.method_46651(1));

            int deposited = countMatching(containerAfter, candidate) - countMatching(session.containerBefore(), candidate);
            int removedFromStorage = countMatching(session.storageBefore(), candidate) - countMatching(storageAfter, candidate);
            int eligibleCount = Math.min(deposited, removedFromStorage);
            // Skipped when there was no net deposit, when storage did not lose that many (the
            // items came from elsewhere), or when the chance roll fails.
            if (eligibleCount <= 0 || player.method_59922().method_43057() >= config.containerItemReturnChance) {
                continue;
            }

            // Capped at one max stack, so the return is a single stack of 1 to maxReturn items.
            int maxReturn = Math.min(eligibleCount, candidate.method_7914());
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
     * Entries for unaffected players are dropped even before they are due. Due entries wait, with
     * no expiry, while the player is offline or has an inventory open.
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
                continue;
            }

            class_1799 returningStack = pending.returningStack();
            // Cancelled when the inventory is a class_2586 with method_11015 true, when the
            // container no longer holds the full count, or when storage cannot take the stack.
            if ((pending.inventory() instanceof class_2586 blockEntity && blockEntity.method_11015())
                    || countMatching(pending.inventory(), returningStack) < returningStack.method_7947()
                    || !canFitInPlayerStorage(player, returningStack)) {
                iterator.remove();
                continue;
            }

            // Items leave container slots in order and enter storage in slot order. A copy is
            // inserted, so the queued stack itself is never reduced.
            removeMatching(pending.inventory(), returningStack);
            insertIntoPlayerStorage(player, returningStack.method_7972());
            pending.inventory().method_5431();
            player.method_31548().method_5431();
            player.field_7498.method_7623();
            iterator.remove();
        }
    }

    /**
     * Swaps a random occupied storage slot with a random storage slot, which may be empty; in that
     * case the stack simply moves. If the draw hits the source, the target shifts one slot forward
     * and wraps, so a collision on slot 35 lands on FIRST_STORAGE_SLOT.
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
     * Both must hold: the server-side menu is the player's own, and the client has not reported a
     * screen open.
     */
    private static boolean hasClosedAllInventories(class_3222 player) {
        return player.field_7512 == player.field_7498
                && !CLIENT_OPEN_INVENTORIES.contains(player.method_5667());
    }

    /**
     * Uses the player's random source: 40 plus 0 to 120, so 40 to 160 ticks.
     */
    private static int randomDelay(class_3222 player) {
        return MIN_RETURN_DELAY_TICKS + player.method_59922().method_43048(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
    }

    /**
     * Copies each slot, so later changes to the live container do not alter the snapshot.
     */
    private static List<class_1799> copyInventory(class_1263 inventory) {
        List<class_1799> copy = new ArrayList<>(inventory.method_5439());
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            copy.add(inventory.method_5438(slot).method_7972());
        }
        return copy;
    }

    /**
     * Index 0 of the result is FIRST_STORAGE_SLOT, matching the order insertIntoPlayerStorage
     * fills.
     */
    private static List<class_1799> copyPlayerStorage(class_3222 player) {
        List<class_1799> copy = new ArrayList<>(LAST_STORAGE_SLOT_EXCLUSIVE - FIRST_STORAGE_SLOT);
        for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
            copy.add(player.method_31548().method_5438(slot).method_7972());
        }
        return copy;
    }

    /**
     * Matching uses method_31577, the same comparison as the counting and insert helpers.
     */
    private static boolean containsMatchingStack(List<class_1799> stacks, class_1799 searchedStack) {
        for (class_1799 stack : stacks) {
            if (class_1799.method_31577(stack, searchedStack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums the counts of every stack that method_31577 matches, across all entries.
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
     * Adds a full max stack for each empty slot and the spare room of each matching slot, stopping
     * as soon as the total covers the count. Inserting 20 with a matching slot at 60 of 64 and a
     * later empty slot gives 4, then 68, so the result is true. It considers only this single
     * stack.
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
     * Takes from matching slots in order until the count is met. If fewer are present it removes
     * what exists, which is why the caller compares countMatching first.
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
     * Deterministic version of insertIntoRandomPlayerStorage: partial matching stacks from the
     * lowest slot first, then empty slots from the lowest.
     */
    private static void insertIntoPlayerStorage(class_3222 player, class_1799 insertedStack) {
        for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE && !insertedStack.method_7960(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (stack.method_7960() || !class_1799.method_31577(stack, insertedStack)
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
     * Distinct drop item types in first-seen order, plus the block's own item unless it is
     * class_1802.field_8162. Any one of these can pay for the restoration.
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
     * Each check is evaluated once. Checks for unaffected players or unavailable levels simply
     * fall away when the list is cleared.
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
            // Skips cases where the state is unchanged, a different block appeared, the result is
            // flagged by method_31709 or either property, or the undo chance roll fails.
            if (placedState.equals(check.previousState())
                    || placedState.method_26204() != check.expectedBlock()
                    || placedState.method_31709()
                    || placedState.method_28498(class_2741.field_12533)
                    || placedState.method_28498(class_2741.field_12483)
                    || level.method_8409().method_43057() >= config.placedBlockUndoChance) {
                continue;
            }

            int delay = MIN_RETURN_DELAY_TICKS + level.method_8409().method_43048(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
            // A restoration pending at this key is cancelled, so only the disappearance remains
            // queued there.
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
     * Follows the same due and expiry pattern as restorations. Here, though, the block must still
     * equal placedState exactly, the player must have everything closed, and no payment is taken.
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
            if (player.method_37908() != level || isLookingAt(player, pos) || !hasClosedAllInventories(player)) {
                if (expired) {
                    iterator.remove();
                }
                continue;
            }

            // 3: update neighbours and notify clients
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
     * Compares the eye-to-block direction with the look vector. A block straight ahead gives a dot
     * of 1 and counts as looked at, while one 90 degrees to the side gives 0 and does not. A block
     * point at the eye itself counts as looked at.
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
     * Grows the block's box by one block on every side and reports any player in the same level
     * whose box intersects it. This blocks restoration onto or right beside any player, not just
     * the breaker.
     */
    private static boolean isAnyPlayerWithinSafetyRadius(MinecraftServer server, class_3218 level, class_2338 pos) {
        class_238 blockSafetyVolume = new class_238(pos).method_1014(1.0D);
        for (class_3222 nearbyPlayer : server.method_3760().method_14571()) {
            if (nearbyPlayer.method_37908() == level && nearbyPlayer.method_5829().method_994(blockSafetyVolume)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans slots 0 to 35 in order, then slot 40, and returns the first slot holding an accepted
     * item, or -1 if none does.
     */
    private static int findItemSlot(class_3222 player, List<class_1792> acceptedItems) {
        for (int slot = 0; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
            if (acceptedItems.contains(player.method_31548().method_5438(slot).method_7909())) {
                return slot;
            }
        }

        // Offhand slot
        if (acceptedItems.contains(player.method_31548().method_5438(40).method_7909())) {
            return 40;
        }

        return -1;
    }

    /**
     * Removes one item from the slot, then marks the inventory changed and syncs the open menu.
     */
    private static void consumeOne(class_3222 player, int slot) {
        player.method_31548().method_5438(slot).method_7934(1);
        player.method_31548().method_5431();
        player.field_7512.method_7623();
    }

    /**
     * Dimension key plus position. Record equality makes the same spot in the same dimension the
     * same map key.
     */
    private record RestorationKey(class_5321<class_1937> level, class_2338 pos) {
    }

    private record BreakCheck(RestorationKey key, UUID playerUuid, class_2680 state, List<class_1792> paymentItems) {
    }

    /**
     * The state to put back, the items that can pay for it, the earliest tick to try, and the tick
     * after which to give up.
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
     * Expected block, prior state, and a one-item copy of the used stack. processPlacementChecks
     * uses these to decide whether the placement happened.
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
     * placedState must still be present to revert to previousState, and returnedStack is copied
     * before each use.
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
     * The handler is compared by identity to detect the session ending; the two lists are
     * snapshots from when it began.
     */
    private record ContainerSession(
            class_1703 handler,
            class_1263 inventory,
            List<class_1799> containerBefore,
            List<class_1799> storageBefore
    ) {
    }

    /**
     * Holds the container by reference, so removal acts on its current contents when the return
     * fires.
     */
    private record PendingContainerReturn(
            UUID playerUuid,
            class_1263 inventory,
            class_1799 returningStack,
            long returnAfterTick
    ) {
    }
}
