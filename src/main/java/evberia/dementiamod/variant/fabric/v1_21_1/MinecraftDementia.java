/*
 * Adds dementia-like gameplay effects for players that DementiaPlayerAssignments marks as
 * affected. Mined blocks can reappear for the price of one matching item, and placed blocks can
 * vanish and hand their item back. Storage stacks swap slots, items put into containers drift
 * back, completed advancements are revoked, nearby blocks get mined into the player's storage, and
 * killed mobs can respawn behind the killer. Event hooks record work in static maps and lists
 * keyed by dimension and position or by player UUID, and tick drains them against the shared
 * serverTicks counter. initialize must run before any hook, because most of them read config
 * directly, and onServerStopped empties every queue and resets the counter.
 */
package evberia.dementiamod.variant.fabric.v1_21_1;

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
     * Set by initialize and handed out through configDirectory(); this class never reads it
     * itself.
     */
    private static Path configDirectory;
    /**
     * Active settings, read directly by every effect; they stay null until initialize or
     * getConfigSnapshot has loaded them.
     */
    private static DementiaConfig config;

    /**
     * Used both as the half-width of the cube that offsets are drawn from and as the radius of the
     * sphere that accepted offsets must fall in.
     */
    private static final int RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS = 5;
    /**
     * How many random positions mineRandomNearbyBlock tries before giving up for this trigger.
     */
    private static final int RANDOM_BLOCK_SELECTION_ATTEMPTS = 32;
    /**
     * Distances behind the player, tried in order from 3 to 5 inclusive, when placing a respawned
     * mob.
     */
    private static final int MOB_RESPAWN_MIN_DISTANCE_BLOCKS = 3;
    private static final int MOB_RESPAWN_MAX_DISTANCE_BLOCKS = 5;
    /**
     * Scheduled effects wait between these two values, inclusive, and pending block changes expire
     * MAX_RETURN_DELAY_TICKS after they were scheduled.
     */
    private static final int MIN_RETURN_DELAY_TICKS = 40;
    private static final int MAX_RETURN_DELAY_TICKS = 160;
    /**
     * Storage is FIRST_STORAGE_SLOT up to slot 35; findItemSlot searches from slot 0 instead, so
     * lower slots can pay for a restoration but are never shuffled or filled by these effects.
     */
    private static final int FIRST_STORAGE_SLOT = class_1661.method_7368();
    private static final int LAST_STORAGE_SLOT_EXCLUSIVE = 36;
    /**
     * About 0.2588: a block counts as looked at when the angle between the look vector and the
     * eye-to-block direction is at most 75 degrees, so the cone is 150 degrees wide.
     */
    private static final double LOOK_CONE_DOT_PRODUCT = Math.cos(Math.toRadians(75.0D));
    /**
     * An advancement with any criterion that uses one of these triggers is never picked by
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
     * Both maps share the same key, so a newer break or placement at a position replaces the older
     * entry, and scheduling one kind removes the other kind at that key.
     */
    private static final Map<RestorationKey, PendingRestoration> PENDING_RESTORATIONS = new HashMap<>();
    private static final Map<RestorationKey, PendingDisappearance> PENDING_DISAPPEARANCES = new HashMap<>();
    /**
     * Filled by onUseItemOnBlock and drained in full at the start of the next tick, when the
     * result of the placement can be read from the level.
     */
    private static final List<PlacementCheck> PLACEMENT_CHECKS = new ArrayList<>();
    /**
     * At most one open container session per player, started and ended by trackContainerSession.
     */
    private static final Map<UUID, ContainerSession> CONTAINER_SESSIONS = new HashMap<>();
    private static final List<PendingContainerReturn> PENDING_CONTAINER_RETURNS = new ArrayList<>();
    /**
     * Absolute serverTicks values for each player's next roll; an entry is written on the first
     * tick a player qualifies and rewritten every tick after that.
     */
    private static final Map<UUID, Long> NEXT_INVENTORY_SHIFT = new HashMap<>();
    private static final Map<UUID, Long> NEXT_ADVANCEMENT_FORGET = new HashMap<>();
    private static final Map<UUID, Long> NEXT_RANDOM_BLOCK_MINE = new HashMap<>();
    /**
     * UUIDs reported through setInventoryScreenOpen; hasClosedAllInventories requires the UUID to
     * be absent here as well as the server-side menu check to pass.
     */
    private static final Set<UUID> CLIENT_OPEN_INVENTORIES = new HashSet<>();

    /**
     * Counts ticks since start or since the last onServerStopped; every returnAfterTick and
     * expireAfterTick is measured against it.
     */
    private static long serverTicks;

    private MinecraftDementia() {
    }

    static void initialize(Path configDirectory) {
        MinecraftDementia.configDirectory = configDirectory;
        MinecraftDementia.config = DementiaConfig.load();
        DementiaPlayerAssignments.load();
        LOGGER.info("Dementia gameplay effects are active");
    }

    static Path configDirectory() {
        return configDirectory;
    }

    /**
     * Loads lazily if initialize has not run yet, and returns a copy so that a caller's edits do
     * not reach the active settings until they pass through applyConfig.
     */
    public static synchronized DementiaConfig getConfigSnapshot() {
        if (config == null) {
            config = DementiaConfig.load();
        }

        return config.copy();
    }

    /**
     * Saves first; if save throws, the assignment is skipped and the old settings stay active.
     * Storing a copy keeps later edits to newConfig from leaking in.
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
     * Runs on every join, passing the UUID and the current name so the assignments can record the
     * player.
     */
    static void playerJoined(class_3222 player) {
        DementiaPlayerAssignments.registerDefault(player.method_5667(), player.method_5477().getString());
    }

    /**
     * Builds /dementia add <targets>, /dementia remove <targets> and /dementia list; the whole
     * tree is gated by the source check with argument 2.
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
     * Only mobs killed by a player with dementia qualify, and the roll uses that player's random
     * source against killedMobRespawnBehindChance.
     */
    static void onLivingDeath(class_1297 entity, class_1297 attacker) {
        if (!(entity instanceof class_1308 killedMob) || !(attacker instanceof class_3222 player) || !hasDementia(player)) {
            return;
        }

        if (player.method_59922().method_43057() < config.killedMobRespawnBehindChance) {
            spawnKilledMobBehindPlayer(killedMob, player);
        }
    }

    static void onBlockBreak(class_3218 level, class_3222 player, class_2338 pos, class_2680 state) {
        // The three state checks here also appear in mineRandomNearbyBlock and
        // processPlacementChecks, so all three effects exclude the same kinds of blocks.
        if (!hasDementia(player) || player.method_7337() || state.method_31709() || state.method_28498(class_2741.field_12533) || state.method_28498(class_2741.field_12483)) {
            return;
        }

        if (level.method_8409().method_43057() >= config.minedBlockRestoreChance) {
            return;
        }

        // Drops computed with the player's held item, plus the block's own item; if nothing could
        // pay, nothing is scheduled.
        List<class_1792> paymentItems = getPaymentItems(level, player, pos, state);
        if (paymentItems.isEmpty()) {
            return;
        }

        RestorationKey key = new RestorationKey(level.method_27983(), pos.method_10062());
        scheduleRestoration(level, key, player.method_5667(), state, paymentItems);
    }

    /**
     * Only block items used by non-exempt dementia players are recorded. The state at the target
     * position is captured now, and the placement is judged next tick against it.
     */
    static void onUseItemOnBlock(class_3218 level, class_3222 player, class_1750 context, class_1799 stackBeforeUse) {
        if (!hasDementia(player) || player.method_7337() || !(stackBeforeUse.method_7909() instanceof class_1747 blockItem)) {
            return;
        }

        class_2338 placedPos = context.method_8037().method_10062();
        RestorationKey key = new RestorationKey(level.method_27983(), placedPos);
        PLACEMENT_CHECKS.add(new PlacementCheck(
            key,
            player.method_5667(),
            blockItem.method_7711(),
            level.method_8320(placedPos),
            stackBeforeUse.method_46651(1)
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
     * Counts only players whose assignment actually changed, but returns at least 1, so the
     * command reports success even when nobody changed.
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

        int changedCount = changed;
        source.method_9226(() -> class_2561.method_43470("Added dementia to " + changedCount + " player(s)."), true);
        return Math.max(changed, 1);
    }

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
                // Removing the player also drops everything queued for them, so no effect fires
                // after removal.
                clearQueuedEffects(playerUuid);
            }
        }

        int changedCount = changed;
        source.method_9226(() -> class_2561.method_43470("Removed dementia from " + changedCount + " player(s)."), true);
        return Math.max(changed, 1);
    }

    private static int listDementiaPlayers(class_2168 source) {
        java.util.List<String> names = DementiaPlayerAssignments.names(config.everyoneAffectedByDefault);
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
     * Called when dementia is removed. Queues keyed by position are filtered by player, and
     * per-player maps and the session are removed by UUID.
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
     * Builds a fresh mob of the killed mob's type and places it behind the player at the first
     * free spot. For a player at x=0, z=0 looking along +z, it tries z=-3, -4 and -5, at heights
     * 0, +1, -1, +2 and -2 for each, which makes 15 candidates. If none fit, the mob is never
     * added.
     */
    private static void spawnKilledMobBehindPlayer(class_1308 killedMob, class_3222 player) {
        class_3218 level = player.method_51469();
        if (killedMob.method_37908() != level) {
            return;
        }

        class_243 look = player.method_5720();
        // Only the horizontal part of the look matters; looking almost straight up or down leaves
        // a vector too short to give a direction, so nothing spawns.
        class_243 horizontalLook = new class_243(look.field_1352, 0.0D, look.field_1350);
        if (horizontalLook.method_1027() < 1.0E-4D) {
            return;
        }

        horizontalLook = horizontalLook.method_1029();
        class_1297 createdEntity = killedMob.method_5864().method_5883(level);
        if (!(createdEntity instanceof class_1308 returningMob)) {
            return;
        }

        // Try a few heights at each distance behind the player until the mob fits
        int[] verticalOffsets = new int[]{0, 1, -1, 2, -2};
        for (int distance = MOB_RESPAWN_MIN_DISTANCE_BLOCKS; distance <= MOB_RESPAWN_MAX_DISTANCE_BLOCKS; distance++) {
            double spawnX = player.method_23317() - horizontalLook.field_1352 * distance;
            double spawnZ = player.method_23321() - horizontalLook.field_1350 * distance;

            for (int verticalOffset : verticalOffsets) {
                double spawnY = player.method_23318() + verticalOffset;
                returningMob.method_5808(spawnX, spawnY, spawnZ, player.method_36454(), 0.0F);
                class_238 spawnBox = returningMob.method_5829();
                // A spot is rejected when the level's check on the mob's box fails, or when the
                // box overlaps the player's box grown by one block on each side, so the mob never
                // appears on top of the player.
                if (!level.method_8587(returningMob, spawnBox) || spawnBox.method_994(player.method_5829().method_1014(1.0D))) {
                    continue;
                }

                class_2338 spawnPos = returningMob.method_24515();
                returningMob.method_5943(level, level.method_8404(spawnPos), class_3730.field_16467, null);
                level.method_8649(returningMob);
                return;
            }
        }
    }

    /**
     * Order matters. Placement checks from last tick run first so they can queue disappearances,
     * the per-player effects follow, then due restorations, then due disappearances.
     */
    static void tick(MinecraftServer server) {
        serverTicks++;
        processPlacementChecks(server);
        processHiddenInventoryEffects(server);
        processAdvancementForgetting(server);
        processRandomBlockSelfMining(server);

        // Each restoration retries every tick from returnAfterTick until expireAfterTick while
        // something blocks it. For example, scheduled at 1000 with a delay of 70, it is due at
        // 1070 and dropped after 1160.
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
            // An offline player or unloaded level only pauses the entry until it expires.
            if (level == null || player == null) {
                if (serverTicks >= pending.expireAfterTick()) {
                    iterator.remove();
                }
                continue;
            }

            class_2338 pos = pending.key().pos();
            // The position must still be loaded and still pass method_26215, otherwise the
            // restoration is abandoned at once.
            if (!level.method_22340(pos) || !level.method_8320(pos).method_26215()) {
                iterator.remove();
                continue;
            }

            boolean expired = serverTicks >= pending.expireAfterTick();
            // The block is never restored where the player or anyone nearby could see or stand in
            // it; the entry waits and is dropped once expired.
            if (player.method_37908() != level || isLookingAt(player, pos) || isAnyPlayerWithinSafetyRadius(server, level, pos)) {
                if (expired) {
                    iterator.remove();
                }
                continue;
            }

            // The player must hold one of the payment items; without one the entry waits like the
            // blocked cases above.
            int paymentSlot = findItemSlot(player, pending.paymentItems());
            if (paymentSlot == -1) {
                if (expired) {
                    iterator.remove();
                }
                continue;
            }

            class_2680 state = pending.state();
            // A state that can no longer stay at this position is abandoned rather than retried.
            if (!state.method_26184(level, pos)) {
                iterator.remove();
                continue;
            }

            // An item is taken only if setting the block succeeded, and the entry is removed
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
        UUID playerId,
        class_2680 state,
        List<class_1792> paymentItems
    ) {
        // 40 plus a draw with bound 121 gives a delay of 40 to 160 ticks, and the expiry is always
        // the full 160. A delay of 160 therefore leaves exactly one tick to try.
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
     * A player's first qualifying tick only schedules a time. When it comes due, one roll against
     * advancementForgetChance is made and the next time is scheduled whether or not the roll
     * passed.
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
     * Candidates are advancements whose comp_1913 is present, that have no passive criterion, that
     * progress reports via method_740, and that have at least one entry in method_734. One is
     * picked uniformly and every listed criterion is revoked.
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
        // Copy first so revoking does not modify the collection being iterated
        List<String> completedCriteria = new ArrayList<>();
        for (String criterion : advancements.method_12882(forgotten).method_734()) {
            completedCriteria.add(criterion);
        }
        for (String criterion : completedCriteria) {
            advancements.method_12883(forgotten, criterion);
        }
    }

    /**
     * True if any criterion of the advancement uses a trigger from PASSIVE_ADVANCEMENT_TRIGGERS.
     */
    private static boolean hasPassiveCriterion(class_8779 advancement) {
        return advancement.comp_1920().comp_1915().values().stream()
            .anyMatch(criterion -> PASSIVE_ADVANCEMENT_TRIGGERS.contains(criterion.comp_1923()));
    }

    /**
     * Same scheduling as processAdvancementForgetting, but the schedule does not advance while any
     * inventory is open.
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
     * Draws offsets from -5 to 5 on each axis and keeps only those inside a sphere of radius 5.
     * For example, (3,4,0) sums to 25 and is kept, while (3,4,1) sums to 26 and is redrawn. The
     * first candidate that passes every check ends the call, whether or not removal succeeded, so
     * at most one block goes per trigger.
     */
    private static void mineRandomNearbyBlock(class_3222 player) {
        class_3218 level = player.method_51469();
        class_2338 center = player.method_24515();

        for (int attempt = 0; attempt < RANDOM_BLOCK_SELECTION_ATTEMPTS; attempt++) {
            int offsetX = player.method_59922().method_43048(RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS * 2 + 1) - RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS;
            int offsetY = player.method_59922().method_43048(RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS * 2 + 1) - RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS;
            int offsetZ = player.method_59922().method_43048(RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS * 2 + 1) - RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS;

            if (offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ > RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS * RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS) {
                continue;
            }

            class_2338 pos = center.method_10069(offsetX, offsetY, offsetZ);
            // Skips unloaded positions, positions the level check with the player refuses, and
            // anything inside the look cone, so the player does not see the block vanish.
            if (!level.method_22340(pos) || !level.method_8505(player, pos) || isLookingAt(player, pos)) {
                continue;
            }

            class_2680 state = level.method_8320(pos);
            if (state.method_26215() || state.method_26214(level, pos) < 0.0F || state.method_31709() || state.method_28498(class_2741.field_12533) || state.method_28498(class_2741.field_12483)) {
                continue;
            }

            // Drops are computed as if the player broke the block with the held item, and the
            // block is taken only if every drop fits, so nothing is lost.
            List<class_1799> drops = class_2248.method_9609(state, level, pos, null, player, player.method_6047()).stream()
                .filter(stack -> !stack.method_7960())
                .map(class_1799::method_7972)
                .toList();
            if (drops.isEmpty() || !canFitAllInPlayerStorage(player, drops)) {
                continue;
            }

            // The drops go to shuffled slots, and the menu is synced so the client sees the
            // change.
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
     * Simulates insertion on a list built by copyPlayerStorage, so earlier drops take up room that
     * later drops cannot use. It first tops up matching partial stacks, then fills empty slots.
     * For example, 70 items with max 64 and one stack at 60 move 4, then fill one empty slot with
     * 64 and another with 2.
     */
    private static boolean canFitAllInPlayerStorage(class_3222 player, List<class_1799> insertedStacks) {
        List<class_1799> simulatedStorage = copyPlayerStorage(player);
        for (class_1799 inserted : insertedStacks) {
            class_1799 remaining = inserted.method_7972();
            for (class_1799 stored : simulatedStorage) {
                if (stored.method_7960() || !class_1799.method_31577(stored, remaining) || stored.method_7947() >= stored.method_7914()) {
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
     * Shuffles the storage slots, then merges into matching partial stacks in that order before
     * using empty ones, so the player cannot predict where items land. Callers check capacity
     * first.
     */
    private static void insertIntoRandomPlayerStorage(class_3222 player, class_1799 insertedStack) {
        List<Integer> slots = new ArrayList<>();
        for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
            slots.add(slot);
        }

        // Fisher-Yates shuffle using the player's random source
        for (int index = slots.size() - 1; index > 0; index--) {
            int swapIndex = player.method_59922().method_43048(index + 1);
            int oldValue = slots.get(index);
            slots.set(index, slots.get(swapIndex));
            slots.set(swapIndex, oldValue);
        }

        for (int slot : slots) {
            class_1799 stored = player.method_31548().method_5438(slot);
            if (stored.method_7960() || !class_1799.method_31577(stored, insertedStack) || stored.method_7947() >= stored.method_7914()) {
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
     * The container session is tracked every tick, even while a menu is open, because closing the
     * menu is what queues returns. Stack shifting waits until all inventories are closed.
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
     * A session ends when the player's current menu is no longer the one recorded, and returns are
     * queued at that moment. Switching straight from one container to another ends the old session
     * and starts the new one in the same tick.
     */
    private static void trackContainerSession(class_3222 player) {
        UUID playerUuid = player.method_5667();
        ContainerSession session = CONTAINER_SESSIONS.get(playerUuid);

        if (session != null && player.field_7512 != session.handler()) {
            queueContainerReturns(player, session);
            CONTAINER_SESSIONS.remove(playerUuid);
        }

        // A snapshot of the container and of the player's storage is taken once, when the menu is
        // first seen.
        if (!CONTAINER_SESSIONS.containsKey(playerUuid) && player.field_7512 instanceof class_1707 chestMenu && isChestOrBarrelInventory(chestMenu.method_7629())) {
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
    }

    /**
     * Only these three inventory types start a session; other menus are ignored.
     */
    private static boolean isChestOrBarrelInventory(class_1263 inventory) {
        return inventory instanceof class_2595 || inventory instanceof class_3719 || inventory instanceof class_1258;
    }

    /**
     * For each distinct item type in the container after closing, the eligible amount is the
     * smaller of the gain in the container and the loss from storage. For example, 10 before and
     * 42 after gives 32 deposited; 50 before and 20 after gives 30 removed; so 30 are eligible.
     * One roll per type decides the return.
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

            // Only items that moved from the player's storage into the container are eligible
            int deposited = countMatching(containerAfter, candidate) - countMatching(session.containerBefore(), candidate);
            int removedFromStorage = countMatching(session.storageBefore(), candidate) - countMatching(storageAfter, candidate);
            int eligibleCount = Math.min(deposited, removedFromStorage);
            if (eligibleCount <= 0 || player.method_59922().method_43057() >= config.containerItemReturnChance) {
                continue;
            }

            int maxReturn = Math.min(eligibleCount, candidate.method_7914());
            // Returns 1 to min(eligible, max stack size) items, so the example above returns at
            // most 30.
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
     * Unlike block effects these have no expiry. They wait while the player is offline or has a
     * menu open, and are dropped only on removal from dementia or when they cannot be carried out.
     */
    private static void processPendingContainerReturns(MinecraftServer server) {
        var iterator = PENDING_CONTAINER_RETURNS.iterator();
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
            // Abandons the return if the container's block entity is flagged by method_11015, if
            // fewer items than promised are still inside, or if the storage cannot take them all.
            if ((pending.inventory() instanceof class_2586 blockEntity && blockEntity.method_11015())
                    || countMatching(pending.inventory(), returningStack) < returningStack.method_7947() || !canFitInPlayerStorage(player, returningStack)) {
                iterator.remove();
                continue;
            }

            // Taken from the container's slots in order and placed into storage from the first
            // slot onward, not shuffled; both sides are marked changed and the player's menu is
            // synced.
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
     * stack can move to a blank slot.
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
        // If the target equals the source it moves to the next slot and wraps. For example, a draw
        // landing on the last storage slot wraps to FIRST_STORAGE_SLOT, so the swap always moves
        // something.
        if (targetSlot == sourceSlot) {
            targetSlot = FIRST_STORAGE_SLOT + (((targetSlot - FIRST_STORAGE_SLOT) + 1) % storageSize);
        }

        class_1799 sourceStack = player.method_31548().method_5438(sourceSlot);
        class_1799 targetStack = player.method_31548().method_5438(targetSlot);
        player.method_31548().method_5447(sourceSlot, targetStack);
        player.method_31548().method_5447(targetSlot, sourceStack);
        player.method_31548().method_5431();
        player.field_7498.method_7623();
    }

    /**
     * Both conditions must hold: the current menu field must be the player's own inventory menu,
     * and the client must not have reported a screen as open.
     */
    private static boolean hasClosedAllInventories(class_3222 player) {
        return player.field_7512 == player.field_7498 && !CLIENT_OPEN_INVENTORIES.contains(player.method_5667());
    }

    /**
     * Uses the same 40 to 160 tick range as block effects, but draws from the player's random
     * source.
     */
    private static int randomDelay(class_3222 player) {
        return MIN_RETURN_DELAY_TICKS + player.method_59922().method_43048(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
    }

    /**
     * Slots are read in order and empty ones are kept, so list index i matches slot i.
     */
    private static List<class_1799> copyInventory(class_1263 inventory) {
        List<class_1799> copy = new ArrayList<>(inventory.method_5439());
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            copy.add(inventory.method_5438(slot).method_7972());
        }
        return copy;
    }

    /**
     * Index i matches slot FIRST_STORAGE_SLOT plus i, and empty slots are kept.
     */
    private static List<class_1799> copyPlayerStorage(class_3222 player) {
        List<class_1799> copy = new ArrayList<>(LAST_STORAGE_SLOT_EXCLUSIVE - FIRST_STORAGE_SLOT);
        for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
            copy.add(player.method_31548().method_5438(slot).method_7972());
        }
        return copy;
    }

    /**
     * Used to visit each item type once in queueContainerReturns.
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
     * Sums counts of every stack that method_31577 matches with searchedStack.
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
     * An empty slot adds a full max stack of room and a matching stack adds its free room,
     * stopping as soon as the count is reached. For 20 items, a stack at 50 of 64 gives 14, then
     * an empty slot gives 64 more, so the result is true.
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
     * Removes from the lowest matching slots first until the requested count is gone; the caller
     * has already checked that enough are present.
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
     * Fills from the lowest storage slot: partial matching stacks first, then empty slots; callers
     * check canFitInPlayerStorage beforehand.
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
     * The LinkedHashSet removes duplicates while keeping drop order. The block's own item is added
     * unless it is class_1802.field_8162, and holding any one item from the result pays for a
     * restoration.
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
     * Each check gets exactly one chance, because the list is cleared after the loop. It is
     * skipped if the state is unchanged from before use (nothing was placed), if a different block
     * is there, or if the block is of an excluded kind.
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

            int delay = MIN_RETURN_DELAY_TICKS + level.method_8409().method_43048(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
            // Cancels any pending restoration at the key, so a position never has both kinds of
            // effect queued.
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
     * Mirrors the restoration loop in tick. The entry is abandoned if the block at the key no
     * longer equals the placed state, and it waits while the player is elsewhere, looking at the
     * block, or has a menu open.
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

            // The previous state is put back, and the placed item goes to a shuffled slot when it
            // fits; otherwise it is passed to method_7328.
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
     * Measures from the eye position to the point method_24953 gives for the block. A block almost
     * at the eye counts as looked at. A block straight ahead gives a dot product of 1 and is
     * looked at; one at 90 degrees gives 0 and is not.
     */
    private static boolean isLookingAt(class_3222 player, class_2338 pos) {
        class_243 eyePos = player.method_33571();
        class_243 toBlock = class_243.method_24953(pos).method_1020(eyePos);
        if (toBlock.method_1027() < 1.0E-4D) {
            return true;
        }

        class_243 lookDirection = player.method_5720();
        return lookDirection.method_1026(toBlock.method_1029()) >= LOOK_CONE_DOT_PRODUCT;
    }

    private static boolean isAnyPlayerWithinSafetyRadius(MinecraftServer server, class_3218 level, class_2338 pos) {
        // The block's box grown by one on every side forms a 3 by 3 by 3 volume; any player in the
        // same level touching it blocks the restoration.
        class_238 blockSafetyVolume = new class_238(pos).method_1014(1.0D);
        for (class_3222 nearbyPlayer : server.method_3760().method_14571()) {
            if (nearbyPlayer.method_37908() == level && nearbyPlayer.method_5829().method_994(blockSafetyVolume)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches slots 0 to 35, then slot 40, and the first accepted item wins; returns -1 when
     * there is none.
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
     * Takes one item from the slot, marks the inventory changed and syncs the current menu so the
     * client sees the payment.
     */
    private static void consumeOne(class_3222 player, int slot) {
        player.method_31548().method_5438(slot).method_7934(1);
        player.method_31548().method_5431();
        player.field_7512.method_7623();
    }

    /**
     * Record equality makes dimension plus position usable as a map key across both pending maps.
     */
    private record RestorationKey(class_5321<class_1937> level, class_2338 pos) {
    }

    private record BreakCheck(RestorationKey key, UUID playerUuid, class_2680 state, List<class_1792> paymentItems) {
    }

    /**
     * Both tick values are absolute serverTicks; returnAfterTick is never later than
     * expireAfterTick.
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
     * previousState is what stood at the position when the item was used; it is used both to
     * detect whether placement happened and as the state to put back.
     */
    private record PlacementCheck(
        RestorationKey key,
        UUID playerUuid,
        class_2248 expectedBlock,
        class_2680 previousState,
        class_1799 returnedStack
    ) {
    }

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
     * The handler is compared by identity to detect when the menu closes, and the two lists are
     * the opening snapshots.
     */
    private record ContainerSession(
        class_1703 handler,
        class_1263 inventory,
        List<class_1799> containerBefore,
        List<class_1799> storageBefore
    ) {
    }

    /**
     * Holds the container object itself rather than its position, so the return follows that
     * instance until its block entity is flagged as removed.
     */
    private record PendingContainerReturn(
        UUID playerUuid,
        class_1263 inventory,
        class_1799 returningStack,
        long returnAfterTick
    ) {
    }
}
