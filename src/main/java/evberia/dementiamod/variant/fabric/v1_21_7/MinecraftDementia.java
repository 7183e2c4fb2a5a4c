/*
 * Runs randomized, delayed "forgetting" effects for players that DementiaPlayerAssignments marks
 * as affected. Event hooks for block breaks, block placement, mob kills, joins and commands record
 * work in static maps and lists. The once-per-tick tick method advances serverTicks and drains
 * that work in a fixed order. The effects are restoring mined blocks for a payment item, undoing
 * placed blocks, respawning killed mobs, shuffling storage slots, revoking advancements,
 * self-mining nearby blocks and pulling deposited items back out of containers. Every schedule
 * stores an absolute serverTicks value, so onServerStopped has to clear the queues together with
 * the counter. Config is swapped only through synchronized copy methods.
 */
package evberia.dementiamod.variant.fabric.v1_21_7;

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
     * Set by initialize and returned by configDirectory(); it stays null until initialize runs.
     */
    private static Path configDirectory;
    /**
     * Live config read directly by the event and tick code. It is replaced only by applyConfig, or
     * loaded lazily by getConfigSnapshot when still null.
     */
    private static DementiaConfig config;

    /**
     * Self-mined blocks are picked inside a sphere of this radius around the player's block, with
     * at most RANDOM_BLOCK_SELECTION_ATTEMPTS random tries per trigger.
     */
    private static final int RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS = 5;
    private static final int RANDOM_BLOCK_SELECTION_ATTEMPTS = 32;
    private static final int MOB_RESPAWN_MIN_DISTANCE_BLOCKS = 3;
    private static final int MOB_RESPAWN_MAX_DISTANCE_BLOCKS = 5;
    /**
     * Every random delay in this class lies in 40..160 ticks inclusive. The maximum also sets how
     * long pending block effects may keep retrying before they are dropped.
     */
    private static final int MIN_RETURN_DELAY_TICKS = 40;
    private static final int MAX_RETURN_DELAY_TICKS = 160;
    /**
     * Player storage is the slot range [FIRST_STORAGE_SLOT, 36), and every storage helper walks
     * that same range.
     */
    private static final int FIRST_STORAGE_SLOT = class_1661.method_7368();
    private static final int LAST_STORAGE_SLOT_EXCLUSIVE = 36;
    /**
     * cos(75°) is about 0.2588. A block counts as looked at when the dot product of the look
     * vector and the unit vector to the block is at least this, meaning within 75° of the view
     * direction.
     */
    private static final double LOOK_CONE_DOT_PRODUCT = Math.cos(Math.toRadians(75.0D));

    // Advancements using any of these triggers are never forgotten.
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
     * Keyed by dimension plus position, so a block holds at most one pending restoration.
     * Scheduling a restoration or a disappearance removes the other map's entry for the same key.
     */
    private static final Map<RestorationKey, PendingRestoration> PENDING_RESTORATIONS = new HashMap<>();
    private static final Map<RestorationKey, PendingDisappearance> PENDING_DISAPPEARANCES = new HashMap<>();
    /**
     * Filled by onUseItemOnBlock during a tick, then read and cleared at the start of the next
     * tick.
     */
    private static final List<PlacementCheck> PLACEMENT_CHECKS = new ArrayList<>();
    /**
     * At most one open container session per player, keyed by UUID.
     */
    private static final Map<UUID, ContainerSession> CONTAINER_SESSIONS = new HashMap<>();
    private static final List<PendingContainerReturn> PENDING_CONTAINER_RETURNS = new ArrayList<>();
    /**
     * These three maps hold the absolute serverTicks at which each player's next roll is due. A
     * missing entry means the player has not been seen yet by that processor.
     */
    private static final Map<UUID, Long> NEXT_INVENTORY_SHIFT = new HashMap<>();
    private static final Map<UUID, Long> NEXT_ADVANCEMENT_FORGET = new HashMap<>();
    private static final Map<UUID, Long> NEXT_RANDOM_BLOCK_MINE = new HashMap<>();
    /**
     * UUIDs of players that setInventoryScreenOpen last reported as having a screen open.
     */
    private static final Set<UUID> CLIENT_OPEN_INVENTORIES = new HashSet<>();
    /**
     * Ticks counted since start or since the last onServerStopped. Every returnAfterTick and
     * expireAfterTick is compared against it.
     */
    private static long serverTicks;

    private MinecraftDementia() {
    }

    /**
     * Loads the config before the player assignments. hasDementia reads
     * config.everyoneAffectedByDefault, so config must be present before assignments are queried.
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
     * Loads the config on first use if initialize has not run. It returns a copy, so callers can
     * edit the snapshot without touching the live config.
     */
    public static synchronized DementiaConfig getConfigSnapshot() {
        if (config == null) {
            config = DementiaConfig.load();
        }

        return config.copy();
    }

    /**
     * Saves first, so a failing save leaves the live config unchanged. It then stores a copy, so
     * later edits to newConfig do not leak into the running effects.
     */
    public static synchronized void applyConfig(DementiaConfig newConfig) {
        newConfig.save();
        config = newConfig.copy();
    }

    /**
     * The server-side menu alone does not show this screen, so hasClosedAllInventories also
     * consults this set.
     */
    static void setInventoryScreenOpen(final class_3222 player, final boolean open) {
        if (open) {
            CLIENT_OPEN_INVENTORIES.add(player.method_5667());
        } else {
            CLIENT_OPEN_INVENTORIES.remove(player.method_5667());
        }
    }

    static void playerJoined(final class_3222 player) {
        DementiaPlayerAssignments.registerDefault(player.method_5667(), player.method_5477().getString());
    }

    /**
     * Builds /dementia add <targets>, /dementia remove <targets> and /dementia list. The whole
     * tree is gated by method_9259(2) on the source.
     */
    static void registerCommands(final CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(
                class_2170.method_9247("dementia")
                        .requires(source -> source.method_9259(2))
                        .then(class_2170.method_9247("add")
                                .then(class_2170.method_9244("targets", class_2186.method_9308())
                                        .executes(context -> addDementia(
                                                context.getSource(),
                                                class_2186.method_9312(context, "targets")
                                        ))))
                        .then(class_2170.method_9247("remove")
                                .then(class_2170.method_9244("targets", class_2186.method_9308())
                                        .executes(context -> removeDementia(
                                                context.getSource(),
                                                class_2186.method_9312(context, "targets")
                                        ))))
                        .then(class_2170.method_9247("list")
                                .executes(context -> listDementiaPlayers(context.getSource())))
        );
    }

    /**
     * Acts only when the victim is a class_1308 and the killer is an affected class_3222. Then,
     * with probability killedMobRespawnBehindChance, a fresh mob of the same type is placed behind
     * the killer.
     */
    static void onLivingDeath(final class_1297 entity, final class_1297 attacker) {
        if (!(entity instanceof class_1308 killedMob)) {
            return;
        }

        if (!(attacker instanceof class_3222 player)) {
            return;
        }

        if (!hasDementia(player)) {
            return;
        }

        if (player.method_59922().method_43057() < config.killedMobRespawnBehindChance) {
            spawnKilledMobBehindPlayer(killedMob, player);
        }
    }

    /**
     * The checks run in order: affected player, method_68878 false, state passes the filter, the
     * roll succeeds, and at least one payment item exists. Only then is a restoration queued.
     */
    static void onBlockBreak(final class_3218 level, final class_3222 player, final class_2338 pos, final class_2680 state) {
        if (!hasDementia(player)) {
            return;
        }
        if (player.method_68878()) {
            return;
        }
        // The same three-part state filter is used in processPlacementChecks and
        // mineRandomNearbyBlock. A matching state is never restored, undone or self-mined.
        if (state.method_31709() || state.method_28498(class_2741.field_12533) || state.method_28498(class_2741.field_12483)) {
            return;
        }
        // The effect goes ahead only when the roll is below minedBlockRestoreChance. Otherwise the
        // method returns here.
        if (level.method_8409().method_43057() >= config.minedBlockRestoreChance) {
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
     * Snapshots the state at the clicked position before the item is used. processPlacementChecks
     * compares it on the next tick to see whether a block of the item's type appeared.
     */
    static void onUseItemOnBlock(
            final class_3218 level,
            final class_3222 player,
            final class_1750 context,
            final class_1799 stack
    ) {
        if (!hasDementia(player)) {
            return;
        }
        if (player.method_68878()) {
            return;
        }
        if (!(stack.method_7909() instanceof class_1747 blockItem)) {
            return;
        }

        // A one-item copy of the stack is kept, so an undone placement hands back exactly one
        // item.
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
     * Scheduled ticks are absolute, so clearing the queues and resetting the counter together
     * keeps stale entries from firing against a restarted count.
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
     * Counts only players whose assignment actually changed. The command result is at least 1 even
     * when nobody changed.
     */
    private static int addDementia(final class_2168 source, final Collection<class_3222> targets) {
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

        // The count is copied into an effectively final local so the feedback lambda can capture
        // it.
        int changedCount = changed;
        source.method_9226(() -> class_2561.method_43470("Added dementia to " + changedCount + " player(s)."), true);
        return Math.max(changed, 1);
    }

    private static int removeDementia(final class_2168 source, final Collection<class_3222> targets) {
        int changed = 0;
        for (class_3222 player : targets) {
            UUID playerUuid = player.method_5667();
            if (DementiaPlayerAssignments.remove(
                    playerUuid,
                    player.method_5477().getString(),
                    config.everyoneAffectedByDefault
            )) {
                changed++;
                // Queued effects are cleared only when the removal changed something. The tick
                // processors also drop entries for players no longer listed.
                clearQueuedEffects(playerUuid);
            }
        }

        int changedCount = changed;
        source.method_9226(() -> class_2561.method_43470("Removed dementia from " + changedCount + " player(s)."), true);
        return Math.max(changed, 1);
    }

    private static int listDementiaPlayers(final class_2168 source) {
        List<String> names = DementiaPlayerAssignments.names(config.everyoneAffectedByDefault);
        String message = names.isEmpty()
                ? "No players currently have dementia."
                : "Players with dementia: " + String.join(", ", names);
        source.method_9226(() -> class_2561.method_43470(message), false);
        return 1;
    }

    /**
     * With everyoneAffectedByDefault set, the outcome depends on how DementiaPlayerAssignments
     * treats that flag, not only on explicit adds.
     */
    private static boolean hasDementia(final class_3222 player) {
        return DementiaPlayerAssignments.contains(player.method_5667(), config.everyoneAffectedByDefault);
    }

    /**
     * Drops every queued or scheduled item for the player, so no restore, undo, container return
     * or timed roll lands after removal.
     */
    private static void clearQueuedEffects(final UUID playerUuid) {
        PENDING_RESTORATIONS.values().removeIf(pending -> pending.playerUuid().equals(playerUuid));
        PENDING_DISAPPEARANCES.values().removeIf(pending -> pending.playerUuid().equals(playerUuid));
        PLACEMENT_CHECKS.removeIf(check -> check.playerUuid().equals(playerUuid));
        CONTAINER_SESSIONS.remove(playerUuid);
        PENDING_CONTAINER_RETURNS.removeIf(pending -> pending.playerUuid().equals(playerUuid));
        NEXT_INVENTORY_SHIFT.remove(playerUuid);
        NEXT_ADVANCEMENT_FORGET.remove(playerUuid);
        NEXT_RANDOM_BLOCK_MINE.remove(playerUuid);
    }

    private static void spawnKilledMobBehindPlayer(final class_1308 killedMob, final class_3222 player) {
        class_3218 level = player.method_51469();
        // Does nothing when the killed mob was in a different level from the player.
        if (killedMob.method_37908() != level) {
            return;
        }

        class_243 look = player.method_5720();
        class_243 horizontalLook = new class_243(look.field_1352, 0.0D, look.field_1350);
        // When the player looks almost straight up or down, the horizontal part is near zero and
        // has no usable direction, so nothing spawns.
        if (horizontalLook.method_1027() < 0.0001D) {
            return;
        }

        horizontalLook = horizontalLook.method_1029();
        // A new entity of the killed mob's type is created. If creation yields nothing that is a
        // class_1308, the method gives up.
        class_1297 createdEntity = killedMob.method_5864().method_5883(level, class_3730.field_16467);
        if (!(createdEntity instanceof class_1308 returningMob)) {
            return;
        }

        // Tries 3 distances times 5 vertical offsets, 15 candidate positions. They run nearest
        // first, and at each distance the player's own height comes first, then alternating up and
        // down.
        int[] verticalOffsets = {0, 1, -1, 2, -2};
        for (int distance = MOB_RESPAWN_MIN_DISTANCE_BLOCKS; distance <= MOB_RESPAWN_MAX_DISTANCE_BLOCKS; distance++) {
            // Subtracting the unit horizontal look puts the spot behind the player. For example, a
            // player at x=0, z=0 looking along +x gets candidates at x=-3, -4 and -5.
            double spawnX = player.method_23317() - horizontalLook.field_1352 * distance;
            double spawnZ = player.method_23321() - horizontalLook.field_1350 * distance;

            for (int verticalOffset : verticalOffsets) {
                double spawnY = player.method_23318() + verticalOffset;
                // The mob takes the player's yaw, so it faces the same way as the player, with
                // pitch 0.
                returningMob.method_5808(spawnX, spawnY, spawnZ, player.method_36454(), 0.0F);

                class_238 spawnBox = returningMob.method_5829();
                if (!level.method_8587(returningMob, spawnBox)) {
                    continue;
                }

                // Candidates whose box touches the player's box grown by one block are rejected,
                // so the mob never appears on top of the player.
                if (spawnBox.method_994(player.method_5829().method_1014(1.0D))) {
                    continue;
                }

                class_2338 spawnPos = returningMob.method_24515();
                // The mob is initialized and added only at the first valid candidate. If all 15
                // fail, the created entity is simply never added to the level.
                returningMob.method_5943(level, level.method_8404(spawnPos), class_3730.field_16467, null);
                level.method_8649(returningMob);
                return;
            }
        }
    }

    /**
     * Runs once per server tick. Placement checks go first, then the hidden inventory, advancement
     * and self-mine timers, then due restorations, then due disappearances.
     */
    static void tick(final MinecraftServer server) {
        serverTicks++;

        processPlacementChecks(server);
        processHiddenInventoryEffects(server);
        processAdvancementForgetting(server);
        processRandomBlockSelfMining(server);

        Iterator<PendingRestoration> iterator = PENDING_RESTORATIONS.values().iterator();
        while (iterator.hasNext()) {
            PendingRestoration pending = iterator.next();

            // Entries not yet due stay queued untouched.
            if (serverTicks < pending.returnAfterTick()) {
                continue;
            }

            class_3218 level = server.method_3847(pending.key().level());
            class_3222 player = server.method_3760().method_14602(pending.playerUuid());
            // Entries for a player no longer affected are dropped without restoring.
            if (!DementiaPlayerAssignments.contains(pending.playerUuid(), config.everyoneAffectedByDefault)) {
                iterator.remove();
                continue;
            }

            // While the level is unloaded or the player is offline, the entry waits until
            // expireAfterTick and is then dropped.
            if (level == null || player == null) {
                if (serverTicks >= pending.expireAfterTick()) {
                    iterator.remove();
                }
                continue;
            }

            class_2338 pos = pending.key().pos();
            // The restoration is cancelled when the position is unloaded or method_26215 is false
            // there.
            if (!level.method_22340(pos) || !level.method_8320(pos).method_26215()) {
                iterator.remove();
                continue;
            }

            // Blocked attempts retry every tick until expiry. They are blocked when the player is
            // elsewhere, looking at the block, or any player is close to it.
            boolean expired = serverTicks >= pending.expireAfterTick();
            if (player.method_51469() != level
                    || isLookingAt(player, pos)
                    || isAnyPlayerWithinSafetyRadius(server, level, pos)) {
                if (expired) {
                    iterator.remove();
                }
                continue;
            }

            // A restoration needs one matching payment item. Without one it keeps waiting until
            // expiry.
            int paymentSlot = findItemSlot(player, pending.paymentItems());
            if (paymentSlot == -1) {
                if (expired) {
                    iterator.remove();
                }
                continue;
            }

            class_2680 state = pending.state();
            // If method_26184 rejects the stored state at this position, the restoration is
            // cancelled for good.
            if (!state.method_26184(level, pos)) {
                iterator.remove();
                continue;
            }

            // Payment is consumed only if setting the block succeeded. The entry is removed either
            // way, so each restoration is tried at most once past these checks.
            if (level.method_8652(pos, state, 3)) {
                consumeOne(player, paymentSlot);
            }

            iterator.remove();
        }

        processPendingDisappearances(server);
    }

    /**
     * Example: with serverTicks=1000 and delay 100, the entry is due at 1100 and expires at 1160,
     * giving 60 ticks of retries. A delay of 160 makes due and expiry equal, so there is a single
     * chance.
     */
    private static void scheduleRestoration(
            final class_3218 level,
            final RestorationKey key,
            final UUID playerId,
            final class_2680 state,
            final List<class_1792> paymentItems
    ) {
        int delay = MIN_RETURN_DELAY_TICKS + level.method_8409().method_43048(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);

        // A new restoration replaces any pending undo of a placement at the same block.
        PENDING_DISAPPEARANCES.remove(key);
        PENDING_RESTORATIONS.put(
                key,
                new PendingRestoration(key, playerId, state, paymentItems, serverTicks + delay, serverTicks + MAX_RETURN_DELAY_TICKS)
        );
    }

    /**
     * Each affected player has a timer. On first sight it is only scheduled, with no roll. When
     * due, the player rolls once against advancementForgetChance and the timer is rescheduled
     * 40..160 ticks later.
     */
    private static void processAdvancementForgetting(final MinecraftServer server) {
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
     * Picks uniformly among advancements that have comp_1913 present, have no passive criterion,
     * and are fully complete with at least one obtained criterion. It then revokes every obtained
     * criterion of the chosen one.
     */
    private static void forgetRandomCompletedAdvancement(final MinecraftServer server, final class_3222 player) {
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

        class_8779 forgotten = completedAdvancements.get(player.method_59922().method_43048(completedAdvancements.size()));
        // The criterion names are copied before revoking, so the revocations run over a fixed list
        // rather than the progress object being changed.
        List<String> completedCriteria = new ArrayList<>();
        for (String criterion : tracker.method_12882(forgotten).method_734()) {
            completedCriteria.add(criterion);
        }

        for (String criterion : completedCriteria) {
            tracker.method_12883(forgotten, criterion);
        }
    }

    /**
     * One criterion with a trigger in PASSIVE_ADVANCEMENT_TRIGGERS is enough to exclude the whole
     * advancement.
     */
    private static boolean hasPassiveCriterion(final class_8779 advancement) {
        return advancement.comp_1920().comp_1915().values().stream()
                .anyMatch(criterion -> PASSIVE_ADVANCEMENT_TRIGGERS.contains(
                        criterion.comp_1923()
                ));
    }

    private static void processRandomBlockSelfMining(final MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            if (!hasDementia(player)) {
                continue;
            }
            // The timer does not advance while any inventory is open. If its due time passes
            // meanwhile, it fires on the first tick after everything is closed.
            if (!hasClosedAllInventories(player)) {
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
     * Tries up to 32 random offsets and acts on the first position that passes every check. It
     * returns after that position whether or not the removal succeeded.
     */
    private static void mineRandomNearbyBlock(final class_3222 player) {
        class_3218 level = player.method_51469();
        class_2338 center = player.method_24515();
        int radius = RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS;
        for (int attempt = 0; attempt < RANDOM_BLOCK_SELECTION_ATTEMPTS; attempt++) {
            // Each offset is nextInt(11) - 5, giving -5..5.
            int offsetX = player.method_59922().method_43048(radius * 2 + 1) - radius;
            int offsetY = player.method_59922().method_43048(radius * 2 + 1) - radius;
            int offsetZ = player.method_59922().method_43048(radius * 2 + 1) - radius;
            // Keeps the cube samples inside the sphere. For example, (3, 4, 0) gives 25 and is
            // kept, while (3, 4, 1) gives 26 and is skipped.
            if (offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ > radius * radius) {
                continue;
            }

            class_2338 pos = center.method_10069(offsetX, offsetY, offsetZ);
            if (!level.method_22340(pos) || !level.method_8505(player, pos)) {
                continue;
            }
            if (isLookingAt(player, pos)) {
                continue;
            }

            class_2680 state = level.method_8320(pos);
            // Skips air-like states and states where method_26214 returns a negative value.
            if (state.method_26215() || state.method_26214(level, pos) < 0.0F) {
                continue;
            }
            if (state.method_31709() || state.method_28498(class_2741.field_12533) || state.method_28498(class_2741.field_12483)) {
                continue;
            }

            // Drops are computed with the player's held item. Empty stacks are filtered out and
            // the rest copied, so inserting them cannot alter anything the drop call returned.
            List<class_1799> drops = class_2248.method_9609(state, level, pos, null, player, player.method_6047()).stream()
                    .filter(stack -> !stack.method_7960())
                    .map(class_1799::method_7972)
                    .toList();
            // A block is taken only when every drop fits into storage. Otherwise the next random
            // candidate is tried.
            if (drops.isEmpty() || !canFitAllInPlayerStorage(player, drops)) {
                continue;
            }

            // Drops go into random storage slots only when method_8650 reports success. Both the
            // inventory and the current menu are then refreshed.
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
     * Simulates insertion on copied storage. Each drop first tops up matching partial stacks, then
     * fills empty slots, and the simulated slots stay filled for later drops. For example, two
     * 64-item drops with one empty slot and no partial stacks fail on the second drop.
     */
    private static boolean canFitAllInPlayerStorage(final class_3222 player, final List<class_1799> insertedStacks) {
        List<class_1799> simulatedStorage = copyPlayerStorage(player);
        for (class_1799 inserted : insertedStacks) {
            class_1799 remaining = inserted.method_7972();

            for (class_1799 stored : simulatedStorage) {
                if (stored.method_7960()) {
                    continue;
                }
                if (!class_1799.method_31577(stored, remaining)) {
                    continue;
                }
                if (stored.method_7947() >= stored.method_7914()) {
                    continue;
                }

                // Example: 10 remaining into a matching stack of 60/64 moves 4, leaving 6 for the
                // next slot.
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
     * Inserts into the storage slots in a shuffled order. It first merges into matching partial
     * stacks, then uses empty slots. Callers check fit first, and anything that still does not fit
     * is not placed.
     */
    private static void insertIntoRandomPlayerStorage(final class_3222 player, final class_1799 insertedStack) {
        List<Integer> slots = new ArrayList<>();
        for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
            slots.add(slot);
        }

        // Fisher–Yates shuffle driven by the player's random source, so every slot order is
        // equally likely.
        for (int index = slots.size() - 1; index > 0; index--) {
            int swapIndex = player.method_59922().method_43048(index + 1);
            int oldValue = slots.get(index);
            slots.set(index, slots.get(swapIndex));
            slots.set(swapIndex, oldValue);
        }

        for (int slot : slots) {
            class_1799 stored = player.method_31548().method_5438(slot);
            if (stored.method_7960()) {
                continue;
            }
            if (!class_1799.method_31577(stored, insertedStack)) {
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

    private static void processHiddenInventoryEffects(final MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            if (!hasDementia(player)) {
                continue;
            }

            // Session tracking runs before the closed-inventory check because it must see the
            // container menu while it is open.
            trackContainerSession(player);
            if (!hasClosedAllInventories(player)) {
                continue;
            }

            // Same timer pattern as the advancement timer, but frozen while any inventory is open.
            // A due roll against inventoryStackMoveChance swaps two storage slots.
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

        // Container returns are processed once per tick after all players, including players not
        // in this loop's affected check.
        processPendingContainerReturns(server);
    }

    private static void trackContainerSession(final class_3222 player) {
        UUID playerUuid = player.method_5667();
        ContainerSession session = CONTAINER_SESSIONS.get(playerUuid);
        class_1703 currentHandler = player.field_7512;

        // A menu different from the recorded one means the container was closed or replaced.
        // Returns are worked out from that session before it is dropped.
        if (session != null && currentHandler != session.handler()) {
            queueContainerReturns(player, session);
            CONTAINER_SESSIONS.remove(playerUuid);
        }

        // A new session starts only when none is active and the open menu is a class_1707 over one
        // of the inventory types that isChestOrBarrelInventory accepts.
        if (CONTAINER_SESSIONS.containsKey(playerUuid)
                || !(currentHandler instanceof class_1707 chestMenu)
                || !isChestOrBarrelInventory(chestMenu.method_7629())) {
            return;
        }

        // The container and player storage are snapshotted when the menu opens, so closing can
        // measure what moved between them.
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

    private static boolean isChestOrBarrelInventory(final class_1263 inventory) {
        return inventory instanceof class_2595
                || inventory instanceof class_3719
                || inventory instanceof class_1258;
    }

    /**
     * Compares the snapshots taken at open with the state at close, once per distinct item type
     * now in the container. Each type that passes a chance roll queues one delayed return of part
     * of what the player deposited.
     */
    private static void queueContainerReturns(final class_3222 player, final ContainerSession session) {
        List<class_1799> containerAfter = copyInventory(session.inventory());
        List<class_1799> storageAfter = copyPlayerStorage(player);
        List<class_1799> handledTypes = new ArrayList<>();

        for (class_1799 candidate : containerAfter) {
            if (candidate.method_7960() || containsMatchingStack(handledTypes, candidate)) {
                continue;
            }

            // A one-item copy serves only as a marker, so later stacks of the same type are
            // skipped.
            handledTypes.add(candidate.method_46651(1));
            // Example: cobblestone goes from 0 to 20 in the container and from 30 to 10 in
            // storage, so deposited=20, removedFromStorage=20 and eligibleCount=20. Items the
            // player did not take from storage do not count.
            int deposited = countMatching(containerAfter, candidate) - countMatching(session.containerBefore(), candidate);
            int removedFromStorage = countMatching(session.storageBefore(), candidate) - countMatching(storageAfter, candidate);
            int eligibleCount = Math.min(deposited, removedFromStorage);
            if (eligibleCount <= 0) {
                continue;
            }

            if (player.method_59922().method_43057() >= config.containerItemReturnChance) {
                continue;
            }

            // Example: eligibleCount=20 and max stack 64 give maxReturn=20, so between 1 and 20
            // items are returned.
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
     * Pending returns wait until due, then until the player is online with every inventory closed.
     * The whole stack then moves out of the container into storage, or the entry is dropped.
     */
    private static void processPendingContainerReturns(final MinecraftServer server) {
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
            if (player == null) {
                continue;
            }
            if (!hasClosedAllInventories(player)) {
                continue;
            }

            class_1799 returningStack = pending.returningStack();
            // If the container is no longer in the world or no longer holds the full amount, the
            // return is dropped, never partial.
            if (isDetachedInventory(pending.inventory())
                    || countMatching(pending.inventory(), returningStack) < returningStack.method_7947()) {
                iterator.remove();
                continue;
            }
            // The return is also cancelled, not split, when storage cannot hold the whole stack.
            if (!canFitInPlayerStorage(player, returningStack)) {
                iterator.remove();
                continue;
            }

            // The stack is taken from the container before it is inserted into storage. The checks
            // above guarantee both the full count and the room for it.
            removeMatching(pending.inventory(), returningStack);
            insertIntoPlayerStorage(player, returningStack.method_7972());
            pending.inventory().method_5431();
            player.method_31548().method_5431();
            player.field_7498.method_7623();
            iterator.remove();
        }
    }

    /**
     * Only block-entity inventories can report detachment, through method_11015. Any other
     * inventory is treated as still present.
     */
    private static boolean isDetachedInventory(final class_1263 inventory) {
        return inventory instanceof class_2586 blockEntity && blockEntity.method_11015();
    }

    /**
     * Swaps a random occupied storage slot with a random storage slot. An empty target just moves
     * the stack there.
     */
    private static void moveOneRandomStorageStack(final class_3222 player) {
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
        // When the target equals the source it is bumped to the next slot. The last slot wraps to
        // FIRST_STORAGE_SLOT, so the two slots always differ.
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
     * True only when the server-side menu is the player's own menu and no open screen has been
     * reported through setInventoryScreenOpen.
     */
    private static boolean hasClosedAllInventories(final class_3222 player) {
        return player.field_7512 == player.field_7498
                && !CLIENT_OPEN_INVENTORIES.contains(player.method_5667());
    }

    /**
     * Returns 40 + nextInt(121), a value in 40..160 inclusive.
     */
    private static int randomDelay(final class_3222 player) {
        return MIN_RETURN_DELAY_TICKS + player.method_59922().method_43048(
                MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1
        );
    }

    /**
     * Copies each stack, so later changes to the inventory do not alter the snapshot.
     */
    private static List<class_1799> copyInventory(final class_1263 inventory) {
        List<class_1799> copy = new ArrayList<>(inventory.method_5439());
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            copy.add(inventory.method_5438(slot).method_7972());
        }
        return copy;
    }

    private static List<class_1799> copyPlayerStorage(final class_3222 player) {
        List<class_1799> copy = new ArrayList<>(LAST_STORAGE_SLOT_EXCLUSIVE - FIRST_STORAGE_SLOT);
        for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
            copy.add(player.method_31548().method_5438(slot).method_7972());
        }
        return copy;
    }

    /**
     * Matching uses class_1799.method_31577 throughout these helpers, so stack counts never affect
     * a match.
     */
    private static boolean containsMatchingStack(final List<class_1799> stacks, final class_1799 searchedStack) {
        for (class_1799 stack : stacks) {
            if (class_1799.method_31577(stack, searchedStack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums the counts of every stack that matches. The same rule applies to inventories in the
     * overload below.
     */
    private static int countMatching(final List<class_1799> stacks, final class_1799 searchedStack) {
        int count = 0;
        for (class_1799 stack : stacks) {
            if (class_1799.method_31577(stack, searchedStack)) {
                count += stack.method_7947();
            }
        }
        return count;
    }

    private static int countMatching(final class_1263 inventory, final class_1799 searchedStack) {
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
     * An empty slot adds a full max stack of room and a matching stack adds its free space. It
     * returns as soon as the room covers the count. Example: inserting 10 with a 60/64 stack gives
     * 4, then an empty slot gives 64 more, so the result is true.
     */
    private static boolean canFitInPlayerStorage(final class_3222 player, final class_1799 insertedStack) {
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
     * Takes from slots in index order until the count is met. Callers check that enough matching
     * items exist first.
     */
    private static void removeMatching(final class_1263 inventory, final class_1799 removedStack) {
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
     * Fills in slot order, merging into matching partial stacks before using empty slots. Whatever
     * cannot be placed stays in insertedStack.
     */
    private static void insertIntoPlayerStorage(final class_3222 player, final class_1799 insertedStack) {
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
     * Returns the distinct item types that breaking the block with the held item would drop, in
     * drop order. The block's own item is added unless it is class_1802.field_8162. Any one of
     * them pays for the restoration.
     */
    private static List<class_1792> getPaymentItems(
            final class_3218 level,
            final class_1657 player,
            final class_2338 pos,
            final class_2680 state
    ) {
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
     * Checks are handled one tick after they were recorded. A check is skipped when the player is
     * not affected, the level is missing, or the state is unchanged or of another block. It is
     * also skipped when the state fails the shared filter or the roll against
     * placedBlockUndoChance.
     */
    private static void processPlacementChecks(final MinecraftServer server) {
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
            // An unchanged state means the item use did not place anything here.
            if (placedState.equals(check.previousState())) {
                continue;
            }
            if (placedState.method_26204() != check.expectedBlock()) {
                continue;
            }
            if (placedState.method_31709()
                    || placedState.method_28498(class_2741.field_12533)
                    || placedState.method_28498(class_2741.field_12483)) {
                continue;
            }

            if (level.method_8409().method_43057() >= config.placedBlockUndoChance) {
                continue;
            }

            int delay = MIN_RETURN_DELAY_TICKS + level.method_8409().method_43048(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
            // A new undo replaces any pending restoration at the same block.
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

        // Cleared every tick, so each check is evaluated exactly once.
        PLACEMENT_CHECKS.clear();
    }

    private static void processPendingDisappearances(final MinecraftServer server) {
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
            // The undo is cancelled when the position is unloaded or its state no longer equals
            // the placed state exactly.
            if (!level.method_22340(pos) || !level.method_8320(pos).equals(pending.placedState())) {
                iterator.remove();
                continue;
            }

            boolean expired = serverTicks >= pending.expireAfterTick();
            // Unlike restorations, undos ignore nearby players. Instead they wait until the owner
            // has every inventory closed and is not looking.
            if (player.method_51469() != level
                    || isLookingAt(player, pos)
                    || !hasClosedAllInventories(player)) {
                if (expired) {
                    iterator.remove();
                }
                continue;
            }

            // Puts back the state seen before placement and gives a copy of the one item back. It
            // goes into random storage slots when it fits, otherwise method_7328 is used.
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

    private static boolean isLookingAt(final class_3222 player, final class_2338 pos) {
        class_243 eyePos = player.method_33571();
        // Vector from the eye position to the point class_243.method_24953 gives for the block.
        class_243 toBlock = class_243.method_24953(pos).method_1020(eyePos);
        // Distance under 0.01 blocks counts as looking, since a near-zero vector cannot be
        // normalized.
        if (toBlock.method_1027() < 0.0001D) {
            return true;
        }

        class_243 lookDirection = player.method_5720();
        return lookDirection.method_1026(toBlock.method_1029()) >= LOOK_CONE_DOT_PRODUCT;
    }

    private static boolean isAnyPlayerWithinSafetyRadius(
            final MinecraftServer server,
            final class_3218 level,
            final class_2338 pos
    ) {
        // The block's box grown by one in every direction, a 3×3×3 volume. Any player in the same
        // level touching it blocks the restoration.
        class_238 blockSafetyVolume = new class_238(pos).method_1014(1.0D);

        for (class_3222 nearbyPlayer : server.method_3760().method_14571()) {
            if (nearbyPlayer.method_51469() != level) {
                continue;
            }
            if (nearbyPlayer.method_5829().method_994(blockSafetyVolume)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Scans slots 0..35 in order and returns the first accepted item. Slot 40 is checked last, and
     * -1 means none was found.
     */
    private static int findItemSlot(final class_3222 player, final List<class_1792> acceptedItems) {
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
     * Removes one item from the slot and refreshes both the inventory and the open menu.
     */
    private static void consumeOne(final class_3222 player, final int slot) {
        player.method_31548().method_5438(slot).method_7934(1);
        player.method_31548().method_5431();
        player.field_7512.method_7623();
    }

    /**
     * Record equality over dimension key and position is what lets restorations and undos at the
     * same block replace each other in the maps.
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
     * A restoration becomes due at returnAfterTick and is dropped at expireAfterTick if it has not
     * succeeded yet. state is the block state captured at break time.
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

    private record PlacementCheck(
            RestorationKey key,
            UUID playerUuid,
            class_2248 expectedBlock,
            class_2680 previousState,
            class_1799 returnedStack
    ) {
    }

    /**
     * placedState must still be present for the undo to run. previousState is what the undo writes
     * back, and returnedStack is the single item handed back.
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
     * handler identifies the open menu. The two lists are snapshots of the container and of player
     * storage taken when it opened.
     */
    private record ContainerSession(
            class_1703 handler,
            class_1263 inventory,
            List<class_1799> containerBefore,
            List<class_1799> storageBefore
    ) {
    }

    /**
     * Holds a reference to the live container inventory, so the return acts on whatever the
     * container holds when it becomes due.
     */
    private record PendingContainerReturn(
            UUID playerUuid,
            class_1263 inventory,
            class_1799 returningStack,
            long returnAfterTick
    ) {
    }

}
