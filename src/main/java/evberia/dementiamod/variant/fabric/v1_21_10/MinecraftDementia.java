/*
 * Applies random "dementia" effects on the server to players on an assignment list: broken blocks
 * may come back, placed blocks may vanish and return their item, killed mobs may respawn behind
 * the killer, storage stacks swap, completed advancements get revoked, nearby blocks get mined
 * into the inventory, and items put into chests or barrels may drift back out. Event hooks
 * (onBlockBreak, onUseItemOnBlock, onLivingDeath) and the per-tick entry point tick fill static
 * queues and per-player schedule maps keyed by UUID. Every due time is measured against the one
 * serverTicks counter. Hooks read the config field directly, so initialize must run before any of
 * them. onServerStopped empties every queue and resets the counter together.
 */
package evberia.dementiamod.variant.fabric.v1_21_10;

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

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

public final class MinecraftDementia {
    public static final String MOD_ID = "minecraftdementia";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Set by initialize and handed to package code through configDirectory(); null until
     * initialize runs.
     */
    private static Path configDirectory;
    /**
     * The active configuration that every hook and tick step reads. applyConfig replaces it as a
     * whole, and getConfigSnapshot hands out copies of it. It is null until initialize or the
     * first snapshot loads it.
     */
    private static DementiaConfig config;
    /**
     * Radius of the sphere used for self-mining. Offsets are drawn in [-5, 5] on each axis and
     * kept only when their squared length is at most 25.
     */
    private static final int RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS = 5;
    /**
     * How many random offsets one self-mining event may try. The event stops at the first position
     * that passes every check, whether or not the break then succeeds.
     */
    private static final int RANDOM_BLOCK_SELECTION_ATTEMPTS = 32;
    /**
     * Together with the maximum below, the respawn search tries 3, 4 and then 5 blocks behind the
     * player along the horizontal look direction.
     */
    private static final int MOB_RESPAWN_MIN_DISTANCE_BLOCKS = 3;
    private static final int MOB_RESPAWN_MAX_DISTANCE_BLOCKS = 5;
    /**
     * Delays are drawn from 40 to 160 ticks inclusive. 160 is also the expiry window measured from
     * scheduling, so an entry due after d ticks keeps retrying for 160 - d ticks. For example, d =
     * 100 leaves 60 ticks of retries.
     */
    private static final int MIN_RETURN_DELAY_TICKS = 40;
    private static final int MAX_RETURN_DELAY_TICKS = 160;
    /**
     * Storage slots run from this value up to 35. copyPlayerStorage, random insertion and stack
     * shifting all use that same range, so they agree on slot indices.
     */
    private static final int FIRST_STORAGE_SLOT = net.minecraft.class_1661.method_7368();
    private static final int LAST_STORAGE_SLOT_EXCLUSIVE = 36;
    /**
     * About 0.2588. A block counts as looked at when the angle between the look vector and the
     * direction to the block is at most 75 degrees, which makes a 150-degree cone.
     */
    private static final double LOOK_CONE_DOT_PRODUCT = Math.cos(Math.toRadians(75.0D));
    /**
     * An advancement with at least one criterion whose trigger is in this set is never chosen for
     * forgetting.
     */
    private static final Set<net.minecraft.class_179<?>> PASSIVE_ADVANCEMENT_TRIGGERS = Set.of(
            net.minecraft.class_174.field_1184,
            net.minecraft.class_174.field_1187,
            net.minecraft.class_174.field_1194,
            net.minecraft.class_174.field_1180,
            net.minecraft.class_174.field_1195,
            net.minecraft.class_174.field_1193,
            net.minecraft.class_174.field_33872,
            net.minecraft.class_174.field_1200,
            net.minecraft.class_174.field_1211,
            net.minecraft.class_174.field_35013,
            net.minecraft.class_174.field_35014,
            net.minecraft.class_174.field_21628,
            net.minecraft.class_174.field_19250,
            net.minecraft.class_174.field_19251
    );
    /**
     * At most one restoration per dimension and position. Scheduling a restoration removes any
     * disappearance at the same key, and scheduling a disappearance does the reverse, so the two
     * maps never fight over one block.
     */
    private static final Map<RestorationKey, PendingRestoration> PENDING_RESTORATIONS = new HashMap<>();
    private static final Map<RestorationKey, PendingDisappearance> PENDING_DISAPPEARANCES = new HashMap<>();
    /**
     * Filled by onUseItemOnBlock and drained and cleared at the start of the next tick, by which
     * time the placed block can be seen in the level.
     */
    private static final List<PlacementCheck> PLACEMENT_CHECKS = new ArrayList<>();
    /**
     * At most one open chest or barrel session per player. It holds snapshots taken when the menu
     * was first seen.
     */
    private static final Map<UUID, ContainerSession> CONTAINER_SESSIONS = new HashMap<>();
    private static final List<PendingContainerReturn> PENDING_CONTAINER_RETURNS = new ArrayList<>();
    /**
     * Next due tick of the storage-shift effect for each player. An entry is created on the first
     * tick the player is processed and removed by clearQueuedEffects.
     */
    private static final Map<UUID, Long> NEXT_INVENTORY_SHIFT = new HashMap<>();
    private static final Map<UUID, Long> NEXT_ADVANCEMENT_FORGET = new HashMap<>();
    private static final Map<UUID, Long> NEXT_RANDOM_BLOCK_MINE = new HashMap<>();
    /**
     * UUIDs whose client has reported an open inventory screen. This is checked alongside the
     * server-side handler in hasClosedAllInventories.
     */
    private static final Set<UUID> CLIENT_OPEN_INVENTORIES = new HashSet<>();
    /**
     * Increases by one per tick and is compared with every stored due time. It is reset only
     * together with all the queues, so no stored time outlives the counter it refers to.
     */
    private static long serverTicks;

