/*
 * Runs server-side pranks on players marked with dementia: broken blocks may reappear, placed
 * blocks may vanish back into the inventory, killed mobs may respawn behind the killer, items put
 * into chests or barrels may drift back, storage stacks get swapped, completed advancements get
 * revoked, and nearby blocks get mined into the inventory. onBlockBreak and onUseItemOnBlock only
 * record work into static maps and lists keyed by dimension and position or by player UUID, while
 * onLivingDeath acts at once. tick advances serverTicks by one per call and works through that
 * state, using random delays between MIN_RETURN_DELAY_TICKS and MAX_RETURN_DELAY_TICKS. Each
 * effect is rolled against a chance in the current DementiaConfig and rechecked against
 * DementiaPlayerAssignments when it runs, so a player removed by the /dementia command stops being
 * affected. initialize must run before events arrive because the handlers read config directly,
 * and onServerStopped resets all queued state and the tick counter.
 */
package evberia.dementiamod.variant.fabric.v26_1_2;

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
 * All state is static and shared across every player and dimension; the private constructor keeps
 * the class from being instantiated.
 */
public final class MinecraftDementia {
    public static final String MOD_ID = "minecraftdementia";
    public static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Set by initialize and returned by configDirectory(); it stays null until initialize runs.
     */
    private static Path configDirectory;
    /**
     * Read by every effect roll; getConfigSnapshot loads it lazily if it is still null, and
     * applyConfig replaces it as a whole.
     */
    private static DementiaConfig config;
    /**
     * Spherical radius around the player's block position used by mineRandomNearbyBlock.
     */
    private static final int RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS = 5;
    /**
     * mineRandomNearbyBlock gives up for this roll after this many rejected random positions.
     */
    private static final int RANDOM_BLOCK_SELECTION_ATTEMPTS = 32;
    /**
     * Mob respawn distances are tried from the minimum outward, one block at a time, behind the
     * player.
     */
    private static final int MOB_RESPAWN_MIN_DISTANCE_BLOCKS = 3;
    private static final int MOB_RESPAWN_MAX_DISTANCE_BLOCKS = 5;
    /**
     * Shared delay window for every queued effect: randomDelay and the inline rolls produce 40 +
     * nextInt(121), so 40 to 160 ticks.
     */
    private static final int MIN_RETURN_DELAY_TICKS = 40;
    private static final int MAX_RETURN_DELAY_TICKS = 160;
    /**
     * Player storage means slots from the hotbar selection size up to, but not including, 36, so
     * hotbar slots are never shuffled, mined into or used for returns.
     */
    private static final int FIRST_STORAGE_SLOT = Inventory.getSelectionSize();
    private static final int LAST_STORAGE_SLOT_EXCLUSIVE = 36;
    /**
     * cos 75° is about 0.259, so isLookingAt treats any block within 75° of the look direction, a
     * 150° wide cone, as seen.
     */
    private static final double LOOK_CONE_DOT_PRODUCT = Math.cos(Math.toRadians(75.0));
    /**
     * An advancement with any criterion using one of these triggers is never chosen by
     * forgetRandomCompletedAdvancement.
     */
    private static final Set<CriterionTrigger<?>> PASSIVE_ADVANCEMENT_TRIGGERS = Set.of(
            CriteriaTriggers.IMPOSSIBLE, CriteriaTriggers.TICK, CriteriaTriggers.LOCATION,
            CriteriaTriggers.ENTER_BLOCK, CriteriaTriggers.INVENTORY_CHANGED, CriteriaTriggers.EFFECTS_CHANGED,
            CriteriaTriggers.USING_ITEM, CriteriaTriggers.LEVITATION, CriteriaTriggers.NETHER_TRAVEL,
            CriteriaTriggers.FALL_FROM_HEIGHT,
            CriteriaTriggers.RIDE_ENTITY_IN_LAVA_TRIGGER, CriteriaTriggers.HONEY_BLOCK_SLIDE,
            CriteriaTriggers.RAID_WIN,
            CriteriaTriggers.RAID_OMEN);
    /**
     * Keyed by dimension and block position, so each block has at most one pending restoration;
     * scheduleRestoration and processPlacementChecks each remove the same key from the other map,
     * so one position never has both a restoration and a disappearance queued.
     */
    private static final Map<RestorationKey, PendingRestoration> PENDING_RESTORATIONS = new HashMap<>();
    private static final Map<RestorationKey, PendingDisappearance> PENDING_DISAPPEARANCES = new HashMap<>();
    /**
     * Filled by onUseItemOnBlock and emptied at the start of every tick, so each check is
     * evaluated exactly once, one tick after the use.
     */
    private static final List<PlacementCheck> PLACEMENT_CHECKS = new ArrayList<>();
    /**
     * At most one open chest or barrel snapshot per player, replaced when the menu changes.
     */
    private static final Map<UUID, ContainerSession> CONTAINER_SESSIONS = new HashMap<>();
    /**
     * Queued by queueContainerReturns and drained by processPendingContainerReturns; entries have
     * no expiry tick.
     */
    private static final List<PendingContainerReturn> PENDING_CONTAINER_RETURNS = new ArrayList<>();
    /**
     * Holds the serverTicks value for each player's next roll of this effect; a missing entry
     * means the player has not been scheduled yet, and the first sighting only schedules, it does
     * not roll.
     */
    private static final Map<UUID, Long> NEXT_INVENTORY_SHIFT = new HashMap<>();
    private static final Map<UUID, Long> NEXT_ADVANCEMENT_FORGET = new HashMap<>();
    private static final Map<UUID, Long> NEXT_RANDOM_BLOCK_MINE = new HashMap<>();
    /**
     * UUIDs whose client reported an inventory screen open through setInventoryScreenOpen;
     * hasClosedAllInventories refuses hidden effects while present.
     */
    private static final Set<UUID> CLIENT_OPEN_INVENTORIES = new HashSet<>();
    /**
     * Counts tick calls since start or the last onServerStopped; every returnAfterTick and
     * expireAfterTick is measured against it.
     */
    private static long serverTicks;

