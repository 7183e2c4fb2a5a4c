/*
 * Imposes "dementia" effects on chosen players: broken blocks may reappear for a price, placed
 * blocks may vanish back into the inventory, storage stacks get swapped, chest deposits may come
 * back, completed advancements are forgotten, nearby blocks get mined into storage, and killed
 * mobs respawn behind the killer. Event hooks record work in static maps and lists, and tick
 * drives all of it once per server tick by comparing each entry's scheduled tick with the
 * serverTicks counter. The hooks read the config field directly, so initialize or
 * getConfigSnapshot must have loaded it first. Every queued entry rechecks
 * DementiaPlayerAssignments, so removing a player drops their pending work.
 */
package evberia.dementiamod.variant.fabric.v1_21_6;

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
     * Lower bound of the storage range [FIRST_STORAGE_SLOT, 36) that every shuffle, copy, fit
     * check and insert helper uses; storage slot counts are 36 minus this value.
     */
    private static final int FIRST_STORAGE_SLOT = class_1661.method_7368();
    private static final int LAST_STORAGE_SLOT_EXCLUSIVE = 36;
    private static final int RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS = 5;
    private static final int RANDOM_BLOCK_SELECTION_ATTEMPTS = 32;
    /**
     * cos 75° is about 0.259, so isLookingAt treats any block within 75° of the view direction as
     * seen, a cone 150° wide.
     */
    private static final double LOOK_CONE_DOT_PRODUCT = Math.cos(Math.toRadians(75.0D));

    /**
     * An advancement with any criterion on one of these triggers is never picked by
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
     * Every scheduled effect waits 40 to 160 ticks inclusive, and restorations and disappearances
     * expire 160 ticks after being scheduled.
     */
    private static final int MIN_RETURN_DELAY_TICKS = 40;
    private static final int MAX_RETURN_DELAY_TICKS = 160;
    /**
     * Killed mobs are placed 3, 4 or 5 blocks behind the player, nearest first.
     */
    private static final int MOB_RESPAWN_MIN_DISTANCE_BLOCKS = 3;
    private static final int MOB_RESPAWN_MAX_DISTANCE_BLOCKS = 5;

    /**
     * Keyed by dimension and block position, so a second break at the same spot replaces the first
     * entry; scheduling here removes any PENDING_DISAPPEARANCES entry for the key and vice versa,
     * so each position has at most one pending effect.
     */
    private static final Map<RestorationKey, PendingRestoration> PENDING_RESTORATIONS = new HashMap<>();
    private static final Map<RestorationKey, PendingDisappearance> PENDING_DISAPPEARANCES = new HashMap<>();
    /**
     * Filled by onUseItemOnBlock and emptied in full by processPlacementChecks on the next tick,
     * so each placement is judged once after the world has applied it.
     */
    private static final List<PlacementCheck> PLACEMENT_CHECKS = new ArrayList<>();
    /**
     * At most one open chest or barrel session per player, holding before-snapshots of the
     * container and the player's storage.
     */
    private static final Map<UUID, ContainerSession> CONTAINER_SESSIONS = new HashMap<>();
    private static final List<PendingContainerReturn> PENDING_CONTAINER_RETURNS = new ArrayList<>();
    /**
     * These three maps hold the tick at which each player's next roll happens; a missing entry
     * means the player has not been scheduled yet.
     */
    private static final Map<UUID, Long> NEXT_INVENTORY_SHIFT = new HashMap<>();
    private static final Map<UUID, Long> NEXT_ADVANCEMENT_FORGET = new HashMap<>();
    private static final Map<UUID, Long> NEXT_RANDOM_BLOCK_MINE = new HashMap<>();

    /**
     * Players reported by setInventoryScreenOpen; membership makes hasClosedAllInventories false
     * even when the server sees no container open.
     */
    private static final Set<UUID> CLIENT_OPEN_INVENTORIES = new HashSet<>();

    private static Path configDirectory;
    private static DementiaConfig config;
    /**
     * Counter owned by this class, incremented at the start of tick and reset to 0 by
     * onServerStopped; every returnAfterTick and expireAfterTick is measured against it.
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
     * Loads the config on first use if initialize has not run yet; synchronized with applyConfig
     * so the two never interleave.
     */
    public static synchronized DementiaConfig getConfigSnapshot() {
        if (config == null) {
            config = DementiaConfig.load();
        }
        return config.copy();
    }

    /**
     * save runs before the field is replaced, so if saving throws, the live config stays
     * unchanged.
     */
    public static synchronized void applyConfig(DementiaConfig newConfig) {
        newConfig.save();
        config = newConfig.copy();
    }

    /**
     * Fed by client reports; the set is consulted only through hasClosedAllInventories.
     */
    static void setInventoryScreenOpen(class_3222 player, boolean open) {
        if (open) {
            CLIENT_OPEN_INVENTORIES.add(player.method_5667());
        } else {
            CLIENT_OPEN_INVENTORIES.remove(player.method_5667());
        }
    }

    static void playerJoined(class_3222 player) {
        DementiaPlayerAssignments.registerDefault(player.method_5667(), player.method_5477().getString());
    }

    /**
     * Builds /dementia with add <targets>, remove <targets> and list; the requires predicate on
     * the root literal gates all three.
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
     * Only fires for a class_1308 victim killed by a player with dementia, and only when a random
     * roll is below killedMobRespawnBehindChance; with chance 0.25, a roll of 0.1 respawns the mob
     * and 0.3 does not.
     */
    static void onLivingDeath(class_1297 entity, class_1297 attacker) {
        if (!(entity instanceof class_1308 mob)) {
            return;
        }

        if (!(attacker instanceof class_3222 player) || !hasDementia(player)) {
            return;
        }

        if (player.method_59922().method_43057() >= config.killedMobRespawnBehindChance) {
            return;
        }

        spawnKilledMobBehindPlayer(mob, player);
    }

    /**
     * The block-state exclusions here (method_31709 and the two properties) are the same ones
     * processPlacementChecks and mineRandomNearbyBlock apply.
     */
    static void onBlockBreak(class_3218 level, class_3222 player, class_2338 pos, class_2680 state) {
        if (!hasDementia(player) || player.method_68878() || state.method_31709()
                || state.method_28498(class_2741.field_12533) || state.method_28498(class_2741.field_12483)) {
            return;
        }

        if (level.method_8409().method_43057() >= config.minedBlockRestoreChance) {
            return;
        }

        // Payment is computed now, from what the block would drop with the held item, because the
        // state is gone by the time the restoration runs.
        List<class_1792> paymentItems = getPaymentItems(level, player, pos, state);

        // No droppable item and no block item means there is nothing to charge, so no restoration
        // is queued.
        if (paymentItems.isEmpty()) {
            return;
        }

        RestorationKey key = new RestorationKey(level.method_27983(), pos.method_10062());
        scheduleRestoration(level, key, player.method_5667(), state, paymentItems);
    }

    /**
     * Runs before it is known whether the use places a block, so it only records the position's
     * current state and a one-item stack; processPlacementChecks compares against that state on
     * the next tick.
     */
    static void onUseItemOnBlock(class_3218 level, class_3222 player, class_1750 context, class_1799 itemStack) {
        if (!hasDementia(player) || player.method_68878() || !(itemStack.method_7909() instanceof class_1747 blockItem)) {
            return;
        }

        class_2338 placementPos = context.method_8037().method_10062();
        PLACEMENT_CHECKS.add(new PlacementCheck(
                new RestorationKey(level.method_27983(), placementPos),
                player.method_5667(),
                blockItem.method_7711(),
                level.method_8320(placementPos),
                itemStack.method_46651(1)));
    }

    /**
     * Clears every queue and schedule and resets serverTicks, so scheduled ticks from a previous
     * run can't be compared with a restarted counter.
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
     * Counts only players whose assignment actually changed; the command result is at least 1 even
     * when nobody changed.
     */
    private static int addDementia(class_2168 source, Collection<class_3222> players) {
        int changed = 0;

        for (class_3222 player : players) {
            if (DementiaPlayerAssignments.add(player.method_5667(), player.method_5477().getString(), config.everyoneAffectedByDefault)) {
                changed++;
            }
        }

        int changedCount = changed;
        source.method_9226(() -> class_2561.method_43470("Added dementia to " + changedCount + " player(s)."), true);
        return Math.max(changed, 1);
    }

    /**
     * Queued effects are cleared only for players actually removed, so their pending returns and
     * schedules stop at once instead of waiting for the per-entry membership checks.
     */
    private static int removeDementia(class_2168 source, Collection<class_3222> players) {
        int changed = 0;

        for (class_3222 player : players) {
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
     * values().removeIf on the maps removes whole entries; this covers every per-player structure
     * except CLIENT_OPEN_INVENTORIES.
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
     * Creates a fresh entity of the killed mob's type and tries 15 spots, distances 3 to 5 behind
     * the player, each with y offsets 0, +1, -1, +2, -2. A spot is taken when the collision check
     * passes and the mob's box stays clear of the player's box grown by 1. Example: a player at
     * (0, 64, 0) looking along +z tries (0, 64, -3) first, then (0, 65, -3). If no spot fits, the
     * new entity is never added to the level.
     */
    private static void spawnKilledMobBehindPlayer(class_1308 mob, class_3222 player) {
        class_3218 level = player.method_51469();
        // A mob from another level is not respawned, since the spot is computed in the player's
        // level.
        if (mob.method_37908() != level) {
            return;
        }

        class_243 playerLook = player.method_5720();
        class_243 horizontalLook = new class_243(playerLook.field_1352, 0.0D, playerLook.field_1350);
        // Looking nearly straight up or down leaves almost no horizontal direction, so "behind" is
        // undefined and nothing spawns.
        if (horizontalLook.method_1027() < 0.0001D) {
            return;
        }

        horizontalLook = horizontalLook.method_1029();
        class_1297 respawnedEntity = mob.method_5864().method_5883(level, class_3730.field_16467);
        if (!(respawnedEntity instanceof class_1308 returningMob)) {
            return;
        }

        int[] yOffsets = {0, 1, -1, 2, -2};

        for (int distance = MOB_RESPAWN_MIN_DISTANCE_BLOCKS; distance <= MOB_RESPAWN_MAX_DISTANCE_BLOCKS; distance++) {
            double x = player.method_23317() - horizontalLook.field_1352 * distance;
            double z = player.method_23321() - horizontalLook.field_1350 * distance;

            for (int yOffset : yOffsets) {
                double y = player.method_23318() + yOffset;
                // Faces the mob the same way as the player, with pitch 0, before its box is
                // tested.
                returningMob.method_5808(x, y, z, player.method_36454(), 0.0F);

                class_238 spawnedEntityBox = returningMob.method_5829();
                if (!level.method_8587(returningMob, spawnedEntityBox)) {
                    continue;
                }

                if (spawnedEntityBox.method_994(player.method_5829().method_1014(1.0D))) {
                    continue;
                }

                class_2338 spawnPos = returningMob.method_24515();
                // The entity is initialised and added only after a spot passes both checks.
                returningMob.method_5943(level, level.method_8404(spawnPos), class_3730.field_16467, null);
                level.method_8649(returningMob);
                return;
            }
        }
    }

    /**
     * Order matters: placement checks from the previous tick are turned into disappearances first,
     * then storage, advancement and mining effects, then due restorations, and disappearances
     * last. Restorations that are not due yet stay; entries for players no longer assigned are
     * dropped; an offline player or missing level waits until expiry. Example: scheduled at tick
     * 1000 with a delay of 50, the entry is due at 1050 and dropped at 1160 if it still can't run.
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
            // If the spot is unloaded or has been filled since the break, the restoration is
            // abandoned rather than overwriting the new block.
            if (!level.method_22340(pos) || !level.method_8320(pos).method_26215()) {
                iterator.remove();
                continue;
            }

            boolean expired = serverTicks >= pending.expireAfterTick();
            // The block only comes back unseen: the player must be in the same level and not
            // looking at it, and no player may stand within one block of it.
            boolean canRestoreNow = player.method_51469() == level
                    && !isLookingAt(player, pos)
                    && !isAnyPlayerWithinSafetyRadius(server, level, pos);

            if (!canRestoreNow) {
                if (expired) {
                    iterator.remove();
                }
                continue;
            }

            // Without a payment item in slots 0 to 35 or slot 40, the entry keeps waiting until it
            // expires.
            int paymentSlot = findItemSlot(player, pending.paymentItems());
            if (paymentSlot == -1) {
                if (expired) {
                    iterator.remove();
                }
                continue;
            }

            class_2680 state = pending.state();
            // A state that can no longer stand at the spot is dropped at once rather than retried.
            if (!state.method_26184(level, pos)) {
                iterator.remove();
                continue;
            }

            // The payment is taken only when the block write reports success; the entry is removed
            // either way.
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
        // nextInt(121) gives 0..120, so the delay is 40..160 ticks, and expiry at +160 leaves a
        // window of 0 to 120 ticks after the entry becomes due.
        int delay = MIN_RETURN_DELAY_TICKS + level.method_8409().method_43048(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);

        // Dropping a pending disappearance at the same key keeps the position down to one pending
        // effect.
        PENDING_DISAPPEARANCES.remove(key);
        PENDING_RESTORATIONS.put(key, new PendingRestoration(key, playerUuid, state, paymentItems, serverTicks + delay, serverTicks + MAX_RETURN_DELAY_TICKS));
    }

    /**
     * The first time a player is seen only schedules a roll; e.g. seen at tick 500 with delay 90,
     * the roll happens at 590 and the next one 40 to 160 ticks later, whether or not the roll
     * succeeded.
     */
    private static void processAdvancementForgetting(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            if (!hasDementia(player)) {
                continue;
            }

            Long storedNextForget = NEXT_ADVANCEMENT_FORGET.get(player.method_5667());
            long nextForget = storedNextForget == null ? serverTicks + randomDelay(player) : storedNextForget;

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
     * Candidates are advancements whose comp_1913 collection is not empty, with no passive
     * trigger, done according to method_740 and with at least one obtained criterion; one is
     * picked uniformly.
     */
    private static void forgetRandomCompletedAdvancement(MinecraftServer server, class_3222 player) {
        class_2985 advancements = player.method_14236();
        List<class_8779> completedAdvancements = new ArrayList<>();

        for (class_8779 advancement : server.method_3851().method_12893()) {
            if (advancement.comp_1920().comp_1913().isEmpty() || hasPassiveCriterion(advancement)) {
                continue;
            }

            class_167 progress = advancements.method_12882(advancement);
            if (progress.method_740() && progress.method_734().iterator().hasNext()) {
                completedAdvancements.add(advancement);
            }
        }

        if (completedAdvancements.isEmpty()) {
            return;
        }

        class_8779 forgotten = completedAdvancements.get(player.method_59922().method_43048(completedAdvancements.size()));
        // The obtained criteria are copied first so that method_12883 does not alter the
        // collection while it is being iterated.
        List<String> completedCriteria = new ArrayList<>();
        for (String criterion : advancements.method_12882(forgotten).method_734()) {
            completedCriteria.add(criterion);
        }

        for (String criterion : completedCriteria) {
            advancements.method_12883(forgotten, criterion);
        }
    }

    private static boolean hasPassiveCriterion(class_8779 advancement) {
        return advancement.comp_1920().comp_1915().values().stream()
                .anyMatch(criterion -> PASSIVE_ADVANCEMENT_TRIGGERS.contains(criterion.comp_1923()));
    }

    /**
     * Same scheduling as the advancement roll, but a player with any screen open is skipped
     * without touching the schedule.
     */
    private static void processRandomBlockSelfMining(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            if (!hasDementia(player) || !hasClosedAllInventories(player)) {
                continue;
            }

            Long storedNextMine = NEXT_RANDOM_BLOCK_MINE.get(player.method_5667());
            long nextMine = storedNextMine == null ? serverTicks + randomDelay(player) : storedNextMine;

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
     * Makes up to 32 attempts to pick a block within a sphere of radius 5 around the player, then
     * mines the first one that passes every check. Only one removal is attempted per call: once a
     * candidate passes, the method returns whether or not the removal succeeded.
     */
    private static void mineRandomNearbyBlock(class_3222 player) {
        class_3218 level = player.method_51469();
        class_2338 center = player.method_24515();
        int radius = RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS;

        for (int attempt = 0; attempt < RANDOM_BLOCK_SELECTION_ATTEMPTS; attempt++) {
            int x = player.method_59922().method_43048(radius * 2 + 1) - radius;
            int y = player.method_59922().method_43048(radius * 2 + 1) - radius;
            int z = player.method_59922().method_43048(radius * 2 + 1) - radius;

            // Offsets are drawn in [-5, 5] per axis and kept only inside the sphere: (3, 4, 0)
            // gives 25 and passes, while (3, 4, 1) gives 26 and is rejected.
            if (x * x + y * y + z * z > radius * radius) {
                continue;
            }

            class_2338 pos = center.method_10069(x, y, z);
            if (!level.method_22340(pos) || !level.method_8505(player, pos) || isLookingAt(player, pos)) {
                continue;
            }

            class_2680 state = level.method_8320(pos);
            // Also rejects states whose method_26214 value is negative, plus the shared exclusions
            // used when breaking and placing.
            if (state.method_26215() || state.method_26214(level, pos) < 0.0F || state.method_31709()
                    || state.method_28498(class_2741.field_12533) || state.method_28498(class_2741.field_12483)) {
                continue;
            }

            // Drops are computed with the player's held item, then empties are removed and each
            // stack copied before insertion changes their counts.
            List<class_1799> drops = class_2248.method_9609(state, level, pos, null, player, player.method_6047());
            drops = drops.stream()
                    .filter(stack -> !stack.method_7960())
                    .map(class_1799::method_7972)
                    .toList();

            // The block is left alone unless every drop fits into storage, so mining never spills
            // items.
            if (drops.isEmpty() || !canFitAllInPlayerStorage(player, drops)) {
                continue;
            }

            // Drops are inserted only when the removal reports success, and both the inventory and
            // the open handler are then marked for syncing.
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
     * Simulates insertion on copies of storage: each stack first tops up matching partial stacks,
     * then fills empty slots one max stack at a time, and earlier drops use up space for later
     * ones. Example: 70 items of a 64-max type into empty storage take one slot of 64 and one of
     * 6.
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
     * Shuffles the storage slot numbers with a Fisher-Yates pass, tops up matching partial stacks
     * in that order, then fills empty slots in the same order. Callers check fit first; anything
     * that doesn't fit stays in the passed stack, which this method reduces in place.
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
            if (!stored.method_7960() && class_1799.method_31577(stored, insertedStack) && stored.method_7947() < stored.method_7914()) {
                int moved = Math.min(insertedStack.method_7947(), stored.method_7914() - stored.method_7947());
                stored.method_7933(moved);
                insertedStack.method_7934(moved);

                if (insertedStack.method_7960()) {
                    return;
                }
            }
        }

        for (int slot : slots) {
            if (player.method_31548().method_5438(slot).method_7960()) {
                int moved = Math.min(insertedStack.method_7947(), insertedStack.method_7914());
                player.method_31548().method_5447(slot, insertedStack.method_46651(moved));
                insertedStack.method_7934(moved);

                if (insertedStack.method_7960()) {
                    return;
                }
            }
        }
    }

    /**
     * Session tracking runs even with screens open, since that is when deposits happen; the random
     * stack swap runs only with every screen closed. Pending container returns are processed after
     * all players.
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

            Long storedNextShift = NEXT_INVENTORY_SHIFT.get(player.method_5667());
            long nextShift = storedNextShift == null ? serverTicks + randomDelay(player) : storedNextShift;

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
     * A session ends on the first tick the player's current handler is no longer the recorded one,
     * and returns are computed then. Because the old session is removed first, a different chest
     * or barrel opened in the same tick starts a new session straight away, with snapshots taken
     * on the first tick it is seen.
     */
    private static void trackContainerSession(class_3222 player) {
        UUID playerUuid = player.method_5667();
        ContainerSession session = CONTAINER_SESSIONS.get(playerUuid);

        if (session != null && player.field_7512 != session.handler()) {
            queueContainerReturns(player, session);
            CONTAINER_SESSIONS.remove(playerUuid);
        }

        if (!CONTAINER_SESSIONS.containsKey(playerUuid)
                && player.field_7512 instanceof class_1707 chestMenu
                && isChestOrBarrelInventory(chestMenu.method_7629())) {
            CONTAINER_SESSIONS.put(playerUuid, new ContainerSession(
                    chestMenu,
                    chestMenu.method_7629(),
                    copyInventory(chestMenu.method_7629()),
                    copyPlayerStorage(player)));
        }
    }

    /**
     * Only inventories of these three types start a session.
     */
    private static boolean isChestOrBarrelInventory(class_1263 inventory) {
        return inventory instanceof class_2595
                || inventory instanceof class_3719
                || inventory instanceof class_1258;
    }

    /**
     * Works per distinct item type found in the container now: deposited is the container gain,
     * removedFromStorage is the drop in player storage, and the smaller counts as eligible.
     * Example: the container goes 10 to 42 and storage 50 to 20, so 32 deposited, 30 removed, 30
     * eligible. After a successful roll, 1 to min(eligible, max stack) items are queued to come
     * back. Items taken from slots outside the storage range are not counted as removed.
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
     * Unlike restorations, these entries have no expiry: they wait while the player is offline or
     * has a screen open, and are dropped only on removal from dementia, a missing count or a lack
     * of room.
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

            // The removal check requires the full count, so a partial return never happens.
            class_1799 returningStack = pending.returningStack();
            // If the container is no longer in the world or no longer holds the full count, the
            // return is abandoned and nothing is moved.
            if ((pending.inventory() instanceof class_2586 blockEntity && blockEntity.method_11015())
                    || countMatching(pending.inventory(), returningStack) < returningStack.method_7947()) {
                iterator.remove();
                continue;
            }

            // The queued stack must fit whole, otherwise the return is dropped rather than split.
            if (!canFitInPlayerStorage(player, returningStack)) {
                iterator.remove();
                continue;
            }

            // Items are taken from the container before being inserted into storage, lowest slot
            // first, and both sides are marked changed.
            removeMatching(pending.inventory(), returningStack);
            insertIntoPlayerStorage(player, returningStack.method_7972());
            pending.inventory().method_5431();
            player.method_31548().method_5431();
            player.field_7498.method_7623();
            iterator.remove();
        }
    }

    /**
     * Swaps a random occupied storage slot with a random storage slot, which may be empty, so a
     * stack can simply move. If the target equals the source it moves to the next slot, wrapping
     * from 35 back to FIRST_STORAGE_SLOT, so the swap always changes something.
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
     * True only when the server-side current handler is the player's own and the client has not
     * reported a screen open.
     */
    private static boolean hasClosedAllInventories(class_3222 player) {
        return player.field_7512 == player.field_7498 && !CLIENT_OPEN_INVENTORIES.contains(player.method_5667());
    }

    /**
     * Returns 40..160 ticks inclusive, drawn from the player's random source.
     */
    private static int randomDelay(class_3222 player) {
        return MIN_RETURN_DELAY_TICKS + player.method_59922().method_43048(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
    }

    private static List<class_1799> copyInventory(class_1263 inventory) {
        List<class_1799> copy = new ArrayList<>(inventory.method_5439());
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            copy.add(inventory.method_5438(slot).method_7972());
        }
        return copy;
    }

    /**
     * Index 0 of the result matches slot FIRST_STORAGE_SLOT; it is compared index-free through
     * countMatching.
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
     * Sums the counts of all stacks that method_31577 matches with the searched stack, across
     * every slot.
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
     * Adds a full max stack for each empty slot and the headroom of each matching partial stack,
     * returning true as soon as the total covers the count. Unlike canFitAllInPlayerStorage, it
     * handles a single stack and simulates nothing.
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
     * Removes from matching slots lowest first until the stack's count is taken; callers check
     * countMatching first, so the full amount is there.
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
     * Deterministic fill: matching partial stacks from the lowest slot up, then empty slots in the
     * same order; a remainder that doesn't fit stays in the passed stack.
     */
    private static void insertIntoPlayerStorage(class_3222 player, class_1799 insertedStack) {
        for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE && !insertedStack.method_7960(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (!stack.method_7960() && class_1799.method_31577(stack, insertedStack) && stack.method_7947() < stack.method_7914()) {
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
     * Collects the distinct item types the block would drop with the held item, in drop order,
     * plus the block's own item unless it is field_8162. Any one of these items pays for the
     * restoration; an empty list means no restoration.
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
     * Each recorded use is checked once. It is skipped if the state is unchanged (nothing was
     * placed), a different block is there, an exclusion applies or the roll fails; otherwise a
     * disappearance is queued with the same 40-160 tick delay and expiry at +160. The list is
     * cleared afterwards, including entries that were skipped.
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

            // Cancelling any restoration at this key keeps one pending effect per position.
            PENDING_RESTORATIONS.remove(check.key());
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
     * Fires only if the exact placed state is still there; any change cancels it. Waits while the
     * player is in another level, looking at the block or has a screen open, until expiry.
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
            if (player.method_51469() != level || isLookingAt(player, pos) || !hasClosedAllInventories(player)) {
                if (expired) {
                    iterator.remove();
                }
                continue;
            }

            // The placed block is replaced by the state recorded before the use, and the one-item
            // stack goes to a random storage slot if it fits, otherwise it goes to method_7328.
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
     * Compares the unit look direction with the direction from the eyes to the block centre; a dot
     * product of at least 0.259 counts as looking. A block directly behind gives -1 and is unseen;
     * one 60° off gives 0.5 and is seen. An eye inside the block centre always counts.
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
     * Grows the block's box by one in every direction to a 3x3x3 volume, and any player in the
     * same level touching it blocks the restoration, so a block is never restored into a player.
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
     * Scans slots 0 to 35 in order and then slot 40, returning the first slot holding any accepted
     * item, or -1.
     */
    private static int findItemSlot(class_3222 player, List<class_1792> acceptedItems) {
        for (int i = 0; i < 36; i++) {
            class_1792 item = player.method_31548().method_5438(i).method_7909();
            if (acceptedItems.contains(item)) {
                return i;
            }
        }

        // Slot 40 is the offhand.
        if (acceptedItems.contains(player.method_31548().method_5438(40).method_7909())) {
            return 40;
        }

        return -1;
    }

    /**
     * Reduces the stack in place and syncs the player's current handler.
     */
    private static void consumeOne(class_3222 player, int slot) {
        player.method_31548().method_5438(slot).method_7934(1);
        player.method_31548().method_5431();
        player.field_7512.method_7623();
    }

    /**
     * Record equality on dimension and position lets the pending maps hold one entry per block per
     * level.
     */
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
     * returnAfterTick is the earliest tick it may run; after expireAfterTick a waiting entry is
     * dropped.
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
     * previousState is what stood at the position before the use; returnedStack is the one-item
     * stack given back if the block later disappears.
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
     * placedState must still match exactly when the entry runs; previousState is written back.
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
     * handler is compared by identity to detect that the screen has changed; both lists are copies
     * taken when the session began.
     */
    private record ContainerSession(
            class_1703 handler,
            class_1263 inventory,
            List<class_1799> containerBefore,
            List<class_1799> storageBefore
    ) {
    }

    private record PendingContainerReturn(
            UUID playerUuid,
            class_1263 inventory,
            class_1799 returningStack,
            long returnAfterTick
    ) {
    }
}