    private MinecraftDementia() {
    }

    /**
     * Stores the directory, then loads the config and the player assignments in that order.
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
     * Synchronized with applyConfig and loads lazily if initialize has not run. Callers get a
     * copy, so their edits do not reach the active config until they pass it to applyConfig.
     */
    public static synchronized DementiaConfig getConfigSnapshot() {
        if (config == null) {
            config = DementiaConfig.load();
        }
        return config.copy();
    }

    /**
     * Saves before swapping in the new config, so if save throws, the active config stays
     * unchanged. Storing a copy keeps later changes to the caller's object out of the active
     * config.
     */
    public static synchronized void applyConfig(DementiaConfig newConfig) {
        newConfig.save();
        config = newConfig.copy();
    }

    /**
     * Records what the client reports about its inventory screen. Effects that require closed
     * inventories wait while the UUID is in the set.
     */
    static void setInventoryScreenOpen(net.minecraft.class_3222 player, boolean open) {
        if (open) {
            CLIENT_OPEN_INVENTORIES.add(player.method_5667());
        } else {
            CLIENT_OPEN_INVENTORIES.remove(player.method_5667());
        }
    }

    /**
     * Passes the player's UUID and current name to DementiaPlayerAssignments.registerDefault.
     */
    static void playerJoined(net.minecraft.class_3222 player) {
        DementiaPlayerAssignments.registerDefault(player.method_5667(), player.method_5477().getString());
    }

    /**
     * Registers /dementia add <targets>, /dementia remove <targets> and /dementia list. All three
     * sit behind the requires check at level 2.
     */
    static void registerCommands(CommandDispatcher<net.minecraft.class_2168> dispatcher) {
        dispatcher.register(net.minecraft.class_2170.method_9247("dementia")
                .requires(source -> source.method_9259(2))
                .then(net.minecraft.class_2170.method_9247("add")
                        .then(net.minecraft.class_2170.method_9244("targets", net.minecraft.class_2186.method_9308())
                                .executes(context -> addDementia(context.getSource(), net.minecraft.class_2186.method_9312(context, "targets")))))
                .then(net.minecraft.class_2170.method_9247("remove")
                        .then(net.minecraft.class_2170.method_9244("targets", net.minecraft.class_2186.method_9308())
                                .executes(context -> removeDementia(context.getSource(), net.minecraft.class_2186.method_9312(context, "targets")))))
                .then(net.minecraft.class_2170.method_9247("list")
                        .executes(context -> listDementiaPlayers(context.getSource()))));
    }

    /**
     * Reacts only when the dead entity is a class_1308 and the attacker is a class_3222 who has
     * dementia. The respawn happens when a random float falls below killedMobRespawnBehindChance;
     * a chance of 0.25 passes about one death in four.
     */
    static void onLivingDeath(net.minecraft.class_1297 entity, net.minecraft.class_1297 attacker) {
        if (!(entity instanceof net.minecraft.class_1308 killedMob)) {
            return;
        }
        if (!(attacker instanceof net.minecraft.class_3222 player)) {
            return;
        }
        if (!hasDementia(player) || player.method_59922().method_43057() >= config.killedMobRespawnBehindChance) {
            return;
        }

        spawnKilledMobBehindPlayer(killedMob, player);
    }

    /**
     * Ignores players who fail the method_68878 test, states flagged by method_31709, and states
     * carrying either of the two listed properties. Self-mining and placement checks apply the
     * same filter. The restore roll comes next, using the level's random source.
     */
    static void onBlockBreak(net.minecraft.class_3218 level, net.minecraft.class_3222 player, net.minecraft.class_2338 pos, net.minecraft.class_2680 state) {
        if (!hasDementia(player) || player.method_68878() || state.method_31709()
                || state.method_28498(net.minecraft.class_2741.field_12533)
                || state.method_28498(net.minecraft.class_2741.field_12483)) {
            return;
        }

        if (level.method_8409().method_43057() >= config.minedBlockRestoreChance) {
            return;
        }

        // When neither the drops nor the block's own item gives a payment item, the block can
        // never be paid for, so nothing is scheduled.
        List<net.minecraft.class_1792> paymentItems = getPaymentItems(level, player, pos, state);
        if (paymentItems.isEmpty()) {
            return;
        }

        RestorationKey key = new RestorationKey(level.method_27983(), pos.method_10062());
        scheduleRestoration(level, key, player.method_5667(), state, paymentItems);
    }

    /**
     * Runs before the placement shows in the level, so the state at the target position is
     * captured now as previousState. processPlacementChecks compares it with the state on the next
     * tick to see whether anything was placed.
     */
    static void onUseItemOnBlock(net.minecraft.class_3218 level, net.minecraft.class_3222 player, net.minecraft.class_1750 context, net.minecraft.class_1799 stack) {
        if (!hasDementia(player) || player.method_68878() || !(stack.method_7909() instanceof net.minecraft.class_1747 blockItem)) {
            return;
        }

        net.minecraft.class_2338 pos = context.method_8037().method_10062();
        PLACEMENT_CHECKS.add(new PlacementCheck(
                new RestorationKey(level.method_27983(), pos),
                player.method_5667(),
                blockItem.method_7711(),
                level.method_8320(pos),
                stack.method_46651(1)
        ));
    }

