/*
 * Server-side gameplay effects for players marked with dementia: mined blocks can come back at a
 * cost of one item, placed blocks can revert, killed mobs can reappear behind the killer, storage
 * stacks get swapped, completed advancements get revoked, nearby blocks break straight into the
 * inventory, and items put into chests or barrels can drift back out. The event hooks
 * onBlockBreak, onUseItemOnBlock and onLivingDeath either act at once or queue work in static maps
 * and lists keyed by level and position or by player UUID. tick advances serverTicks and drains
 * those queues on every call. initialize must run first, because hooks and tick read config
 * directly. onServerStopped clears all of this state together.
 */
package evberia.dementiamod.variant.fabric.v1_21_2;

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

public final class MinecraftDementia
{
    public static final String MOD_ID = "minecraftdementia";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Null until initialize runs; configDirectory() hands out whatever is stored here.
     */
    private static Path configDirectory;
    /**
     * Live settings read without locking by hooks and tick code; applyConfig swaps in a whole new
     * copy rather than editing this one.
     */
    private static DementiaConfig config;

    //Random self-mining settings.
    private static final int RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS = 5;
    /**
     * Number of random cube positions tried per self-mine event. About four in ten samples fall
     * inside the radius-5 sphere, so several attempts are usually spent on rejected positions.
     */
    private static final int RANDOM_BLOCK_SELECTION_ATTEMPTS = 32;

    //Distance range for respawning a killed mob behind the player.
    private static final int MOB_RESPAWN_MIN_DISTANCE_BLOCKS = 3;
    /**
     * Distances are tried from the minimum upward, so the nearest free spot behind the player
     * wins.
     */
    private static final int MOB_RESPAWN_MAX_DISTANCE_BLOCKS = 5;

    //The general time range for block self-fixing.
    private static final int MIN_RETURN_DELAY_TICKS = 40;
    /**
     * Delays are drawn from 40 to 160 inclusive. The maximum also serves as the expiry window for
     * restorations and disappearances, so an entry drawn with delay 160 becomes due and expires on
     * the same tick and gets only one try.
     */
    private static final int MAX_RETURN_DELAY_TICKS = 160;

    //The range where the player's inventory is.
    private static final int FIRST_STORAGE_SLOT = class_1661.method_7368();
    private static final int LAST_STORAGE_SLOT_EXCLUSIVE = 36;

    //How close to the center of the vision the block has to be for the player to notice it.
    private static final double LOOK_CONE_DOT_PRODUCT = Math.cos(Math.toRadians(75.0));

    //Set of passive/world-state-based advancements to leave alone when forgetting progress.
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

    //Pending block-mining restorations.
    private static final Map<RestorationKey, PendingRestoration> PENDING_RESTORATIONS = new HashMap<>();
    /**
     * Placed blocks waiting to be reverted, keyed like PENDING_RESTORATIONS and with the same due
     * and expiry ticks.
     */
    private static final Map<RestorationKey, PendingDisappearance> PENDING_DISAPPEARANCES = new HashMap<>();
    /**
     * Filled by onUseItemOnBlock and emptied every tick by processPlacementChecks, so each use is
     * checked exactly once, on the next tick, after the placement has had its chance to happen.
     */
    private static final List<PlacementCheck> PLACEMENT_CHECKS = new ArrayList<>();

    //Pending item transfers from chest/barrel after closing the chest menu.
    private static final Map<UUID, ContainerSession> CONTAINER_SESSIONS = new HashMap<>();
    /**
     * Returns have no expiry tick; they stay queued until they run or one of the cancel conditions
     * in processPendingContainerReturns removes them.
     */
    private static final List<PendingContainerReturn> PENDING_CONTAINER_RETURNS = new ArrayList<>();

    /**
     * Per-player next due tick for the stack swap. A missing entry means the player has not been
     * scheduled yet, and the first visit schedules 40 to 160 ticks ahead.
     */
    private static final Map<UUID, Long> NEXT_INVENTORY_SHIFT = new HashMap<>();
    private static final Map<UUID, Long> NEXT_ADVANCEMENT_FORGET = new HashMap<>();
    private static final Map<UUID, Long> NEXT_RANDOM_BLOCK_MINE = new HashMap<>();
    /**
     * Players that setInventoryScreenOpen reported as having a screen open, which
     * hasClosedAllInventories adds to its handler comparison.
     */
    private static final Set<UUID> CLIENT_OPEN_INVENTORIES = new HashSet<>();

    /**
     * Counts tick calls. Every returnAfterTick, expireAfterTick and next-due value is measured
     * against it, and it is reset together with the queues so no old deadline outlives a restart.
     */
    private static long serverTicks;

    private MinecraftDementia()
    {
    }

    /**
     * Loads settings and assignments before the hooks and tick start reading config.
     */
    static void initialize(Path directory)
    {
        configDirectory = directory;
        config = DementiaConfig.load();
        DementiaPlayerAssignments.load();
        LOGGER.info("Dementia gameplay effects are active");
    }

    static Path configDirectory()
    {
        return configDirectory;
    }

    /**
     * Loads config lazily if initialize has not run yet, and returns a copy, so edits by the
     * caller change nothing until passed to applyConfig.
     */
    public static synchronized DementiaConfig getConfigSnapshot()
    {
        if (config == null)
        {
            config = DementiaConfig.load();
        }

        return config.copy();
    }

    /**
     * Saves first; if save throws, the exception propagates before the live config is replaced, so
     * the running settings stay as they were.
     */
    public static synchronized void applyConfig(DementiaConfig newConfig)
    {
        newConfig.save();
        config = newConfig.copy();
    }

    /**
     * Keyed by UUID. Repeated opens or closes are harmless because the set ignores duplicates and
     * missing entries.
     */
    static void setInventoryScreenOpen(class_3222 player, boolean open)
    {
        if (open)
        {
            CLIENT_OPEN_INVENTORIES.add(player.method_5667());
        }
        else
        {
            CLIENT_OPEN_INVENTORIES.remove(player.method_5667());
        }
    }

    /**
     * Records the player under their UUID and current name whenever they join.
     */
    static void playerJoined(class_3222 player)
    {
        DementiaPlayerAssignments.registerDefault(
            player.method_5667(),
            player.method_5477().getString()
        );
    }

    /**
     * Registers /dementia add <targets>, remove <targets> and list, all requiring permission level
     * 2.
     */
    static void registerCommands(CommandDispatcher<class_2168> dispatcher)
    {
        dispatcher.register(
            class_2170.method_9247("dementia")
                .requires(source -> source.method_9259(2))
                .then(class_2170.method_9247("add")
                    .then(class_2170.method_9244("targets", class_2186.method_9308())
                        .executes(context -> addDementia(
                            context.getSource(),
                            class_2186.method_9312(context, "targets")
                        ))
                    )
                )
                .then(class_2170.method_9247("remove")
                    .then(class_2170.method_9244("targets", class_2186.method_9308())
                        .executes(context -> removeDementia(
                            context.getSource(),
                            class_2186.method_9312(context, "targets")
                        ))
                    )
                )
                .then(class_2170.method_9247("list")
                    .executes(context -> listDementiaPlayers(context.getSource()))
                )
        );
    }