    private MinecraftDementia() {
    }

    /**
     * Stores the directory before loading so that code reading configDirectory() during the loads
     * can find it.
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
     * Synchronized with applyConfig so a snapshot never observes a half-finished swap; callers get
     * copy() of the config and not the live instance.
     */
    public static synchronized DementiaConfig getConfigSnapshot() {
        if (config == null) {
            config = DementiaConfig.load();
        }
        return config.copy();
    }

    /**
     * Saves before storing; if save throws, config keeps its previous value.
     */
    public static synchronized void applyConfig(DementiaConfig newConfig) {
        newConfig.save();
        config = newConfig.copy();
    }

    /**
     * Adding twice or removing an absent UUID has no effect because the backing store is a set.
     */
    static void setInventoryScreenOpen(ServerPlayer player, boolean open) {
        if (open) {
            CLIENT_OPEN_INVENTORIES.add(player.getUUID());
        } else {
            CLIENT_OPEN_INVENTORIES.remove(player.getUUID());
        }
    }

    /**
     * Hands the current name along with the UUID so DementiaPlayerAssignments can register the
     * player by default.
     */
    static void playerJoined(ServerPlayer player) {
        DementiaPlayerAssignments.registerDefault(player.getUUID(), player.getName().getString());
    }

    /**
     * /dementia add|remove <targets> and /dementia list; the whole tree is limited to sources with
     * gamemaster permission.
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
     * Only a Mob killed directly by a ServerPlayer with dementia qualifies, and only when the roll
     * lands below killedMobRespawnBehindChance; for example, with a chance of 0.25, a roll of 0.3
     * returns without spawning.
     */
    static void onLivingDeath(Entity entity, Entity attacker) {
        if (!(entity instanceof Mob killedMob) || !(attacker instanceof ServerPlayer player)
                || !hasDementia(player) || player.getRandom().nextFloat() >= config.killedMobRespawnBehindChance) {
            return;
        }

        spawnKilledMobBehindPlayer(killedMob, player);
    }

    /**
     * Blocks with block entities, two-part blocks such as doors and beds, and creative-mode breaks
     * are skipped, so a restoration only ever places back a single plain blockstate.
     */
    static void onBlockBreak(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state) {
        if (!hasDementia(player) || player.isCreative() || state.hasBlockEntity()
                || state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                || state.hasProperty(BlockStateProperties.BED_PART)
                || level.getRandom().nextFloat() >= config.minedBlockRestoreChance) {
            return;
        }
        // Without any item that could pay for the block, no restoration is queued at all.
        List<Item> paymentItems = getPaymentItems(level, player, pos, state);
        if (paymentItems.isEmpty()) {
            return;
        }
        // immutable() keeps the key stable in case pos is a mutable position reused by the caller.
        RestorationKey key = new RestorationKey(level.dimension(), pos.immutable());
        scheduleRestoration(level, key, player.getUUID(), state, paymentItems);
    }

    /**
     * Records the clicked position's state before placement happens; processPlacementChecks
     * compares against it on the next tick to see whether the block was really placed.
     */
    static void onUseItemOnBlock(ServerLevel level, ServerPlayer player, BlockPlaceContext context,
            ItemStack stack) {
        if (!hasDementia(player) || player.isCreative() || !(stack.getItem() instanceof BlockItem blockItem)) {
            return;
        }
        BlockPos pos = context.getClickedPos().immutable();
        // copyWithCount(1) is the single item handed back if the placement is later undone,
        // independent of whatever happens to the held stack afterwards.
        PLACEMENT_CHECKS.add(new PlacementCheck(
                new RestorationKey(level.dimension(), pos),
                player.getUUID(),
                blockItem.getBlock(),
                level.getBlockState(pos),
                stack.copyWithCount(1)));
    }