    /**
     * Clears every queue and schedule and resets serverTicks to zero, so due times from the
     * stopped server cannot carry over.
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
     * Counts only the players whose assignment actually changed. The returned result is at least 1
     * even when no player changed.
     */
    private static int addDementia(net.minecraft.class_2168 source, Collection<net.minecraft.class_3222> targets) {
        int changed = 0;
        for (net.minecraft.class_3222 player : targets) {
            if (DementiaPlayerAssignments.add(player.method_5667(), player.method_5477().getString(), config.everyoneAffectedByDefault)) {
                changed++;
            }
        }

        int changedCount = changed;
        source.method_9226(() -> net.minecraft.class_2561.method_43470("Added dementia to " + changedCount + " player(s)."), true);
        return Math.max(changed, 1);
    }

    /**
     * Queued effects are cleared only for players whose assignment actually changed.
     */
    private static int removeDementia(net.minecraft.class_2168 source, Collection<net.minecraft.class_3222> targets) {
        int changed = 0;
        for (net.minecraft.class_3222 player : targets) {
            UUID playerUuid = player.method_5667();
            if (DementiaPlayerAssignments.remove(playerUuid, player.method_5477().getString(), config.everyoneAffectedByDefault)) {
                changed++;
                clearQueuedEffects(playerUuid);
            }
        }

        int changedCount = changed;
        source.method_9226(() -> net.minecraft.class_2561.method_43470("Removed dementia from " + changedCount + " player(s)."), true);
        return Math.max(changed, 1);
    }

    /**
     * Sends the assigned names without broadcasting to other operators.
     */
    private static int listDementiaPlayers(net.minecraft.class_2168 source) {
        List<String> names = DementiaPlayerAssignments.names(config.everyoneAffectedByDefault);
        String message = names.isEmpty()
                ? "No players currently have dementia."
                : "Players with dementia: " + String.join(", ", names);
        source.method_9226(() -> net.minecraft.class_2561.method_43470(message), false);
        return 1;
    }

    private static boolean hasDementia(net.minecraft.class_3222 player) {
        return DementiaPlayerAssignments.contains(player.method_5667(), config.everyoneAffectedByDefault);
    }

    /**
     * Drops every pending effect and schedule owned by one player so nothing fires after their
     * dementia is removed. Entries in CLIENT_OPEN_INVENTORIES are left in place.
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
     * Spawns a fresh entity of the killed mob's type behind the player. It is built from the type,
     * not from the dead mob, so the dead mob's own data is not carried over.
     */
    private static void spawnKilledMobBehindPlayer(net.minecraft.class_1308 killedMob, net.minecraft.class_3222 player) {
        net.minecraft.class_3218 level = player.method_51469();
        if (killedMob.method_73183() != level) {
            return;
        }

        // Only the horizontal part of the look direction counts. When the player looks almost
        // straight up or down, its squared length falls below 0.0001 and there is no usable
        // "behind", so nothing spawns.
        net.minecraft.class_243 look = player.method_5720();
        net.minecraft.class_243 horizontalLook = new net.minecraft.class_243(look.field_1352, 0.0D, look.field_1350);
        if (horizontalLook.method_1027() < 0.0001D) {
            return;
        }
        horizontalLook = horizontalLook.method_1029();

        net.minecraft.class_1297 createdEntity = killedMob.method_5864().method_5883(level, net.minecraft.class_3730.field_16467);
        if (!(createdEntity instanceof net.minecraft.class_1308 returningMob)) {
            return;
        }

        // Up to 15 positions are tried: each distance from 3 to 5, with vertical offsets 0, +1,
        // -1, +2 and -2 at each distance. For a player at x = 10, z = 0 looking toward +x, the
        // first try is x = 7, z = 0 at the player's own height.
        int[] verticalOffsets = new int[] { 0, 1, -1, 2, -2 };
        for (int distance = MOB_RESPAWN_MIN_DISTANCE_BLOCKS; distance <= MOB_RESPAWN_MAX_DISTANCE_BLOCKS; distance++) {
            double spawnX = player.method_23317() - horizontalLook.field_1352 * distance;
            double spawnZ = player.method_23321() - horizontalLook.field_1350 * distance;
            for (int verticalOffset : verticalOffsets) {
                double spawnY = player.method_23318() + verticalOffset;
                returningMob.method_5808(spawnX, spawnY, spawnZ, player.method_36454(), 0.0F);
                net.minecraft.class_238 spawnBox = returningMob.method_5829();
                // A position is skipped when the level's space check on the mob's box fails, or
                // when the box touches the player's box grown by one block on every side. If no
                // position passes, the created entity is dropped and never added.
                if (!level.method_8587(returningMob, spawnBox) || spawnBox.method_994(player.method_5829().method_1014(1.0D))) {
                    continue;
                }

                net.minecraft.class_2338 spawnPos = returningMob.method_24515();
                returningMob.method_5943(level, level.method_8404(spawnPos), net.minecraft.class_3730.field_16467, null);
                level.method_8649(returningMob);
                return;
            }
        }
    }