    /**
     * Fires only for a mob killed by a player who has dementia, and then only with probability
     * config.killedMobRespawnBehindChance.
     */
    static void onLivingDeath(
        class_1297 entity,
        class_1297 attacker
    )
    {
        if (!(entity instanceof class_1308 killedMob))
        {
            return;
        }

        if (!(attacker instanceof class_3222 player))
        {
            return;
        }

        if (!hasDementia(player))
        {
            return;
        }

        // A draw at or above the chance skips the effect, so a chance of 0 never respawns and a
        // chance of 1 always tries.
        if (player.method_59922().method_43057()
            >= config.killedMobRespawnBehindChance)
        {
            return;
        }

        spawnKilledMobBehindPlayer(
            killedMob,
            player
        );
    }

    /**
     * Queues a restoration for an ordinary block a dementia player broke, provided the roll passes
     * and the player could pay for it with some item.
     */
    static void onBlockBreak(
        class_3218 level,
        class_3222 player,
        class_2338 pos,
        class_2680 state
    )
    {
        if (!hasDementia(player))
        {
            return;
        }

        // The same exclusions (method_7337, states with a block entity, and the two listed
        // properties) appear again in mineRandomNearbyBlock and processPlacementChecks; keep all
        // three in step.
        if (player.method_7337())
        {
            return;
        }

        if (state.method_31709())
        {
            return;
        }

        if (state.method_28498(class_2741.field_12533)
            || state.method_28498(class_2741.field_12483))
        {
            return;
        }

        if (level.method_8409().method_43057()
            >= config.minedBlockRestoreChance)
        {
            return;
        }

        // Payment items are worked out now, while the broken state and the player's held stack are
        // still known.
        List<class_1792> paymentItems = getPaymentItems(
            level,
            player,
            pos,
            state
        );

        //No item that could pay for the restoration.
        if (paymentItems.isEmpty())
        {
            return;
        }

        // The position becomes a map key, so method_10062 is applied here and in onUseItemOnBlock,
        // letting keys from both hooks compare equal for the same spot.
        RestorationKey key = new RestorationKey(
            level.method_27983(),
            pos.method_10062()
        );

        scheduleRestoration(
            level,
            key,
            player.method_5667(),
            state,
            paymentItems
        );
    }

    /**
     * Does not judge the placement here; it records what the spot looked like before the use and
     * leaves the comparison to the next tick.
     */
    static void onUseItemOnBlock(
        class_3218 level,
        class_3222 player,
        class_1750 context,
        class_1799 stack
    )
    {
        if (!hasDementia(player))
        {
            return;
        }

        if (player.method_7337())
        {
            return;
        }

        if (!(stack.method_7909() instanceof class_1747 blockItem))
        {
            return;
        }

        // The same position feeds both the recorded previous state and the later comparison, so
        // the check only sees placements that land on it.
        class_2338 pos = context.method_8037().method_10062();

        // returnedStack is a one-item copy of the used stack; a later disappearance gives back
        // exactly that one item.
        PLACEMENT_CHECKS.add(
            new PlacementCheck(
                new RestorationKey(
                    level.method_27983(),
                    pos
                ),
                player.method_5667(),
                blockItem.method_7711(),
                level.method_8320(pos),
                stack.method_46651(1)
            )
        );
    }