    /**
     * Clears every queue and schedule so nothing from a previous server run is replayed against a
     * new world.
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
     * Counts only players whose assignment actually changed, as reported by
     * DementiaPlayerAssignments.add.
     */
    private static int addDementia(CommandSourceStack source, Collection<ServerPlayer> targets) {
        int changed = 0;
        for (ServerPlayer player : targets) {
            if (DementiaPlayerAssignments.add(
                    player.getUUID(), player.getName().getString(), config.everyoneAffectedByDefault)) {
                changed++;
            }
        }
        int changedCount = changed;
        source.sendSuccess(() -> Component.literal("Added dementia to " + changedCount + " player(s)."), true);
        // Returns at least 1 so Brigadier reports success even when every target already had
        // dementia.
        return Math.max(changed, 1);
    }

    /**
     * Queued effects are cleared only for players whose assignment actually changed.
     */
    private static int removeDementia(CommandSourceStack source, Collection<ServerPlayer> targets) {
        int changed = 0;
        for (ServerPlayer player : targets) {
            UUID playerUuid = player.getUUID();
            if (DementiaPlayerAssignments.remove(
                    playerUuid, player.getName().getString(), config.everyoneAffectedByDefault)) {
                changed++;
                clearQueuedEffects(playerUuid);
            }
        }
        int changedCount = changed;
        source.sendSuccess(() -> Component.literal("Removed dementia from " + changedCount + " player(s)."), true);
        return Math.max(changed, 1);
    }

    /**
     * Uses sendSuccess without broadcasting to admins, unlike add and remove.
     */
    private static int listDementiaPlayers(CommandSourceStack source) {
        List<String> names = DementiaPlayerAssignments.names(config.everyoneAffectedByDefault);
        String message = names.isEmpty()
                ? "No players currently have dementia."
                : "Players with dementia: " + String.join(", ", names);
        source.sendSuccess(() -> Component.literal(message), false);
        return 1;
    }

    /**
     * everyoneAffectedByDefault is passed along so assignments can be interpreted relative to the
     * default mode.
     */
    private static boolean hasDementia(ServerPlayer player) {
        return DementiaPlayerAssignments.contains(player.getUUID(), config.everyoneAffectedByDefault);
    }

    /**
     * Drops every pending restoration, disappearance, placement check, container session and
     * return for the player, plus the three per-player schedules, so the next time the player is
     * affected all schedules start fresh.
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
     * Creates a fresh mob of the killed mob's type and places it on the first free spot found
     * behind the player; if none of the 15 candidate spots is free, nothing spawns.
     */
    private static void spawnKilledMobBehindPlayer(Mob killedMob, ServerPlayer player) {
        ServerLevel level = player.level();
        // A mob killed in a different level than the player is ignored.
        if (killedMob.level() != level) {
            return;
        }

        Vec3 look = player.getLookAngle();
        Vec3 horizontalLook = new Vec3(look.x, 0, look.z);
        // Looking almost straight up or down leaves no horizontal direction to define "behind", so
        // nothing spawns.
        if (horizontalLook.lengthSqr() < 1.0E-4) {
            return;
        }
        horizontalLook = horizontalLook.normalize();

        // A new entity of the same type is created; the killed instance itself is not revived, and
        // null or a non-Mob result ends the attempt.
        Entity createdEntity = killedMob.getType().create(level, EntitySpawnReason.EVENT);
        if (!(createdEntity instanceof Mob returningMob)) {
            return;
        }

        // Vertical offsets are tried nearest first at each distance: same height, one above, one
        // below, then two above and two below.
        int[] verticalOffsets = {0, 1, -1, 2, -2};
        // Example: with the player at x=10, z=0 facing +x, distance 3 gives spawnX=7, spawnZ=0,
        // then distances 4 and 5 give 6 and 5.
        for (int distance = MOB_RESPAWN_MIN_DISTANCE_BLOCKS; distance <= MOB_RESPAWN_MAX_DISTANCE_BLOCKS; distance++) {
            double spawnX = player.getX() - horizontalLook.x * distance;
            double spawnZ = player.getZ() - horizontalLook.z * distance;
            for (int verticalOffset : verticalOffsets) {
                double spawnY = player.getY() + verticalOffset;
                returningMob.snapTo(spawnX, spawnY, spawnZ, player.getYRot(), 0);
                AABB spawnBox = returningMob.getBoundingBox();
                // A spot is rejected if the mob would collide with blocks or entities, or if its
                // box comes within one block of the player's box.
                if (!level.noCollision(returningMob, spawnBox)
                        || spawnBox.intersects(player.getBoundingBox().inflate(1.0))) {
                    continue;
                }

                BlockPos spawnPos = returningMob.blockPosition();
                // finalizeSpawn runs before addFreshEntity so the mob spawns with its
                // difficulty-based setup, and the loop returns after the first success.
                returningMob.finalizeSpawn(
                        level, level.getCurrentDifficultyAt(spawnPos), EntitySpawnReason.EVENT, null);
                level.addFreshEntity(returningMob);
                return;
            }
        }
    }