    /**
     * The order matters. Placement checks run first, so they see blocks placed since the last tick
     * and can cancel restorations at the same key before the restoration loop below runs.
     * Disappearances run last.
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

            net.minecraft.class_3218 level = server.method_3847(pending.key().level());
            net.minecraft.class_3222 player = server.method_3760().method_14602(pending.playerUuid());
            // An entry whose owner lost dementia is dropped even if the owner is offline.
            if (!DementiaPlayerAssignments.contains(pending.playerUuid(), config.everyoneAffectedByDefault)) {
                iterator.remove();
                continue;
            }

            // While the level or the player is missing, the entry is kept until its expiry tick.
            if (level == null || player == null) {
                if (serverTicks >= pending.expireAfterTick()) {
                    iterator.remove();
                }
                continue;
            }

            net.minecraft.class_2338 pos = pending.key().pos();
            // When the position fails either the method_22340 or the method_26215 test, the entry
            // is dropped at once instead of waiting.
            if (!level.method_22340(pos) || !level.method_8320(pos).method_26215()) {
                iterator.remove();
                continue;
            }

            boolean expired = serverTicks >= pending.expireAfterTick();
            // Restoration waits while the player is in another level, is looking at the spot, or
            // any player's box is near the block. Once expired, any such blocker drops the entry.
            if (player.method_51469() != level || isLookingAt(player, pos) || isAnyPlayerWithinSafetyRadius(server, level, pos)) {
                if (expired) {
                    iterator.remove();
                }
                continue;
            }

            // Payment is looked for in the inventory when the block returns, not when it was
            // broken. With no matching item, the entry waits until it expires.
            int paymentSlot = findItemSlot(player, pending.paymentItems());
            if (paymentSlot == -1) {
                if (expired) {
                    iterator.remove();
                }
                continue;
            }

            net.minecraft.class_2680 state = pending.state();
            if (!state.method_26184(level, pos)) {
                iterator.remove();
                continue;
            }

            // Flag 3 is passed to the set call. The payment item is consumed only if the set
            // succeeds, but the entry is removed either way.
            if (level.method_8652(pos, state, 3)) {
                consumeOne(player, paymentSlot);
            }
            iterator.remove();
        }

        processPendingDisappearances(server);
    }

    /**
     * delay = 40 + nextInt(121), which falls between 40 and 160. Scheduled at tick 1000 with a
     * roll of 30, the entry is due at 1070 and expires at 1160.
     */
    private static void scheduleRestoration(net.minecraft.class_3218 level, RestorationKey key, UUID playerId, net.minecraft.class_2680 state, List<net.minecraft.class_1792> paymentItems) {
        int delay = MIN_RETURN_DELAY_TICKS + level.method_8409().method_43048(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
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
     * The first tick a player is seen only sets a due time and does not roll. When the due time
     * passes, the chance is rolled once and the next time is drawn whether or not an advancement
     * was forgotten.
     */
    private static void processAdvancementForgetting(MinecraftServer server) {
        for (net.minecraft.class_3222 player : server.method_3760().method_14571()) {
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
     * A candidate must have a non-empty comp_1913 value, have no passive-trigger criterion, report
     * done through method_740, and have at least one obtained criterion. One candidate is then
     * picked uniformly.
     */
    private static void forgetRandomCompletedAdvancement(MinecraftServer server, net.minecraft.class_3222 player) {
        net.minecraft.class_2985 tracker = player.method_14236();
        List<net.minecraft.class_8779> completedAdvancements = new ArrayList<>();

        for (net.minecraft.class_8779 advancement : server.method_3851().method_12893()) {
            if (advancement.comp_1920().comp_1913().isEmpty() || hasPassiveCriterion(advancement)) {
                continue;
            }

            net.minecraft.class_167 progress = tracker.method_12882(advancement);
            if (progress.method_740() && progress.method_734().iterator().hasNext()) {
                completedAdvancements.add(advancement);
            }
        }

        if (completedAdvancements.isEmpty()) {
            return;
        }

        net.minecraft.class_8779 forgotten = completedAdvancements.get(player.method_59922().method_43048(completedAdvancements.size()));
        // The obtained criteria are copied into a list before any are revoked, so revoking does
        // not change the sequence being iterated.
        List<String> completedCriteria = new ArrayList<>();
        for (String criterion : tracker.method_12882(forgotten).method_734()) {
            completedCriteria.add(criterion);
        }

        for (String criterion : completedCriteria) {
            tracker.method_12883(forgotten, criterion);
        }
    }

    private static boolean hasPassiveCriterion(net.minecraft.class_8779 advancement) {
        return advancement.comp_1920().comp_1915().values().stream()
                .anyMatch(criterion -> PASSIVE_ADVANCEMENT_TRIGGERS.contains(criterion.comp_1923()));
    }

    /**
     * A player with an open inventory is skipped without changing their stored due time. If that
     * time passed while the inventory was open, the effect rolls on the first tick after it
     * closes.
     */
    private static void processRandomBlockSelfMining(MinecraftServer server) {
        for (net.minecraft.class_3222 player : server.method_3760().method_14571()) {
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
     * Offsets are drawn in an 11 by 11 by 11 cube and rejected outside the sphere. For example,
     * (4, 3, 1) gives 26 > 25 and is rejected, while (3, 4, 0) gives exactly 25 and is kept. If
     * all 32 attempts are rejected, nothing is mined.
     */
    private static void mineRandomNearbyBlock(net.minecraft.class_3222 player) {
        net.minecraft.class_3218 level = player.method_51469();
        net.minecraft.class_2338 center = player.method_24515();
        int radius = RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS;

        for (int attempt = 0; attempt < RANDOM_BLOCK_SELECTION_ATTEMPTS; attempt++) {
            int offsetX = player.method_59922().method_43048(radius * 2 + 1) - radius;
            int offsetY = player.method_59922().method_43048(radius * 2 + 1) - radius;
            int offsetZ = player.method_59922().method_43048(radius * 2 + 1) - radius;
            if (offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ > radius * radius) {
                continue;
            }

            net.minecraft.class_2338 pos = center.method_10069(offsetX, offsetY, offsetZ);
            // Besides the loaded check, the position must pass the method_8505 test for this
            // player and must be outside the player's look cone, so the block disappears unseen.
            if (!level.method_22340(pos) || !level.method_8505(player, pos) || isLookingAt(player, pos)) {
                continue;
            }

            net.minecraft.class_2680 state = level.method_8320(pos);
            // Skips states that fail method_26215, have a method_26214 value below zero, or match
            // the same block-entity and property filter used for breaking and placing.
            if (state.method_26215() || state.method_26214(level, pos) < 0.0F
                    || state.method_31709()
                    || state.method_28498(net.minecraft.class_2741.field_12533)
                    || state.method_28498(net.minecraft.class_2741.field_12483)) {
                continue;
            }

            // Drops are computed with the player's main-hand stack, as if the player had broken
            // the block. Empty stacks are removed before any checks run.
            List<net.minecraft.class_1799> drops = net.minecraft.class_2248.method_9609(
                    state,
                    level,
                    pos,
                    null,
                    player,
                    player.method_6047()
            );

            drops = drops.stream()
                    .filter(stack -> !stack.method_7960())
                    .map(net.minecraft.class_1799::method_7972)
                    .toList();

            // The block is removed only when all of its drops can be stored, so the player never
            // loses items to a full inventory.
            if (drops.isEmpty() || !canFitAllInPlayerStorage(player, drops)) {
                continue;
            }

            // The false argument is passed to method_8650. Drops are added only if removal
            // succeeds, and the method returns after this candidate in every case.
            if (level.method_8650(pos, false)) {
                for (net.minecraft.class_1799 drop : drops) {
                    insertIntoRandomPlayerStorage(player, drop);
                }
                player.method_31548().method_5431();
                player.field_7512.method_7623();
            }
            return;
        }
    }

    /**
     * Simulates insertion on a copy of storage. Each drop first tops up matching partial stacks,
     * then fills empty slots, and room used by one drop is gone for the next. For example, with
     * one empty slot and a stack of 60, two drops of 64 fail: the first fills 4 plus the empty
     * slot, leaving no room for the second.
     */
    private static boolean canFitAllInPlayerStorage(net.minecraft.class_3222 player, List<net.minecraft.class_1799> insertedStacks) {
        List<net.minecraft.class_1799> simulatedStorage = copyPlayerStorage(player);

        for (net.minecraft.class_1799 inserted : insertedStacks) {
            net.minecraft.class_1799 remaining = inserted.method_7972();

            for (net.minecraft.class_1799 stored : simulatedStorage) {
                if (stored.method_7960()
                        || !net.minecraft.class_1799.method_31577(stored, remaining)
                        || stored.method_7947() >= stored.method_7914()) {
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
     * Shuffles the storage slot list with a Fisher–Yates pass using the player's random source.
     * Then it merges into matching partial stacks and fills empty slots, both in that random
     * order. Callers check that the stack fits before calling this.
     */
    private static void insertIntoRandomPlayerStorage(net.minecraft.class_3222 player, net.minecraft.class_1799 insertedStack) {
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
            net.minecraft.class_1799 stored = player.method_31548().method_5438(slot);
            if (stored.method_7960()
                    || !net.minecraft.class_1799.method_31577(stored, insertedStack)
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
     * Container sessions are tracked on every tick, even while inventories are open. Stack
     * shifting is rolled only when all inventories are closed. Pending container returns for all
     * players are processed after the loop.
     */
    private static void processHiddenInventoryEffects(MinecraftServer server) {
        for (net.minecraft.class_3222 player : server.method_3760().method_14571()) {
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
     * A session ends when the player's current handler is no longer the one it started with; its
     * returns are queued at that point. A new session can start on the same tick, so switching
     * straight from one chest to another is handled.
     */
    private static void trackContainerSession(net.minecraft.class_3222 player) {
        UUID playerUuid = player.method_5667();
        ContainerSession session = CONTAINER_SESSIONS.get(playerUuid);
        net.minecraft.class_1703 currentHandler = player.field_7512;

        if (session != null && currentHandler != session.handler()) {
            queueContainerReturns(player, session);
            CONTAINER_SESSIONS.remove(playerUuid);
        }

        if (CONTAINER_SESSIONS.containsKey(playerUuid)
                || !(currentHandler instanceof net.minecraft.class_1707 chestMenu)
                || !isChestOrBarrelInventory(chestMenu.method_7629())) {
            return;
        }

        // Snapshots of the container and of the player's storage are taken on the first tick the
        // chest menu is seen. queueContainerReturns later compares against them.
        CONTAINER_SESSIONS.put(playerUuid, new ContainerSession(
                chestMenu,
                chestMenu.method_7629(),
                copyInventory(chestMenu.method_7629()),
                copyPlayerStorage(player)
        ));
    }

    /**
     * Only these three inventory classes count, so other menus of the same class_1707 type start
     * no session.
     */
    private static boolean isChestOrBarrelInventory(net.minecraft.class_1263 inventory) {
        return inventory instanceof net.minecraft.class_2595
                || inventory instanceof net.minecraft.class_3719
                || inventory instanceof net.minecraft.class_1258;
    }

    /**
     * Each distinct item type in the container is handled once. deposited is the container's net
     * gain and removedFromStorage is the storage's net loss; only the smaller counts. For example,
     * a container going from 10 to 42 stone while storage drops from 50 to 20 gives min(32, 30) =
     * 30. The return count is then between 1 and min(30, max stack size).
     */
    private static void queueContainerReturns(net.minecraft.class_3222 player, ContainerSession session) {
        List<net.minecraft.class_1799> containerAfter = copyInventory(session.inventory());
        List<net.minecraft.class_1799> storageAfter = copyPlayerStorage(player);
        // Holds single-item copies of the types already handled, so a type spread over several
        // slots is counted only once.
        List<net.minecraft.class_1799> handledTypes = new ArrayList<>();

        for (net.minecraft.class_1799 candidate : containerAfter) {
            if (candidate.method_7960() || containsMatchingStack(handledTypes, candidate)) {
                continue;
            }

            handledTypes.add(candidate.method_46651(1));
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
                    serverTicks + randomDelay(player)
            ));
        }
    }

    /**
     * Returns wait without any expiry while the player is offline or has an inventory open. A
     * return is dropped when its owner loses dementia, when the block entity fails the
     * method_11015 test, when the container no longer holds the full amount, or when the player's
     * storage lacks room.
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

            net.minecraft.class_3222 player = server.method_3760().method_14602(pending.playerUuid());
            if (player == null || !hasClosedAllInventories(player)) {
                continue;
            }

            net.minecraft.class_1799 returningStack = pending.returningStack();
            if ((pending.inventory() instanceof net.minecraft.class_2586 blockEntity && blockEntity.method_11015())
                    || countMatching(pending.inventory(), returningStack) < returningStack.method_7947()
                    || !canFitInPlayerStorage(player, returningStack)) {
                iterator.remove();
                continue;
            }

            // The stack is taken from the container before a copy goes into storage, and both
            // sides are marked changed. The player's own handler is then synced so the client sees
            // the move.
            removeMatching(pending.inventory(), returningStack);
            insertIntoPlayerStorage(player, returningStack.method_7972());
            pending.inventory().method_5431();
            player.method_31548().method_5431();
            player.field_7498.method_7623();
            iterator.remove();
        }
    }

    /**
     * Picks a random occupied slot as the source and any storage slot as the target, which may be
     * empty. When the target equals the source, it moves to the next slot, wrapping from the last
     * storage slot back to the first. The two stacks are then swapped.
     */
    private static void moveOneRandomStorageStack(net.minecraft.class_3222 player) {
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

        net.minecraft.class_1799 sourceStack = player.method_31548().method_5438(sourceSlot);
        net.minecraft.class_1799 targetStack = player.method_31548().method_5438(targetSlot);
        player.method_31548().method_5447(sourceSlot, targetStack);
        player.method_31548().method_5447(targetSlot, sourceStack);
        player.method_31548().method_5431();
        player.field_7498.method_7623();
    }

    /**
     * Both conditions must hold: the server's current handler is the player's own, and the client
     * has not reported an open inventory screen.
     */
    private static boolean hasClosedAllInventories(net.minecraft.class_3222 player) {
        return player.field_7512 == player.field_7498
                && !CLIENT_OPEN_INVENTORIES.contains(player.method_5667());
    }

    /**
     * 40 + nextInt(121), giving 40 to 160 ticks inclusive from the player's random source.
     */
    private static int randomDelay(net.minecraft.class_3222 player) {
        return MIN_RETURN_DELAY_TICKS + player.method_59922().method_43048(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
    }

    /**
     * A snapshot with one method_7972 result per slot. The list size equals the inventory's slot
     * count, so indices line up with slots.
     */
    private static List<net.minecraft.class_1799> copyInventory(net.minecraft.class_1263 inventory) {
        List<net.minecraft.class_1799> copy = new ArrayList<>(inventory.method_5439());
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            copy.add(inventory.method_5438(slot).method_7972());
        }
        return copy;
    }

    /**
     * Holds only the storage slots in order, so list index 0 is slot FIRST_STORAGE_SLOT.
     */
    private static List<net.minecraft.class_1799> copyPlayerStorage(net.minecraft.class_3222 player) {
        List<net.minecraft.class_1799> copy = new ArrayList<>(LAST_STORAGE_SLOT_EXCLUSIVE - FIRST_STORAGE_SLOT);
        for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
            copy.add(player.method_31548().method_5438(slot).method_7972());
        }
        return copy;
    }

    private static boolean containsMatchingStack(List<net.minecraft.class_1799> stacks, net.minecraft.class_1799 searchedStack) {
        for (net.minecraft.class_1799 stack : stacks) {
            if (net.minecraft.class_1799.method_31577(stack, searchedStack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums the counts of all stacks that match by method_31577, so a type spread over several
     * slots is totalled.
     */
    private static int countMatching(List<net.minecraft.class_1799> stacks, net.minecraft.class_1799 searchedStack) {
        int count = 0;
        for (net.minecraft.class_1799 stack : stacks) {
            if (net.minecraft.class_1799.method_31577(stack, searchedStack)) {
                count += stack.method_7947();
            }
        }
        return count;
    }

    private static int countMatching(net.minecraft.class_1263 inventory, net.minecraft.class_1799 searchedStack) {
        int count = 0;
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            net.minecraft.class_1799 stack = inventory.method_5438(slot);
            if (net.minecraft.class_1799.method_31577(stack, searchedStack)) {
                count += stack.method_7947();
            }
        }
        return count;
    }

    /**
     * Adds up free room: each empty slot contributes the inserted item's maximum stack size, and
     * each matching stack contributes its unused room. It returns true as soon as the total covers
     * the count. Inserting 20 with a matching 50/64 stack (14 room) and then an empty slot (64
     * room) succeeds at the second slot.
     */
    private static boolean canFitInPlayerStorage(net.minecraft.class_3222 player, net.minecraft.class_1799 insertedStack) {
        int capacity = 0;
        for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
            net.minecraft.class_1799 stack = player.method_31548().method_5438(slot);
            if (stack.method_7960()) {
                capacity += insertedStack.method_7914();
            } else if (net.minecraft.class_1799.method_31577(stack, insertedStack)) {
                capacity += Math.max(0, stack.method_7914() - stack.method_7947());
            }

            if (capacity >= insertedStack.method_7947()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes matching items slot by slot until the requested count is met. Callers first check
     * that the inventory holds enough.
     */
    private static void removeMatching(net.minecraft.class_1263 inventory, net.minecraft.class_1799 removedStack) {
        int remaining = removedStack.method_7947();
        for (int slot = 0; slot < inventory.method_5439() && remaining > 0; slot++) {
            net.minecraft.class_1799 stack = inventory.method_5438(slot);
            if (net.minecraft.class_1799.method_31577(stack, removedStack)) {
                int removed = Math.min(remaining, stack.method_7947());
                inventory.method_5434(slot, removed);
                remaining -= removed;
            }
        }
    }

    /**
     * Merges into matching partial stacks, then fills empty slots, both in ascending slot order.
     * Either loop stops as soon as the stack is used up.
     */
    private static void insertIntoPlayerStorage(net.minecraft.class_3222 player, net.minecraft.class_1799 insertedStack) {
        for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE && !insertedStack.method_7960(); slot++) {
            net.minecraft.class_1799 stack = player.method_31548().method_5438(slot);
            if (!stack.method_7960()
                    && net.minecraft.class_1799.method_31577(stack, insertedStack)
                    && stack.method_7947() < stack.method_7914()) {
                int moved = Math.min(insertedStack.method_7947(), stack.method_7914() - stack.method_7947());
                stack.method_7933(moved);
                insertedStack.method_7934(moved);
            }
        }

        for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE && !insertedStack.method_7960(); slot++) {
            if (player.method_31548().method_5438(slot).method_7960()) {
                int moved = Math.min(insertedStack.method_7947(), insertedStack.method_7914());
                player.method_31548().method_5447(slot, insertedStack.method_46651(moved));
                insertedStack.method_7934(moved);
            }
        }
    }

    /**
     * Any item type the broken block would drop can pay for it, plus the block's own item unless
     * that item is field_8162. Insertion order keeps drops first and removes duplicates; the
     * result is an unmodifiable list.
     */
    private static List<net.minecraft.class_1792> getPaymentItems(net.minecraft.class_3218 level, net.minecraft.class_1657 player, net.minecraft.class_2338 pos, net.minecraft.class_2680 state) {
        Set<net.minecraft.class_1792> paymentItems = new LinkedHashSet<>();

        for (net.minecraft.class_1799 drop : net.minecraft.class_2248.method_9609(state, level, pos, null, player, player.method_6047())) {
            if (!drop.method_7960()) {
                paymentItems.add(drop.method_7909());
            }
        }

        net.minecraft.class_1792 originalBlockItem = state.method_26204().method_8389();
        if (originalBlockItem != net.minecraft.class_1802.field_8162) {
            paymentItems.add(originalBlockItem);
        }

        return List.copyOf(paymentItems);
    }

    /**
     * Each check is evaluated exactly once, since the list is cleared afterwards whatever the
     * outcome. A check is skipped when the state did not change, when the block is not the one the
     * item places, or when the block-entity and property filter matches. Only then is the undo
     * chance rolled.
     */
    private static void processPlacementChecks(MinecraftServer server) {
        for (PlacementCheck check : PLACEMENT_CHECKS) {
            if (!DementiaPlayerAssignments.contains(check.playerUuid(), config.everyoneAffectedByDefault)) {
                continue;
            }

            net.minecraft.class_3218 level = server.method_3847(check.key().level());
            if (level == null) {
                continue;
            }

            net.minecraft.class_2338 pos = check.key().pos();
            net.minecraft.class_2680 placedState = level.method_8320(pos);
            if (placedState.equals(check.previousState())
                    || placedState.method_26204() != check.expectedBlock()
                    || placedState.method_31709()
                    || placedState.method_28498(net.minecraft.class_2741.field_12533)
                    || placedState.method_28498(net.minecraft.class_2741.field_12483)) {
                continue;
            }

            if (level.method_8409().method_43057() >= config.placedBlockUndoChance) {
                continue;
            }

            int delay = MIN_RETURN_DELAY_TICKS + level.method_8409().method_43048(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
            // Removes any restoration at this position so the block cannot be both undone and
            // restored.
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
     * Same retry and expiry pattern as restorations, but the block must still match the placed
     * state exactly. Any later change to it cancels the entry.
     */
    private static void processPendingDisappearances(MinecraftServer server) {
        Iterator<PendingDisappearance> iterator = PENDING_DISAPPEARANCES.values().iterator();
        while (iterator.hasNext()) {
            PendingDisappearance pending = iterator.next();
            if (serverTicks < pending.returnAfterTick()) {
                continue;
            }

            net.minecraft.class_3218 level = server.method_3847(pending.key().level());
            net.minecraft.class_3222 player = server.method_3760().method_14602(pending.playerUuid());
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

            net.minecraft.class_2338 pos = pending.key().pos();
            if (!level.method_22340(pos) || !level.method_8320(pos).equals(pending.placedState())) {
                iterator.remove();
                continue;
            }

            boolean expired = serverTicks >= pending.expireAfterTick();
            // Waits while the player is in another level, is looking at the block, or has an
            // inventory open. Once expired, any such blocker drops the entry.
            if (player.method_51469() != level || isLookingAt(player, pos) || !hasClosedAllInventories(player)) {
                if (expired) {
                    iterator.remove();
                }
                continue;
            }

            // The previous state is set back with flag 3, and a copy of the returned item goes
            // into random storage. If it does not fit, method_7328 is used instead so the item is
            // not lost.
            if (level.method_8652(pos, pending.previousState(), 3)) {
                net.minecraft.class_1799 returnedStack = pending.returnedStack().method_7972();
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
     * Measures from the eye position to the point method_24953 gives for the block. A near-zero
     * distance counts as looking. Otherwise the dot product with the normalized direction is
     * compared to cos 75°: a block dead ahead gives 1 and counts, while one directly behind gives
     * -1 and does not.
     */
    private static boolean isLookingAt(net.minecraft.class_3222 player, net.minecraft.class_2338 pos) {
        net.minecraft.class_243 eyePos = player.method_33571();
        net.minecraft.class_243 toBlock = net.minecraft.class_243.method_24953(pos).method_1020(eyePos);
        if (toBlock.method_1027() < 0.0001D) {
            return true;
        }

        net.minecraft.class_243 lookDirection = player.method_5720();
        return lookDirection.method_1026(toBlock.method_1029()) >= LOOK_CONE_DOT_PRODUCT;
    }

    /**
     * Grows the block's box by one on every side, giving a 3 by 3 by 3 region. The owner or any
     * other player in the same level whose box intersects it blocks the restoration.
     */
    private static boolean isAnyPlayerWithinSafetyRadius(MinecraftServer server, net.minecraft.class_3218 level, net.minecraft.class_2338 pos) {
        net.minecraft.class_238 blockSafetyVolume = new net.minecraft.class_238(pos).method_1014(1.0D);
        for (net.minecraft.class_3222 nearbyPlayer : server.method_3760().method_14571()) {
            if (nearbyPlayer.method_51469() == level && nearbyPlayer.method_5829().method_994(blockSafetyVolume)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans from slot 0 upward, which can include slots below FIRST_STORAGE_SLOT, and returns the
     * first slot holding any accepted item. Only after that is slot 40 checked. -1 means no
     * payment is available.
     */
    private static int findItemSlot(net.minecraft.class_3222 player, List<net.minecraft.class_1792> acceptedItems) {
        for (int slot = 0; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
            if (acceptedItems.contains(player.method_31548().method_5438(slot).method_7909())) {
                return slot;
            }
        }

        // Slot 40 is the offhand.
        if (acceptedItems.contains(player.method_31548().method_5438(40).method_7909())) {
            return 40;
        }

        return -1;
    }

    /**
     * Takes one item from the given slot, marks the inventory changed, and syncs the current
     * handler so the client sees the loss.
     */
    private static void consumeOne(net.minecraft.class_3222 player, int slot) {
        player.method_31548().method_5438(slot).method_7934(1);
        player.method_31548().method_5431();
        player.field_7512.method_7623();
    }

    /**
     * Record equality on dimension key and position lets this serve as a map key. Restorations and
     * disappearances at the same spot share it.
     */
    private record RestorationKey(net.minecraft.class_5321<net.minecraft.class_1937> level, net.minecraft.class_2338 pos) {
    }

    private record BreakCheck(RestorationKey key, UUID playerUuid, net.minecraft.class_2680 state, List<net.minecraft.class_1792> paymentItems) {
    }

    /**
     * returnAfterTick is the first tick the block may reappear; expireAfterTick is when failed
     * checks start dropping the entry.
     */
    private record PendingRestoration(RestorationKey key, UUID playerUuid, net.minecraft.class_2680 state, List<net.minecraft.class_1792> paymentItems, long returnAfterTick, long expireAfterTick) {
    }

    /**
     * returnedStack is the single-item copy taken at use time; it is carried into a disappearance
     * if one is scheduled.
     */
    private record PlacementCheck(RestorationKey key, UUID playerUuid, net.minecraft.class_2248 expectedBlock, net.minecraft.class_2680 previousState, net.minecraft.class_1799 returnedStack) {
    }

    private record PendingDisappearance(RestorationKey key, UUID playerUuid, net.minecraft.class_2680 placedState, net.minecraft.class_2680 previousState, net.minecraft.class_1799 returnedStack, long returnAfterTick, long expireAfterTick) {
    }

    /**
     * handler is compared by identity each tick to notice when the menu closes. The two lists are
     * the snapshots taken when the session opened.
     */
    private record ContainerSession(net.minecraft.class_1703 handler, net.minecraft.class_1263 inventory, List<net.minecraft.class_1799> containerBefore, List<net.minecraft.class_1799> storageBefore) {
    }

    /**
     * Has no expiry tick, so an entry waits until its conditions are met or it is dropped.
     */
    private record PendingContainerReturn(UUID playerUuid, net.minecraft.class_1263 inventory, net.minecraft.class_1799 returningStack, long returnAfterTick) {
    }
}