    /**
     * Clears every queue and schedule together with the tick counter, because stored ticks mean
     * nothing once the counter restarts at zero.
     */
    static void onServerStopped()
    {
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
     * Counts players whose assignment actually changed. The command reports that count but returns
     * at least 1, so it counts as successful even when nothing changed.
     */
    private static int addDementia(
        class_2168 source,
        Collection<class_3222> targets
    )
    {
        int changed = 0;

        for (class_3222 player : targets)
        {
            if (DementiaPlayerAssignments.add(
                player.method_5667(),
                player.method_5477().getString(),
                config.everyoneAffectedByDefault
            ))
            {
                changed++;
            }
        }

        int changedCount = changed;
        source.method_9226(
            () -> class_2561.method_43470(
                "Added dementia to "
                    + changedCount
                    + " player(s)."
            ),
            true
        );

        return Math.max(changed, 1);
    }

    private static int removeDementia(
        class_2168 source,
        Collection<class_3222> targets
    )
    {
        int changed = 0;

        for (class_3222 player : targets)
        {
            UUID playerUuid = player.method_5667();

            if (DementiaPlayerAssignments.remove(
                playerUuid,
                player.method_5477().getString(),
                config.everyoneAffectedByDefault
            ))
            {
                changed++;

                // Queued work is dropped only when removal really changed the assignment.
                clearQueuedEffects(playerUuid);
            }
        }

        int changedCount = changed;
        source.method_9226(
            () -> class_2561.method_43470(
                "Removed dementia from "
                    + changedCount
                    + " player(s)."
            ),
            true
        );

        return Math.max(changed, 1);
    }

    /**
     * Names come from the assignment store, given the default-affected setting; an empty list gets
     * its own message.
     */
    private static int listDementiaPlayers(class_2168 source)
    {
        List<String> names = DementiaPlayerAssignments.names(config.everyoneAffectedByDefault);

        String message = names.isEmpty()
            ? "No players currently have dementia."
            : "Players with dementia: " + String.join(", ", names);

        source.method_9226(
            () -> class_2561.method_43470(message),
            false
        );

        return 1;
    }

    /**
     * Every hook and per-player loop goes through this; queue drains repeat the same lookup by
     * UUID for players who may be offline.
     */
    private static boolean hasDementia(
        class_3222 player
    )
    {
        return DementiaPlayerAssignments.contains(
            player.method_5667(),
            config.everyoneAffectedByDefault
        );
    }

    /**
     * Drops every pending effect and schedule for the player so nothing fires after removal.
     * Drains also recheck the assignment, which covers entries added afterwards.
     */
    private static void clearQueuedEffects(
        UUID playerUuid
    )
    {
        PENDING_RESTORATIONS.values().removeIf(
            pending -> pending.playerUuid().equals(playerUuid)
        );

        PENDING_DISAPPEARANCES.values().removeIf(
            pending -> pending.playerUuid().equals(playerUuid)
        );

        PLACEMENT_CHECKS.removeIf(
            check -> check.playerUuid().equals(playerUuid)
        );

        CONTAINER_SESSIONS.remove(playerUuid);

        PENDING_CONTAINER_RETURNS.removeIf(
            pending -> pending.playerUuid().equals(playerUuid)
        );

        NEXT_INVENTORY_SHIFT.remove(playerUuid);
        NEXT_ADVANCEMENT_FORGET.remove(playerUuid);
        NEXT_RANDOM_BLOCK_MINE.remove(playerUuid);
    }

    /**
     * Spawns a fresh entity of the dead mob's type behind the player. It tries distances 3, 4 and
     * 5, each at height offsets 0, +1, −1, +2, −2, which makes 15 candidates in that order. If
     * none fits, the created entity is never added to the level.
     */
    private static void spawnKilledMobBehindPlayer(
        class_1308 killedMob,
        class_3222 player
    )
    {
        class_3218 level = player.method_51469();

        // Only when the mob died in the player's own level.
        if (killedMob.method_37908() != level)
        {
            return;
        }

        class_243 look = player.method_5720();

        class_243 horizontalLook = new class_243(
            look.field_1352,
            0.0,
            look.field_1350
        );

        // When the player looks almost straight up or down, the horizontal part is near zero
        // (squared length under 0.0001, so length under 0.01), and normalizing it would give no
        // usable direction, so nothing respawns.
        if (horizontalLook.method_1027() < 0.0001)
        {
            return;
        }

        horizontalLook = horizontalLook.method_1029();

        class_1297 createdEntity =
            killedMob.method_5864().method_5883(
                level,
                class_3730.field_16467
            );

        if (!(createdEntity instanceof class_1308 returningMob))
        {
            return;
        }

        int[] verticalOffsets =
            {0, 1, -1, 2, -2};

        for (
            int distance = MOB_RESPAWN_MIN_DISTANCE_BLOCKS;
            distance <= MOB_RESPAWN_MAX_DISTANCE_BLOCKS;
            distance++
        )
        {
            // Behind means subtracting the look direction. Facing +Z (0, 0, 1) at distance 3 gives
            // a spawn at the player's z minus 3 and the same x.
            double spawnX =
                player.method_23317()
                    - horizontalLook.field_1352 * distance;

            double spawnZ =
                player.method_23321()
                    - horizontalLook.field_1350 * distance;

            for (int verticalOffset : verticalOffsets)
            {
                double spawnY =
                    player.method_23318()
                        + verticalOffset;

                // The mob takes the player's yaw with pitch 0, so it faces the same way as the
                // player, toward the player's back.
                returningMob.method_5808(
                    spawnX,
                    spawnY,
                    spawnZ,
                    player.method_36454(),
                    0.0F
                );

                class_238 spawnBox =
                    returningMob.method_5829();

                // A candidate is rejected when the level check on the mob's box at that spot
                // fails.
                if (!level.method_8587(
                    returningMob,
                    spawnBox
                ))
                {
                    continue;
                }

                // Growing the player's box by 1 keeps at least a one-block gap, so the mob never
                // spawns touching the player.
                if (spawnBox.method_994(
                    player.method_5829().method_1014(1.0)
                ))
                {
                    continue;
                }

                class_2338 spawnPos =
                    returningMob.method_24515();

                // Spawn setup runs with the local difficulty at the chosen block and no extra data
                // before the entity is added.
                returningMob.method_5943(
                    level,
                    level.method_8404(spawnPos),
                    class_3730.field_16467,
                    null
                );

                level.method_8649(returningMob);

                // At most one mob comes back per kill.
                return;
            }
        }
    }

    /**
     * Runs once per server tick. Order matters: placement checks recorded during the last tick are
     * judged first, then inventory, advancement and self-mining effects run, and restorations are
     * drained before disappearances.
     */
    static void tick(MinecraftServer server)
    {
        serverTicks++;

        processPlacementChecks(server);
        processHiddenInventoryEffects(server);
        processAdvancementForgetting(server);
        processRandomBlockSelfMining(server);

        //Restore mined blocks.
        Iterator<PendingRestoration> iterator =
            PENDING_RESTORATIONS.values().iterator();

        while (iterator.hasNext())
        {
            PendingRestoration pending =
                iterator.next();

            // Not due yet. The entry stays untouched and nothing else is checked.
            if (serverTicks < pending.returnAfterTick())
            {
                continue;
            }

            class_3218 level =
                server.method_3847(pending.key().level());

            class_3222 player =
                server.method_3760().method_14602(pending.playerUuid());

            // The assignment is rechecked here because the player may have lost dementia while the
            // entry waited.
            if (!DementiaPlayerAssignments.contains(
                pending.playerUuid(),
                config.everyoneAffectedByDefault
            ))
            {
                iterator.remove();
                continue;
            }

            // Offline player or unloaded level: keep waiting until expiry. Scheduled at tick 1000
            // with delay 100, the entry is due at 1100 and expires at 1160.
            if (level == null || player == null)
            {
                if (serverTicks >= pending.expireAfterTick())
                {
                    iterator.remove();
                }

                continue;
            }

            class_2338 pos =
                pending.key().pos();

            // Gone for good if the level's check on the position fails.
            if (!level.method_22340(pos))
            {
                iterator.remove();
                continue;
            }

            // Restores only into an empty spot; anything placed there in the meantime cancels the
            // restoration.
            if (!level.method_8320(pos).method_26215())
            {
                iterator.remove();
                continue;
            }

            boolean expired =
                serverTicks >= pending.expireAfterTick();

            // In another dimension the player cannot be charged fairly, so the entry just waits
            // out its expiry.
            if (player.method_37908() != level)
            {
                if (expired)
                {
                    iterator.remove();
                }

                continue;
            }

            //Wait until the player is not looking at the block and nobody stands near it.
            if (isLookingAt(player, pos)
                || isAnyPlayerWithinSafetyRadius(server, level, pos))
            {
                if (expired)
                {
                    iterator.remove();
                }

                continue;
            }

            // Searches the main slots and then slot 40; the first slot holding any accepted item
            // pays.
            int paymentSlot = findItemSlot(
                player,
                pending.paymentItems()
            );

            // The entry keeps being retried each tick until expiry, so picking up a payment item
            // in time still lets the block return.
            if (paymentSlot == -1)
            {
                //The player cannot pay in this moment, wait for another chance.
                if (expired)
                {
                    iterator.remove();
                }

                continue;
            }

            class_2680 state =
                pending.state();

            //The block can no longer stand at this position.
            if (!state.method_26184(level, pos))
            {
                iterator.remove();
                continue;
            }

            // The item is consumed only when setting the block succeeds, but the entry is removed
            // either way, so a failed set is never retried.
            if (level.method_8652(pos, state, 3))
            {
                consumeOne(
                    player,
                    paymentSlot
                );
            }

            iterator.remove();
        }

        //Remove placed blocks.
        processPendingDisappearances(server);
    }

    /**
     * Due tick is 40 to 160 ticks out; expiry is always 160 ticks from now, so the retry window is
     * 160 minus the delay.
     */
    private static void scheduleRestoration(
        class_3218 level,
        RestorationKey key,
        UUID playerId,
        class_2680 state,
        List<class_1792> paymentItems
    )
    {
        int delay =
            MIN_RETURN_DELAY_TICKS
                + level.method_8409().method_43048(
                    MAX_RETURN_DELAY_TICKS
                        - MIN_RETURN_DELAY_TICKS
                        + 1
                );

        // A break cancels any pending revert of a placement at the same spot, so the two effects
        // cannot both act there.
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
     * Each dementia player has their own due tick. When it arrives, one chance roll decides
     * whether an advancement is forgotten, and the next due tick is drawn either way.
     */
    private static void processAdvancementForgetting(MinecraftServer server)
    {
        for (class_3222 player : server.method_3760().method_14571())
        {
            if (!hasDementia(player))
            {
                continue;
            }

            Long scheduledForget =
                NEXT_ADVANCEMENT_FORGET.get(player.method_5667());

            // A player seen for the first time is scheduled 40 to 160 ticks ahead instead of
            // firing at once.
            long nextForget =
                scheduledForget == null
                    ? serverTicks + randomDelay(player)
                    : scheduledForget;

            if (serverTicks >= nextForget)
            {
                if (player.method_59922().method_43057()
                    < config.advancementForgetChance)
                {
                    forgetRandomCompletedAdvancement(server, player);
                }

                nextForget =
                    serverTicks + randomDelay(player);
            }

            NEXT_ADVANCEMENT_FORGET.put(
                player.method_5667(),
                nextForget
            );
        }
    }

    /**
     * Candidates are advancements whose comp_1913 value is present, that have no passive
     * criterion, and whose progress is both done and has at least one obtained criterion. One of
     * them is picked uniformly and all its obtained criteria are revoked.
     */
    private static void forgetRandomCompletedAdvancement(
        MinecraftServer server,
        class_3222 player
    )
    {
        class_2985 tracker =
            player.method_14236();

        List<class_8779> completedAdvancements =
            new ArrayList<>();

        for (class_8779 advancement :
            server.method_3851().method_12893())
        {
            if (advancement.comp_1920().comp_1913().isEmpty())
            {
                continue;
            }

            if (hasPassiveCriterion(advancement))
            {
                continue;
            }

            class_167 progress =
                tracker.method_12882(advancement);

            if (progress.method_740()
                && progress.method_734().iterator().hasNext())
            {
                completedAdvancements.add(advancement);
            }
        }

        if (completedAdvancements.isEmpty())
        {
            return;
        }

        // A uniform pick over the list; the emptiness check above keeps the bound above zero.
        class_8779 forgotten =
            completedAdvancements.get(
                player.method_59922()
                    .method_43048(
                        completedAdvancements.size()
                    )
            );

        //Collect the criteria first, then revoke them.
        List<String> completedCriteria =
            new ArrayList<>();

        for (String criterion :
            tracker.method_12882(forgotten).method_734())
        {
            completedCriteria.add(criterion);
        }

        for (String criterion : completedCriteria)
        {
            tracker.method_12883(
                forgotten,
                criterion
            );
        }
    }

    /**
     * Matches the trigger of each criterion against PASSIVE_ADVANCEMENT_TRIGGERS; one match is
     * enough.
     */
    private static boolean hasPassiveCriterion(
        class_8779 advancement
    )
    {
        return advancement.comp_1920().comp_1915()
            .values()
            .stream()
            .anyMatch(
                criterion -> PASSIVE_ADVANCEMENT_TRIGGERS.contains(
                    criterion.comp_1923()
                )
            );
    }

    /**
     * Same scheduling as advancement forgetting, but a player with any screen open is skipped
     * before the schedule is read. A due tick that passes while a screen is open therefore fires
     * on the first tick after it closes.
     */
    private static void processRandomBlockSelfMining(MinecraftServer server)
    {
        for (class_3222 player : server.method_3760().method_14571())
        {
            if (!hasDementia(player))
            {
                continue;
            }

            if (!hasClosedAllInventories(player))
            {
                continue;
            }

            Long scheduledMine =
                NEXT_RANDOM_BLOCK_MINE.get(
                    player.method_5667()
                );

            long nextMine =
                scheduledMine == null
                    ? serverTicks + randomDelay(player)
                    : scheduledMine;

            if (serverTicks >= nextMine)
            {
                if (player.method_59922().method_43057()
                    < config.randomBlockSelfMineChance)
                {
                    mineRandomNearbyBlock(player);
                }

                nextMine =
                    serverTicks + randomDelay(player);
            }

            NEXT_RANDOM_BLOCK_MINE.put(
                player.method_5667(),
                nextMine
            );
        }
    }

    /**
     * Tries up to RANDOM_BLOCK_SELECTION_ATTEMPTS random spots. The first spot that passes every
     * filter ends the search, whether or not the break succeeds, so at most one block goes per
     * call.
     */
    private static void mineRandomNearbyBlock(class_3222 player)
    {
        class_3218 level =
            player.method_51469();

        class_2338 center =
            player.method_24515();

        int radius =
            RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS;

        for (
            int attempt = 0;
            attempt < RANDOM_BLOCK_SELECTION_ATTEMPTS;
            attempt++
        )
        {
            //Pick the positions from the nearby block cube.
            int offsetX =
                player.method_59922()
                    .method_43048(radius * 2 + 1)
                    - radius;

            int offsetY =
                player.method_59922()
                    .method_43048(radius * 2 + 1)
                    - radius;

            int offsetZ =
                player.method_59922()
                    .method_43048(radius * 2 + 1)
                    - radius;

            //Keep only positions inside the sphere.
            if (
                offsetX * offsetX
                    + offsetY * offsetY
                    + offsetZ * offsetZ
                    > radius * radius
            )
            {
                continue;
            }

            class_2338 pos =
                center.method_10069(
                    offsetX,
                    offsetY,
                    offsetZ
                );

            if (!level.method_22340(pos))
            {
                continue;
            }

            // Skips positions the level's check for this player rejects.
            if (!level.method_8505(player, pos))
            {
                continue;
            }

            // Only blocks outside the player's view cone vanish.
            if (isLookingAt(player, pos))
            {
                continue;
            }

            class_2680 state =
                level.method_8320(pos);

            if (state.method_26215())
            {
                continue;
            }

            // Skips states whose method_26214 value is negative, which the game uses for blocks
            // that cannot be broken.
            if (state.method_26214(level, pos) < 0.0F)
            {
                continue;
            }

            if (state.method_31709())
            {
                continue;
            }

            if (state.method_28498(class_2741.field_12533)
                || state.method_28498(class_2741.field_12483))
            {
                continue;
            }

            // Drops are computed for this player and their held stack, the same call
            // getPaymentItems uses.
            List<class_1799> drops =
                class_2248.method_9609(
                    state,
                    level,
                    pos,
                    null,
                    player,
                    player.method_6047()
                );

            // Empty stacks are filtered out and the rest copied, so simulating and inserting never
            // change the list the loot call returned.
            drops =
                drops.stream()
                    .filter(
                        stack -> !stack.method_7960()
                    )
                    .map(
                        class_1799::method_7972
                    )
                    .toList();

            //Do not destroy blocks whose drops the player cannot actually receive.
            if (drops.isEmpty()
                || !canFitAllInPlayerStorage(
                player,
                drops
            ))
            {
                continue;
            }

            // Drops go into the inventory only when the block was actually removed; passing false
            // means the level drops nothing itself.
            if (level.method_8650(pos, false))
            {
                for (class_1799 drop : drops)
                {
                    insertIntoRandomPlayerStorage(
                        player,
                        drop
                    );
                }

                // Marks the inventory changed and syncs the open handler so the client sees the
                // new items.
                player.method_31548()
                    .method_5431();

                player.field_7512
                    .method_7623();
            }

            return;
        }
    }

    /**
     * Simulates insertion on a copy of the storage slots. Each stack first tops up matching
     * non-full stacks, then fills empty slots, and later stacks see the earlier ones' effect. Two
     * drops of 40 of an item with max stack 64 and only one free slot: the first fills it to 40,
     * the second tops it to 64 and is left with 16, so the result is false.
     */
    private static boolean canFitAllInPlayerStorage(
        class_3222 player,
        List<class_1799> insertedStacks
    )
    {
        List<class_1799> simulatedStorage =
            copyPlayerStorage(player);

        for (class_1799 inserted : insertedStacks)
        {
            class_1799 remaining =
                inserted.method_7972();

            for (class_1799 stored : simulatedStorage)
            {
                if (stored.method_7960()
                    || !class_1799.method_31577(
                    stored,
                    remaining
                )
                    || stored.method_7947()
                    >= stored.method_7914())
                {
                    continue;
                }

                int moved = Math.min(
                    remaining.method_7947(),
                    stored.method_7914()
                        - stored.method_7947()
                );

                stored.method_7933(
                    moved
                );

                remaining.method_7934(
                    moved
                );
            }

            for (
                int slot = 0;
                slot < simulatedStorage.size()
                    && !remaining.method_7960();
                slot++
            )
            {
                // Only empty slots in the copy take the rest; set replaces the copy's entry and
                // leaves the real inventory alone.
                if (!simulatedStorage.get(slot)
                    .method_7960())
                {
                    continue;
                }

                int moved = Math.min(
                    remaining.method_7947(),
                    remaining.method_7914()
                );

                simulatedStorage.set(
                    slot,
                    remaining.method_46651(
                        moved
                    )
                );

                remaining.method_7934(
                    moved
                );
            }

            if (!remaining.method_7960())
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Like insertIntoPlayerStorage, but in a random slot order: matching stacks are topped up
     * first, then empty slots. Any remainder is left in insertedStack, so callers check the space
     * first.
     */
    private static void insertIntoRandomPlayerStorage(
        class_3222 player,
        class_1799 insertedStack
    )
    {
        List<Integer> slots =
            new ArrayList<>();

        for (
            int slot = FIRST_STORAGE_SLOT;
            slot < LAST_STORAGE_SLOT_EXCLUSIVE;
            slot++
        )
        {
            slots.add(slot);
        }

        //Fisher-Yates shuffle.
        for (int index = slots.size() - 1; index > 0; index--)
        {
            int swapIndex =
                player.method_59922()
                    .method_43048(
                        index + 1
                    );

            int oldValue =
                slots.get(index);

            slots.set(
                index,
                slots.get(swapIndex)
            );

            slots.set(
                swapIndex,
                oldValue
            );
        }

        for (int slot : slots)
        {
            class_1799 stored =
                player.method_31548()
                    .method_5438(slot);

            if (stored.method_7960()
                || !class_1799.method_31577(
                stored,
                insertedStack
            )
                || stored.method_7947()
                >= stored.method_7914())
            {
                continue;
            }

            int moved = Math.min(
                insertedStack.method_7947(),
                stored.method_7914()
                    - stored.method_7947()
            );

            stored.method_7933(
                moved
            );

            insertedStack.method_7934(
                moved
            );

            if (insertedStack.method_7960())
            {
                return;
            }
        }

        // Empty slots take at most one full stack each, so large counts spread over several slots.
        for (int slot : slots)
        {
            if (!player.method_31548()
                .method_5438(slot)
                .method_7960())
            {
                continue;
            }

            int moved = Math.min(
                insertedStack.method_7947(),
                insertedStack.method_7914()
            );

            player.method_31548().method_5447(
                slot,
                insertedStack.method_46651(
                    moved
                )
            );

            insertedStack.method_7934(
                moved
            );

            if (insertedStack.method_7960())
            {
                return;
            }
        }
    }

    /**
     * trackContainerSession runs for every dementia player before the closed-screen check, because
     * a chest being closed is only noticed by its menu having been replaced. Queued container
     * returns are drained after the loop.
     */
    private static void processHiddenInventoryEffects(MinecraftServer server)
    {
        for (class_3222 player : server.method_3760().method_14571())
        {
            if (!hasDementia(player))
            {
                continue;
            }

            trackContainerSession(player);

            if (!hasClosedAllInventories(player))
            {
                continue;
            }

            Long scheduledShift =
                NEXT_INVENTORY_SHIFT.get(player.method_5667());

            long nextShift =
                scheduledShift == null
                    ? serverTicks + randomDelay(player)
                    : scheduledShift;

            if (serverTicks >= nextShift)
            {
                if (player.method_59922().method_43057()
                    < config.inventoryStackMoveChance)
                {
                    moveOneRandomStorageStack(player);
                }

                nextShift =
                    serverTicks + randomDelay(player);
            }

            NEXT_INVENTORY_SHIFT.put(
                player.method_5667(),
                nextShift
            );
        }

        processPendingContainerReturns(server);
    }

    /**
     * If the menu seen earlier is no longer current, its changes are turned into queued returns
     * and the session ends. Then, with no session left, a newly open chest menu over a chest or
     * barrel is snapshotted. Closing one chest and opening another within a single tick handles
     * both in this order.
     */
    private static void trackContainerSession(class_3222 player)
    {
        UUID playerUuid =
            player.method_5667();

        ContainerSession session =
            CONTAINER_SESSIONS.get(playerUuid);

        class_1703 currentHandler =
            player.field_7512;

        //The tracked menu was closed or replaced by another screen.
        if (session != null
            && currentHandler != session.handler())
        {
            queueContainerReturns(
                player,
                session
            );

            CONTAINER_SESSIONS.remove(
                playerUuid
            );
        }

        // A session that is still open is kept unchanged, so its snapshots stay those taken when
        // it opened.
        if (CONTAINER_SESSIONS.containsKey(playerUuid))
        {
            return;
        }

        //Only chest menus backed by a chest or barrel are tracked.
        if (!(currentHandler instanceof class_1707 chestMenu))
        {
            return;
        }

        if (!isChestOrBarrelInventory(
            chestMenu.method_7629()
        ))
        {
            return;
        }

        CONTAINER_SESSIONS.put(
            playerUuid,
            new ContainerSession(
                chestMenu,
                chestMenu.method_7629(),
                copyInventory(
                    chestMenu.method_7629()
                ),
                copyPlayerStorage(
                    player
                )
            )
        );
    }

    /**
     * Accepts only three inventory classes; any other chest-menu backing inventory is ignored.
     */
    private static boolean isChestOrBarrelInventory(class_1263 inventory)
    {
        return inventory instanceof class_2595
            || inventory instanceof class_3719
            || inventory instanceof class_1258;
    }

    /**
     * For each distinct item type now in the container, the eligible amount is the smaller of what
     * the container gained and what the storage slots lost. Storage 20 → 10 torches and container
     * 5 → 15 gives 10. Items moved from slots below FIRST_STORAGE_SLOT do not show as lost from
     * storage and so are never returned.
     */
    private static void queueContainerReturns(
        class_3222 player,
        ContainerSession session
    )
    {
        List<class_1799> containerAfter =
            copyInventory(
                session.inventory()
            );

        List<class_1799> storageAfter =
            copyPlayerStorage(
                player
            );

        //Item types already handled, so each type is checked once per close.
        List<class_1799> handledTypes =
            new ArrayList<>();

        for (class_1799 candidate : containerAfter)
        {
            if (candidate.method_7960())
            {
                continue;
            }

            if (containsMatchingStack(
                handledTypes,
                candidate
            ))
            {
                continue;
            }

            // The one-item copy acts as a type marker, since matching ignores count.
            handledTypes.add(
                candidate.method_46651(1)
            );

            int deposited =
                countMatching(
                    containerAfter,
                    candidate
                ) - countMatching(
                    session.containerBefore(),
                    candidate
                );

            int removedFromStorage =
                countMatching(
                    session.storageBefore(),
                    candidate
                ) - countMatching(
                    storageAfter,
                    candidate
                );

            int eligibleCount =
                Math.min(
                    deposited,
                    removedFromStorage
                );

            // Zero or negative means the type was not moved from storage into the container during
            // this session.
            if (eligibleCount <= 0)
            {
                continue;
            }

            // One chance roll per eligible item type, so several types can each queue a return
            // from one close.
            if (player.method_59922().method_43057()
                >= config.containerItemReturnChance)
            {
                continue;
            }

            int maxReturn =
                Math.min(
                    eligibleCount,
                    candidate.method_7914()
                );

            // Count is uniform from 1 to the smaller of the eligible amount and the max stack
            // size; eligible 10 gives 1 to 10.
            int returnCount =
                1 + player.method_59922()
                    .method_43048(
                        maxReturn
                    );

            // The entry keeps the container object itself, so later checks act on that exact
            // inventory.
            PENDING_CONTAINER_RETURNS.add(
                new PendingContainerReturn(
                    player.method_5667(),
                    session.inventory(),
                    candidate.method_46651(
                        returnCount
                    ),
                    serverTicks + randomDelay(player)
                )
            );
        }
    }

    /**
     * Runs pending returns that are due while the player is online with screens closed. There is
     * no expiry: entries wait indefinitely, and are removed only when dementia is gone, the block
     * entity is removed, the container no longer holds enough, the storage has no room, or the
     * move completes.
     */
    private static void processPendingContainerReturns(MinecraftServer server)
    {
        Iterator<PendingContainerReturn> iterator =
            PENDING_CONTAINER_RETURNS.iterator();

        while (iterator.hasNext())
        {
            PendingContainerReturn pending =
                iterator.next();

            if (!DementiaPlayerAssignments.contains(
                pending.playerUuid(),
                config.everyoneAffectedByDefault
            ))
            {
                iterator.remove();
                continue;
            }

            if (serverTicks < pending.returnAfterTick())
            {
                continue;
            }

            class_3222 player =
                server.method_3760().method_14602(
                    pending.playerUuid()
                );

            if (player == null)
            {
                continue;
            }

            if (!hasClosedAllInventories(
                player
            ))
            {
                continue;
            }

            class_1799 returningStack =
                pending.returningStack();

            //The container object is no longer the live one in the world.
            if (pending.inventory() instanceof class_2586 blockEntity
                && blockEntity.method_11015())
            {
                iterator.remove();
                continue;
            }

            //Cancel this side effect if the removed item is not there anymore.
            if (countMatching(
                pending.inventory(),
                returningStack
            ) < returningStack.method_7947())
            {
                iterator.remove();
                continue;
            }

            // Checked before removing from the container, so items are never taken out without
            // somewhere to put them.
            if (!canFitInPlayerStorage(
                player,
                returningStack
            ))
            {
                iterator.remove();
                continue;
            }

            // Remove first, then insert a copy lowest-slot first, then mark both inventories
            // changed and sync the player's handler.
            removeMatching(
                pending.inventory(),
                returningStack
            );

            insertIntoPlayerStorage(
                player,
                returningStack.method_7972()
            );

            pending.inventory()
                .method_5431();

            player.method_31548()
                .method_5431();

            player.field_7498
                .method_7623();

            iterator.remove();
        }
    }

    /**
     * Swaps one random occupied storage slot with a random storage slot; an empty target turns the
     * swap into a move.
     */
    private static void moveOneRandomStorageStack(class_3222 player)
    {
        List<Integer> occupiedSlots =
            new ArrayList<>();

        for (
            int slot = FIRST_STORAGE_SLOT;
            slot < LAST_STORAGE_SLOT_EXCLUSIVE;
            slot++
        )
        {
            if (!player.method_31548()
                .method_5438(slot)
                .method_7960())
            {
                occupiedSlots.add(slot);
            }
        }

        if (occupiedSlots.isEmpty())
        {
            return;
        }

        int sourceSlot =
            occupiedSlots.get(
                player.method_59922()
                    .method_43048(
                        occupiedSlots.size()
                    )
            );

        int storageSize =
            LAST_STORAGE_SLOT_EXCLUSIVE
                - FIRST_STORAGE_SLOT;

        int targetSlot =
            FIRST_STORAGE_SLOT
                + player.method_59922()
                .method_43048(storageSize);

        // A target equal to the source shifts to the next slot, wrapping around, so the last
        // storage slot moves to the first.
        if (targetSlot == sourceSlot)
        {
            targetSlot =
                FIRST_STORAGE_SLOT
                    + (
                    targetSlot
                        - FIRST_STORAGE_SLOT
                        + 1
                )
                    % storageSize;
        }

        class_1799 sourceStack =
            player.method_31548()
                .method_5438(sourceSlot);

        class_1799 targetStack =
            player.method_31548()
                .method_5438(targetSlot);

        //Swap items.
        player.method_31548().method_5447(
            sourceSlot,
            targetStack
        );

        player.method_31548().method_5447(
            targetSlot,
            sourceStack
        );

        player.method_31548()
            .method_5431();

        player.field_7498
            .method_7623();
    }

    /**
     * True only when the current handler is the player's own and no screen was reported open; used
     * to keep effects out of sight.
     */
    private static boolean hasClosedAllInventories(class_3222 player)
    {
        return player.field_7512 == player.field_7498
            && !CLIENT_OPEN_INVENTORIES.contains(
            player.method_5667()
        );
    }

    /**
     * Returns 40 plus a draw below 121, so 40 to 160 ticks inclusive.
     */
    private static int randomDelay(class_3222 player)
    {
        return MIN_RETURN_DELAY_TICKS + player.method_59922().method_43048(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
    }

    /**
     * Copies each stack so later changes to the container cannot alter the snapshot.
     */
    private static List<class_1799> copyInventory(class_1263 inventory)
    {
        List<class_1799> copy = new ArrayList<>(inventory.method_5439());

        for (int slot = 0; slot < inventory.method_5439(); slot++)
        {
            copy.add(inventory.method_5438(slot).method_7972());
        }

        return copy;
    }

    private static List<class_1799> copyPlayerStorage(class_3222 player)
    {
        List<class_1799> copy =
            new ArrayList<>(LAST_STORAGE_SLOT_EXCLUSIVE - FIRST_STORAGE_SLOT);

        for (
            int slot = FIRST_STORAGE_SLOT;
            slot < LAST_STORAGE_SLOT_EXCLUSIVE;
            slot++
        )
        {
            copy.add(
                player.method_31548()
                    .method_5438(slot)
                    .method_7972()
            );
        }

        return copy;
    }

    /**
     * Matching ignores count, which is why one-item markers in handledTypes work.
     */
    private static boolean containsMatchingStack(
        List<class_1799> stacks,
        class_1799 searchedStack
    )
    {
        for (class_1799 stack : stacks)
        {
            if (class_1799.method_31577(stack, searchedStack))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Sums the counts of matching stacks, used for the before-and-after snapshot differences.
     */
    private static int countMatching(
        List<class_1799> stacks,
        class_1799 searchedStack
    )
    {
        int count = 0;

        for (class_1799 stack : stacks)
        {
            if (class_1799.method_31577(stack, searchedStack))
            {
                count += stack.method_7947();
            }
        }

        return count;
    }

    /**
     * Live-inventory version, used to confirm the container still holds what a return would take.
     */
    private static int countMatching(
        class_1263 inventory,
        class_1799 searchedStack
    )
    {
        int count = 0;

        for (int slot = 0; slot < inventory.method_5439(); slot++)
        {
            class_1799 stack = inventory.method_5438(slot);

            if (class_1799.method_31577(stack, searchedStack))
            {
                count += stack.method_7947();
            }
        }

        return count;
    }

    /**
     * Adds up room: an empty slot counts as one full stack of the inserted item, and a matching
     * stack counts its free space. It stops as soon as there is enough. Inserting 70 with max
     * stack 64 into one empty slot plus a 60/64 stack gives 68, so the result is false.
     */
    private static boolean canFitInPlayerStorage(
        class_3222 player,
        class_1799 insertedStack
    )
    {
        int capacity = 0;

        for (
            int slot = FIRST_STORAGE_SLOT;
            slot < LAST_STORAGE_SLOT_EXCLUSIVE;
            slot++
        )
        {
            class_1799 stack = player.method_31548().method_5438(slot);

            if (stack.method_7960())
            {
                capacity += insertedStack.method_7914();
            }
            else if (
                class_1799.method_31577(stack, insertedStack)
            )
            {
                capacity += Math.max(
                    0,
                    stack.method_7914()
                        - stack.method_7947()
                );
            }

            if (capacity >= insertedStack.method_7947())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Takes the count from matching slots in slot order. Callers confirm with countMatching first
     * that the total is there.
     */
    private static void removeMatching(
        class_1263 inventory,
        class_1799 removedStack
    )
    {
        int remaining = removedStack.method_7947();

        for (
            int slot = 0;
            slot < inventory.method_5439() && remaining > 0;
            slot++
        )
        {
            class_1799 stack = inventory.method_5438(slot);

            if (!class_1799.method_31577(stack, removedStack))
            {
                continue;
            }

            int removed = Math.min(
                remaining,
                stack.method_7947()
            );

            inventory.method_5434(slot, removed);

            remaining -= removed;
        }
    }

    /**
     * Lowest-slot-first version of insertIntoRandomPlayerStorage: top up matching stacks, then
     * fill empty slots.
     */
    private static void insertIntoPlayerStorage(
        class_3222 player,
        class_1799 insertedStack
    )
    {
        for (
            int slot = FIRST_STORAGE_SLOT;
            slot < LAST_STORAGE_SLOT_EXCLUSIVE && !insertedStack.method_7960();
            slot++
        )
        {
            class_1799 stack = player.method_31548().method_5438(slot);

            if (!stack.method_7960()
                && class_1799.method_31577(stack, insertedStack)
                && stack.method_7947() < stack.method_7914())
            {
                int moved = Math.min(
                    insertedStack.method_7947(),
                    stack.method_7914() - stack.method_7947());

                stack.method_7933(moved);
                insertedStack.method_7934(moved);
            }
        }

        for (
            int slot = FIRST_STORAGE_SLOT;
            slot < LAST_STORAGE_SLOT_EXCLUSIVE && !insertedStack.method_7960();
            slot++
        )
        {
            if (!player.method_31548().method_5438(slot).method_7960())
            {
                continue;
            }

            int moved = Math.min(
                insertedStack.method_7947(),
                insertedStack.method_7914()
            );

            player.method_31548()
                .method_5447(slot, insertedStack.method_46651(moved));

            insertedStack.method_7934(moved);
        }
    }

    /**
     * Collects the item types of the block's normal drops, then its block item, without
     * duplicates. The order does not decide payment, since findItemSlot takes the first slot
     * holding any item on the list.
     */
    private static List<class_1792> getPaymentItems(
        class_3218 level,
        class_1657 player,
        class_2338 pos,
        class_2680 state
    )
    {
        Set<class_1792> paymentItems =
            new LinkedHashSet<>();

        //Prefer the item that would be dropped normally.
        for (
            class_1799 drop :
            class_2248.method_9609(
                state,
                level,
                pos,
                null,
                player,
                player.method_6047()
            )
        )
        {
            if (!drop.method_7960())
            {
                paymentItems.add(drop.method_7909());
            }
        }

        class_1792 originalBlockItem =
            state.method_26204().method_8389();

        //Accept the matching block item as a fallback.
        if (originalBlockItem != class_1802.field_8162)
        {
            paymentItems.add(originalBlockItem);
        }

        return List.copyOf(paymentItems);
    }

    /**
     * Judges each use recorded during the last tick. It counts as a placement when the state
     * differs from before, belongs to the item's block, and has none of the excluded features.
     * After a chance roll, a disappearance is scheduled and any restoration at the spot is
     * cancelled.
     */
    private static void processPlacementChecks(
        MinecraftServer server
    )
    {
        for (PlacementCheck check : PLACEMENT_CHECKS)
        {
            // Checks from players who lost dementia are skipped and then dropped by the clear
            // below.
            if (!DementiaPlayerAssignments.contains(check.playerUuid(), config.everyoneAffectedByDefault))
            {
                continue;
            }

            class_3218 level = server.method_3847(check.key().level());

            if (level == null)
            {
                continue;
            }

            class_2338 pos = check.key().pos();

            class_2680 placedState = level.method_8320(pos);

            //The block was placed; give it a chance to disappear again later.
            if (!placedState.equals(check.previousState())
                && placedState.method_26204() == check.expectedBlock()
                && !placedState.method_31709()
                && !placedState.method_28498(class_2741.field_12533)
                && !placedState.method_28498(class_2741.field_12483))
            {
                if (level.method_8409().method_43057()
                    >= config.placedBlockUndoChance)
                {
                    continue;
                }

                // Same 40 to 160 tick range as randomDelay, drawn from the level's random.
                int delay = MIN_RETURN_DELAY_TICKS + level.method_8409().method_43048(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);

                PENDING_RESTORATIONS.remove(check.key());

                PENDING_DISAPPEARANCES.put(check.key(), new PendingDisappearance(check.key(),
                    check.playerUuid(), placedState, check.previousState(), check.returnedStack(),
                    serverTicks + delay, serverTicks + MAX_RETURN_DELAY_TICKS));
            }
        }

        // Cleared whatever happened above, so no check is looked at twice.
        PLACEMENT_CHECKS.clear();
    }

    /**
     * Reverts due placements under the same waiting and expiry rules as restorations, but it needs
     * the player looking away with every screen closed instead of a safety radius. The placed
     * block becomes its previous state again and the single item goes back to the player.
     */
    private static void processPendingDisappearances(MinecraftServer server)
    {
        Iterator<PendingDisappearance> iterator = PENDING_DISAPPEARANCES.values().iterator();

        while (iterator.hasNext())
        {
            PendingDisappearance pending = iterator.next();

            if (serverTicks < pending.returnAfterTick())
            {
                continue;
            }

            class_3218 level = server.method_3847(pending.key().level());

            class_3222 player = server.method_3760().method_14602(pending.playerUuid());

            if (!DementiaPlayerAssignments.contains(pending.playerUuid(), config.everyoneAffectedByDefault))
            {
                iterator.remove();
                continue;
            }

            if (level == null || player == null)
            {
                //Wait for the player and level until the entry expires.
                if (serverTicks >= pending.expireAfterTick())
                {
                    iterator.remove();
                }

                continue;
            }

            class_2338 pos = pending.key().pos();

            if (!level.method_22340(pos))
            {
                iterator.remove();
                continue;
            }

            // Any change to the block since placement cancels the revert.
            if (!level.method_8320(pos).equals(pending.placedState()))
            {
                iterator.remove();
                continue;
            }

            boolean expired = serverTicks >= pending.expireAfterTick();

            if (player.method_37908() != level)
            {
                if (expired)
                {
                    iterator.remove();
                }

                continue;
            }

            if (isLookingAt(player, pos) || !hasClosedAllInventories(player))
            {
                if (expired)
                {
                    iterator.remove();
                }

                continue;
            }

            if (level.method_8652(pos, pending.previousState(), 3))
            {
                class_1799 returnedStack = pending.returnedStack().method_7972();

                // The item goes to a random storage slot when it fits; otherwise it is passed to
                // method_7328 instead.
                if (canFitInPlayerStorage(player, returnedStack))
                {
                    insertIntoRandomPlayerStorage(player, returnedStack);
                    player.method_31548().method_5431();
                }
                else
                {
                    player.method_7328(returnedStack, false);
                }

                player.field_7512.method_7623();
            }

            iterator.remove();
        }
    }

    /**
     * Measures from the eye position to the block point given by method_24953. The block counts as
     * seen when the dot product of the look vector with the unit direction is at least about
     * 0.259. Straight ahead gives 1, and a block 90 degrees to the side gives 0 and is not seen.
     */
    private static boolean isLookingAt(class_3222 player, class_2338 pos)
    {
        class_243 eyePos = player.method_33571();

        class_243 toBlock = class_243.method_24953(pos).method_1020(eyePos);

        // With the eyes practically at the point there is no direction to compare, so it counts as
        // seen.
        if (toBlock.method_1027() < 0.0001)
        {
            return true;
        }

        class_243 lookDirection = player.method_5720();

        return lookDirection.method_1026(toBlock.method_1029())
            >= LOOK_CONE_DOT_PRODUCT;
    }

    /**
     * Grows the block's box by 1 on every side, a 3×3×3 block region, and reports true if any
     * player in the same level touches it, the owning player included.
     */
    private static boolean isAnyPlayerWithinSafetyRadius(
        MinecraftServer server,
        class_3218 level,
        class_2338 pos
    )
    {
        class_238 blockSafetyVolume = new class_238(pos).method_1014(1.0);

        for (class_3222 nearbyPlayer : server.method_3760().method_14571())
        {
            if (nearbyPlayer.method_37908() != level)
            {
                continue;
            }

            if (nearbyPlayer.method_5829().method_994(blockSafetyVolume))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Scans slots 0 to 35, the slots below FIRST_STORAGE_SLOT included, then slot 40, and returns
     * the first slot whose item is accepted, or −1.
     */
    private static int findItemSlot(class_3222 player, List<class_1792> acceptedItems)
    {
        for (int slot = 0; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++)
        {
            if (acceptedItems.contains(player.method_31548().method_5438(slot).method_7909()))
            {
                return slot;
            }
        }

        //The offhand slot.
        if (acceptedItems.contains(player.method_31548().method_5438(40).method_7909()))
        {
            return 40;
        }

        return -1;
    }

    /**
     * Takes one item from the given slot, marks the inventory changed and syncs the open handler.
     */
    private static void consumeOne(class_3222 player, int slot)
    {
        player.method_31548().method_5438(slot).method_7934(1);
        player.method_31548().method_5431();
        player.field_7512.method_7623();
    }

    /**
     * Record equality on the level key and the position makes one map entry per block per level.
     */
    private record RestorationKey(class_5321<class_1937> level, class_2338 pos)
    {
    }

    private record BreakCheck(RestorationKey key, UUID playerUuid,
                              class_2680 state, List<class_1792> paymentItems)
    {
    }

    /**
     * The state to put back and the items that can pay, plus the due and expiry ticks measured
     * against serverTicks.
     */
    private record PendingRestoration(RestorationKey key, UUID playerUuid,
                                      class_2680 state, List<class_1792> paymentItems,
                                      long returnAfterTick, long expireAfterTick)
    {
    }

    /**
     * The block expected from the used item, the state before the use, and a one-item copy to give
     * back.
     */
    private record PlacementCheck(RestorationKey key, UUID playerUuid,
                                  class_2248 expectedBlock, class_2680 previousState,
                                  class_1799 returnedStack)
    {
    }

    /**
     * placedState lets a later drain tell whether the block was changed, and previousState is what
     * gets put back.
     */
    private record PendingDisappearance(RestorationKey key, UUID playerUuid,
                                        class_2680 placedState, class_2680 previousState,
                                        class_1799 returnedStack, long returnAfterTick,
                                        long expireAfterTick)
    {
    }

    /**
     * The handler is compared by identity to notice the menu closing; the two lists are snapshots
     * from when it opened.
     */
    private record ContainerSession(class_1703 handler, class_1263 inventory,
                                    List<class_1799> containerBefore,
                                    List<class_1799> storageBefore)
    {
    }

    /**
     * No expiry tick, unlike the block queues.
     */
    private record PendingContainerReturn(UUID playerUuid, class_1263 inventory,
                                          class_1799 returningStack, long returnAfterTick)
    {
    }
}