    /**
     * Placement checks run first so a just-placed block can be scheduled in the same tick, then
     * inventory shifts, advancement forgetting and self-mining, then restorations, and
     * disappearances last.
     */
    static void tick(MinecraftServer server) {
        serverTicks++;
        processPlacementChecks(server);
        processHiddenInventoryEffects(server);
        processAdvancementForgetting(server);
        processRandomBlockSelfMining(server);

        // Restoration loop: an entry waits until returnAfterTick, then is retried each tick until
        // it succeeds, becomes impossible, or passes expireAfterTick.
        Iterator<PendingRestoration> iterator = PENDING_RESTORATIONS.values().iterator();
        while (iterator.hasNext()) {
            PendingRestoration pending = iterator.next();
            if (serverTicks < pending.returnAfterTick()) {
                continue;
            }

            ServerLevel level = server.getLevel(pending.key().level());
            ServerPlayer player = server.getPlayerList().getPlayer(pending.playerUuid());
            // The assignment check comes after the time check, so a removed player's entry lingers
            // until its tick arrives.
            if (!DementiaPlayerAssignments.contains(pending.playerUuid(), config.everyoneAffectedByDefault)) {
                iterator.remove();
                continue;
            }
            // Offline player or unloaded dimension: keep the entry until it expires instead of
            // dropping it at once.
            if (level == null || player == null) {
                if (serverTicks >= pending.expireAfterTick()) {
                    iterator.remove();
                }
                continue;
            }

            BlockPos pos = pending.key().pos();
            // If the chunk is unloaded or something already fills the spot, the restoration is
            // abandoned for good.
            if (!level.hasChunkAt(pos) || !level.getBlockState(pos).isAir()) {
                iterator.remove();
                continue;
            }

            boolean expired = serverTicks >= pending.expireAfterTick();
            // The block reappears only unseen: the player must be in the same level, not looking
            // toward it, and no player may stand within one block of it.
            if (player.level() != level || isLookingAt(player, pos)
                    || isAnyPlayerWithinSafetyRadius(server, level, pos)) {
                if (expired) {
                    iterator.remove();
                }
                continue;
            }

            // No payment item in the inventory means the block waits; it is dropped only once
            // expired.
            int paymentSlot = findItemSlot(player, pending.paymentItems());
            if (paymentSlot == -1) {
                if (expired) {
                    iterator.remove();
                }
                continue;
            }

            // Do not consume the payment item unless the saved blockstate can survive here.
            BlockState state = pending.state();
            if (!state.canSurvive(level, pos)) {
                iterator.remove();
                continue;
            }

            // The payment item is consumed only if setBlock reports a change, and the entry is
            // removed whether or not it did.
            if (level.setBlock(pos, state, Block.UPDATE_ALL)) {
                consumeOne(player, paymentSlot);
            }
            iterator.remove();
        }
        processPendingDisappearances(server);
    }

    /**
     * Example: at serverTicks 1000 with a roll of 60, the block returns at tick 1100 and expires
     * at 1160; a roll of 120 gives a 160 delay, so returnAfterTick equals expireAfterTick and only
     * a single attempt is made.
     */
    private static void scheduleRestoration(
            ServerLevel level, RestorationKey key, UUID playerId, BlockState state, List<Item> paymentItems) {
        int delay = MIN_RETURN_DELAY_TICKS + level.getRandom().nextInt(
                MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
        // A newer break at the same position cancels any pending disappearance queued there.
        PENDING_DISAPPEARANCES.remove(key);
        PENDING_RESTORATIONS.put(key, new PendingRestoration(
                key, playerId, state, paymentItems, serverTicks + delay, serverTicks + MAX_RETURN_DELAY_TICKS));
    }

    /**
     * Each affected online player gets one roll per random delay; the next time is rescheduled
     * whether or not the roll forgot anything.
     */
    private static void processAdvancementForgetting(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!hasDementia(player)) {
                continue;
            }

            Long scheduledForget = NEXT_ADVANCEMENT_FORGET.get(player.getUUID());
            long nextForget = scheduledForget == null
                    ? serverTicks + randomDelay(player)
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
     * Candidates exclude advancements with no display and any with a passive criterion; one is
     * picked uniformly and all of its completed criteria are revoked, which also undoes its
     * completion.
     */
    private static void forgetRandomCompletedAdvancement(MinecraftServer server, ServerPlayer player) {
        PlayerAdvancements tracker = player.getAdvancements();
        List<AdvancementHolder> completedAdvancements = new ArrayList<>();
        for (AdvancementHolder advancement : server.getAdvancements().getAllAdvancements()) {
            if (advancement.value().display().isEmpty() || hasPassiveCriterion(advancement)) {
                continue;
            }

            AdvancementProgress progress = tracker.getOrStartProgress(advancement);
            // Requires at least one completed criterion so that revoking has something to take
            // back.
            if (progress.isDone() && progress.getCompletedCriteria().iterator().hasNext()) {
                completedAdvancements.add(advancement);
            }
        }
        if (completedAdvancements.isEmpty()) {
            return;
        }

        AdvancementHolder forgotten = completedAdvancements.get(
                player.getRandom().nextInt(completedAdvancements.size()));
        List<String> completedCriteria = new ArrayList<>();
        // The criteria are gathered into a list first so revoking does not happen while the
        // progress is still being iterated.
        for (String criterion : tracker.getOrStartProgress(forgotten).getCompletedCriteria()) {
            completedCriteria.add(criterion);
        }
        for (String criterion : completedCriteria) {
            tracker.revoke(forgotten, criterion);
        }
    }

    /**
     * True if even one criterion uses a passive trigger; a single match makes the whole
     * advancement ineligible.
     */
    private static boolean hasPassiveCriterion(AdvancementHolder advancement) {
        return advancement.value().criteria().values().stream()
                .anyMatch(criterion -> PASSIVE_ADVANCEMENT_TRIGGERS.contains(criterion.trigger()));
    }

    /**
     * Mirrors the advancement schedule but only rolls while the player has no menu or inventory
     * screen open, so the schedule is frozen while one is open.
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
     * Tries up to 32 random positions inside a sphere of radius 5 and mines the first eligible
     * block whose drops all fit into storage; the drops go into random storage slots.
     */
    private static void mineRandomNearbyBlock(ServerPlayer player) {
        ServerLevel level = player.level();
        BlockPos center = player.blockPosition();
        int radius = RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS;
        for (int attempt = 0; attempt < RANDOM_BLOCK_SELECTION_ATTEMPTS; attempt++) {
            // Each offset lies in -5..5, because nextInt(11) yields 0..10.
            int offsetX = player.getRandom().nextInt(radius * 2 + 1) - radius;
            int offsetY = player.getRandom().nextInt(radius * 2 + 1) - radius;
            int offsetZ = player.getRandom().nextInt(radius * 2 + 1) - radius;
            // Rejection keeps the choice spherical: (3,4,0) gives 9+16=25 and is accepted, while
            // (4,4,0) gives 32 > 25 and is tried again.
            if (offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ > radius * radius) {
                continue;
            }

            BlockPos pos = center.offset(offsetX, offsetY, offsetZ);
            // Skips unloaded chunks, positions the player may not modify, and blocks in the
            // player's view cone.
            if (!level.hasChunkAt(pos) || !level.mayInteract(player, pos) || isLookingAt(player, pos)) {
                continue;
            }

            BlockState state = level.getBlockState(pos);
            // Air, unbreakable blocks (negative destroy speed), block entities and two-part blocks
            // are never mined.
            if (state.isAir() || state.getDestroySpeed(level, pos) < 0.0F || state.hasBlockEntity()
                    || state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                    || state.hasProperty(BlockStateProperties.BED_PART)) {
                continue;
            }

            // Drops are computed as if broken with the player's main-hand item, so tool-dependent
            // drops follow what the player holds.
            List<ItemStack> drops = Block.getDrops(
                    state, level, pos, null, player, player.getMainHandItem());
            drops = drops.stream()
                    .filter(stack -> !stack.isEmpty())
                    .map(ItemStack::copy)
                    .toList();
            // The mine is all or nothing: if any drop would not fit, this position is skipped and
            // another is tried.
            if (drops.isEmpty() || !canFitAllInPlayerStorage(player, drops)) {
                continue;
            }

            // Drops are inserted only if the block was really removed; either way the method
            // returns, so at most one removal is attempted per roll.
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
     * Simulates insertion on a copy of storage, first topping up matching partial stacks and then
     * filling empty slots, so several drops that together overflow storage are caught.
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
     * Shuffles the storage slot order, merges into matching partial stacks in that order, then
     * fills empty slots; anything that does not fit is left in insertedStack, so callers check
     * capacity first.
     */
    private static void insertIntoRandomPlayerStorage(ServerPlayer player, ItemStack insertedStack) {
        List<Integer> slots = new ArrayList<>();
        for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
            slots.add(slot);
        }
        // Fisher-Yates shuffle: each position from the end swaps with a random index at or before
        // it, giving every slot order an equal chance.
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
     * Container tracking runs for every affected player each tick, even with a menu open; the
     * random stack swap only rolls once all menus are closed.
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
     * Ends the stored session when the open menu differs from the recorded one, then begins a new
     * session if a chest, barrel or double chest menu is open; the order lets a close and a reopen
     * in the same tick both be seen.
     */
    private static void trackContainerSession(ServerPlayer player) {
        UUID playerUuid = player.getUUID();
        ContainerSession session = CONTAINER_SESSIONS.get(playerUuid);
        AbstractContainerMenu currentHandler = player.containerMenu;

        // Comparing by identity means any change of menu, including closing, finishes the session.
        if (session != null && currentHandler != session.handler()) {
            queueContainerReturns(player, session);
            CONTAINER_SESSIONS.remove(playerUuid);
        }

        if (!CONTAINER_SESSIONS.containsKey(playerUuid) && currentHandler instanceof ChestMenu chestMenu
                && isChestOrBarrelInventory(chestMenu.getContainer())) {
            // The snapshots of container contents and player storage taken at open time are the
            // baseline queueContainerReturns compares against.
            CONTAINER_SESSIONS.put(playerUuid, new ContainerSession(
                    chestMenu,
                    chestMenu.getContainer(),
                    copyInventory(chestMenu.getContainer()),
                    copyPlayerStorage(player)));
        }
    }

    private static boolean isChestOrBarrelInventory(Container inventory) {
        return inventory instanceof ChestBlockEntity
                || inventory instanceof BarrelBlockEntity
                || inventory instanceof CompoundContainer;
    }

    /**
     * For each distinct item type now in the container, the count eligible to come back is the
     * smaller of what the container gained and what storage lost during the session.
     */
    private static void queueContainerReturns(ServerPlayer player, ContainerSession session) {
        List<ItemStack> containerAfter = copyInventory(session.inventory());
        List<ItemStack> storageAfter = copyPlayerStorage(player);
        List<ItemStack> handledTypes = new ArrayList<>();

        // handledTypes makes each item type and component combination count once, even when it
        // fills several slots.
        for (ItemStack candidate : containerAfter) {
            if (candidate.isEmpty() || containsMatchingStack(handledTypes, candidate)) {
                continue;
            }
            handledTypes.add(candidate.copyWithCount(1));

            int deposited = countMatching(containerAfter, candidate)
                    - countMatching(session.containerBefore(), candidate);
            int removedFromStorage = countMatching(session.storageBefore(), candidate)
                    - countMatching(storageAfter, candidate);
            // Example: the container gained 20 cobblestone while storage lost 16 (4 came from the
            // hotbar), so 16 are eligible.
            int eligibleCount = Math.min(deposited, removedFromStorage);
            if (eligibleCount <= 0 || player.getRandom().nextFloat() >= config.containerItemReturnChance) {
                continue;
            }

            // The return is capped at one stack: with 16 eligible and a max stack of 64,
            // returnCount is 1 + nextInt(16), i.e. 1 to 16.
            int maxReturn = Math.min(eligibleCount, candidate.getMaxStackSize());
            int returnCount = 1 + player.getRandom().nextInt(maxReturn);
            PENDING_CONTAINER_RETURNS.add(new PendingContainerReturn(
                    player.getUUID(), session.inventory(), candidate.copyWithCount(returnCount),
                    serverTicks + randomDelay(player)));
        }
    }

    /**
     * Moves queued items back from containers into storage once due and once the player has all
     * menus closed.
     */
    private static void processPendingContainerReturns(MinecraftServer server) {
        Iterator<PendingContainerReturn> iterator = PENDING_CONTAINER_RETURNS.iterator();
        while (iterator.hasNext()) {
            PendingContainerReturn pending = iterator.next();
            // Unlike restorations, the assignment is checked before the due time, so a removed
            // player's returns disappear at once.
            if (!DementiaPlayerAssignments.contains(pending.playerUuid(), config.everyoneAffectedByDefault)) {
                iterator.remove();
                continue;
            }
            if (serverTicks < pending.returnAfterTick()) {
                continue;
            }

            ServerPlayer player = server.getPlayerList().getPlayer(pending.playerUuid());
            // An offline player or an open menu just postpones the return; with no expiry, it
            // waits until these conditions change.
            if (player == null || !hasClosedAllInventories(player)) {
                continue;
            }

            ItemStack returningStack = pending.returningStack();
            // The return is dropped if the block entity was removed, the container no longer holds
            // enough matching items, or storage lacks room.
            if ((pending.inventory() instanceof BlockEntity blockEntity && blockEntity.isRemoved())
                    || countMatching(pending.inventory(), returningStack) < returningStack.getCount()
                    || !canFitInPlayerStorage(player, returningStack)) {
                iterator.remove();
                continue;
            }

            // Items are taken from the container before being added, and both sides are marked
            // changed and synced.
            removeMatching(pending.inventory(), returningStack);
            insertIntoPlayerStorage(player, returningStack.copy());
            pending.inventory().setChanged();
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
            iterator.remove();
        }
    }

    /**
     * Swaps a random occupied storage slot with a random storage slot, which may be empty, so a
     * stack moves without any item being created or lost.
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
        // A target equal to the source is bumped to the next storage slot; the last storage slot
        // wraps around to the first.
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
     * Both checks are needed: the server menu must be the player's own inventory, and the client
     * must not have reported its inventory screen open.
     */
    private static boolean hasClosedAllInventories(ServerPlayer player) {
        return player.containerMenu == player.inventoryMenu
                && !CLIENT_OPEN_INVENTORIES.contains(player.getUUID());
    }

    /**
     * Returns 40 to 160 inclusive, drawn from the player's own random source.
     */
    private static int randomDelay(ServerPlayer player) {
        return MIN_RETURN_DELAY_TICKS + player.getRandom().nextInt(
                MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
    }

    /**
     * Copies are snapshots, so later changes to the container do not alter them.
     */
    private static List<ItemStack> copyInventory(Container inventory) {
        List<ItemStack> copy = new ArrayList<>(inventory.getContainerSize());
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            copy.add(inventory.getItem(slot).copy());
        }
        return copy;
    }

    /**
     * Covers only storage slots, in slot order, so index 0 is FIRST_STORAGE_SLOT.
     */
    private static List<ItemStack> copyPlayerStorage(ServerPlayer player) {
        List<ItemStack> copy = new ArrayList<>(LAST_STORAGE_SLOT_EXCLUSIVE - FIRST_STORAGE_SLOT);
        for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
            copy.add(player.getInventory().getItem(slot).copy());
        }
        return copy;
    }

    /**
     * Matches by item and components, ignoring count.
     */
    private static boolean containsMatchingStack(List<ItemStack> stacks, ItemStack searchedStack) {
        for (ItemStack stack : stacks) {
            if (ItemStack.isSameItemSameComponents(stack, searchedStack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums counts of all stacks with the same item and components; for example, slots of 64 and 10
     * cobblestone give 74.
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
     * Adds free room slot by slot (a full stack per empty slot, the remaining space for matching
     * stacks) and returns as soon as the total covers the stack's count.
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
     * Removes up to removedStack's count across matching slots in order; callers check
     * countMatching first so the full amount is present.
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
     * Fills in slot order, topping up partial matching stacks before using empty slots; callers
     * check capacity with canFitInPlayerStorage first.
     */
    private static void insertIntoPlayerStorage(ServerPlayer player, ItemStack insertedStack) {
        for (int slot = FIRST_STORAGE_SLOT;
                slot < LAST_STORAGE_SLOT_EXCLUSIVE && !insertedStack.isEmpty();
                slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.isEmpty() || !ItemStack.isSameItemSameComponents(stack, insertedStack)
                    || stack.getCount() >= stack.getMaxStackSize()) {
                continue;
            }
            int moved = Math.min(insertedStack.getCount(), stack.getMaxStackSize() - stack.getCount());
            stack.grow(moved);
            insertedStack.shrink(moved);
        }

        for (int slot = FIRST_STORAGE_SLOT;
                slot < LAST_STORAGE_SLOT_EXCLUSIVE && !insertedStack.isEmpty();
                slot++) {
            if (player.getInventory().getItem(slot).isEmpty()) {
                int moved = Math.min(insertedStack.getCount(), insertedStack.getMaxStackSize());
                player.getInventory().setItem(slot, insertedStack.copyWithCount(moved));
                insertedStack.shrink(moved);
            }
        }
    }

    /**
     * The dropped items come first and the block's own item is appended last; the LinkedHashSet
     * drops duplicates while keeping that order, and any one of these items can pay for the
     * restoration.
     */
    private static List<Item> getPaymentItems(
            ServerLevel level, Player player, BlockPos pos, BlockState state) {
        Set<Item> paymentItems = new LinkedHashSet<>();
        for (ItemStack drop : Block.getDrops(
                state, level, pos, null, player, player.getMainHandItem())) {
            if (!drop.isEmpty()) {
                paymentItems.add(drop.getItem());
            }
        }

        Item originalBlockItem = state.getBlock().asItem();
        // Blocks without an item form return AIR, which is left out so air can never count as
        // payment.
        if (originalBlockItem != Items.AIR) {
            paymentItems.add(originalBlockItem);
        }
        return List.copyOf(paymentItems);
    }

    /**
     * Decides, one tick after each use, whether the block was really placed and whether to queue
     * it to vanish.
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
            // Skipped if the state did not change, a different block ended up there, the block is
            // multi-part or has a block entity, or the roll is at or above placedBlockUndoChance.
            if (placedState.equals(check.previousState())
                    || placedState.getBlock() != check.expectedBlock()
                    || placedState.hasBlockEntity()
                    || placedState.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                    || placedState.hasProperty(BlockStateProperties.BED_PART)
                    || level.getRandom().nextFloat() >= config.placedBlockUndoChance) {
                continue;
            }

            int delay = MIN_RETURN_DELAY_TICKS + level.getRandom().nextInt(
                    MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
            // Cancels any pending restoration at this spot so the two effects never fight over one
            // position.
            PENDING_RESTORATIONS.remove(check.key());
            PENDING_DISAPPEARANCES.put(check.key(), new PendingDisappearance(
                    check.key(), check.playerUuid(), placedState, check.previousState(), check.returnedStack(),
                    serverTicks + delay,
                    serverTicks + MAX_RETURN_DELAY_TICKS));
        }
        // Every check is discarded after one pass, whether or not it queued anything.
        PLACEMENT_CHECKS.clear();
    }

    /**
     * Reverts a placed block to its previous state and gives the placing item back once it is due
     * and unseen, retrying until expireAfterTick.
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
            // If the block was changed or broken since placement, the disappearance is dropped for
            // good.
            if (!level.hasChunkAt(pos) || !level.getBlockState(pos).equals(pending.placedState())) {
                iterator.remove();
                continue;
            }

            boolean expired = serverTicks >= pending.expireAfterTick();
            // Waits while the player is elsewhere, looking toward the block, or has a menu or
            // inventory screen open.
            if (player.level() != level || isLookingAt(player, pos)
                    || !hasClosedAllInventories(player)) {
                if (expired) {
                    iterator.remove();
                }
                continue;
            }

            // The item is returned only if the revert changed the block; it goes to a random
            // storage slot, or is dropped at the player when storage lacks room.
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
     * A block counts as seen when the angle between the look vector and the direction from the
     * eyes to the block centre is at most 75°.
     */
    private static boolean isLookingAt(ServerPlayer player, BlockPos pos) {
        Vec3 eyePos = player.getEyePosition();
        Vec3 toBlock = Vec3.atCenterOf(pos).subtract(eyePos);
        // A block centre at the eye position gives no direction and is treated as seen.
        if (toBlock.lengthSqr() < 1.0E-4) {
            return true;
        }
        Vec3 lookDirection = player.getLookAngle();
        return lookDirection.dot(toBlock.normalize()) >= LOOK_CONE_DOT_PRODUCT;
    }

    /**
     * The volume is the block's cube grown by one block on every side; only players in the same
     * level count.
     */
    private static boolean isAnyPlayerWithinSafetyRadius(
            MinecraftServer server, ServerLevel level, BlockPos pos) {
        AABB blockSafetyVolume = new AABB(pos).inflate(1.0);
        for (ServerPlayer nearbyPlayer : server.getPlayerList().getPlayers()) {
            if (nearbyPlayer.level() == level
                    && nearbyPlayer.getBoundingBox().intersects(blockSafetyVolume)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans slots 0 to 35 in order, hotbar included, then slot 40, and returns the first slot
     * whose item is accepted, or -1 if none.
     */
    private static int findItemSlot(ServerPlayer player, List<Item> acceptedItems) {
        for (int slot = 0; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
            if (acceptedItems.contains(player.getInventory().getItem(slot).getItem())) {
                return slot;
            }
        }
        if (acceptedItems.contains(player.getInventory().getItem(40).getItem())) {
            return 40;
        }
        return -1;
    }

    /**
     * Removes one item from the slot and syncs the open menu so the client sees it.
     */
    private static void consumeOne(ServerPlayer player, int slot) {
        player.getInventory().getItem(slot).shrink(1);
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
    }

    /**
     * Identifies a block by dimension and position; as a record it serves as the key in both
     * pending maps.
     */
    private record RestorationKey(ResourceKey<Level> level, BlockPos pos) {
    }

    private record BreakCheck(
            RestorationKey key,
            UUID playerUuid,
            BlockState state,
            List<Item> paymentItems) {
    }

    /**
     * returnAfterTick is when attempts start and expireAfterTick is when a stalled entry is
     * dropped, both in serverTicks.
     */
    private record PendingRestoration(
            RestorationKey key,
            UUID playerUuid,
            BlockState state,
            List<Item> paymentItems,
            long returnAfterTick,
            long expireAfterTick) {
    }

    /**
     * previousState is the state before the use, and returnedStack is a single item of what was
     * held.
     */
    private record PlacementCheck(
            RestorationKey key,
            UUID playerUuid,
            Block expectedBlock,
            BlockState previousState,
            ItemStack returnedStack) {
    }

    /**
     * placedState must still match at revert time; previousState is written back, and
     * returnedStack is given to the player.
     */
    private record PendingDisappearance(
            RestorationKey key,
            UUID playerUuid,
            BlockState placedState,
            BlockState previousState,
            ItemStack returnedStack,
            long returnAfterTick,
            long expireAfterTick) {
    }

    /**
     * handler is compared by identity to detect the menu closing; the two lists are snapshots
     * taken when the session began.
     */
    private record ContainerSession(
            AbstractContainerMenu handler,
            Container inventory,
            List<ItemStack> containerBefore,
            List<ItemStack> storageBefore) {
    }

    /**
     * inventory is the live container the items are taken back from; returningStack's count is the
     * amount to move.
     */
    private record PendingContainerReturn(
            UUID playerUuid,
            Container inventory,
            ItemStack returningStack,
            long returnAfterTick) {
    }
}
