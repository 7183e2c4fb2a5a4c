/*
 * Server-side gameplay effects that make chosen players misremember what they did: mined blocks
 * come back, placed blocks vanish back into the inventory, killed mobs reappear behind the player,
 * storage stacks swap places, items put into chests drift back, finished advancements are revoked
 * and nearby blocks get mined into the inventory. Event hooks only queue checks or take snapshots;
 * tick, called once per server tick, advances serverTicks, resolves the checks queued since the
 * previous call against the world as it now stands, and runs each scheduled effect whose tick has
 * come. All queues and schedules are static collections keyed by player UUID or by dimension and
 * position, and each effect re-checks DementiaPlayerAssignments before acting. initialize must run
 * before the hooks fire, since they read config directly; onServerStopped empties every queue and
 * resets the tick counter.
 */
package evberia.dementiamod.variant.neoforge.v26_3;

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
import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.advancements.triggers.CriterionTrigger;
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
import net.minecraft.util.Prediction;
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

@SuppressWarnings("removal")
public final class MinecraftDementia {
    public static final String MOD_ID = "minecraftdementia";
    public static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Set once by initialize and handed out through configDirectory().
     */
    private static Path configDirectory;
    /**
     * Live settings read by every effect; replaced as a whole by applyConfig so readers never see
     * a half-edited object.
     */
    private static DementiaConfig config;

    /**
     * Self-mining picks blocks inside a sphere of this radius around the player's block position.
     */
    private static final int RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS = 5;
    /**
     * Upper bound on random offsets tried per self-mining event; if none qualifies, nothing is
     * mined that time.
     */
    private static final int RANDOM_BLOCK_SELECTION_ATTEMPTS = 32;
    /**
     * A returning mob is placed 3, then 4, then 5 blocks behind the player, nearest first.
     */
    private static final int MOB_RESPAWN_MIN_DISTANCE_BLOCKS = 3;
    private static final int MOB_RESPAWN_MAX_DISTANCE_BLOCKS = 5;
    /**
     * Every random delay in this class is drawn from 40 to 160 ticks inclusive; 160 is also the
     * expiry window for pending block effects.
     */
    private static final int MIN_RETURN_DELAY_TICKS = 40;
    private static final int MAX_RETURN_DELAY_TICKS = 160;
    /**
     * Player storage is the slot range from the end of the selectable hotbar up to, but not
     * including, slot 36, so the hotbar is never shuffled or filled by these effects.
     */
    private static final int FIRST_STORAGE_SLOT = Inventory.getSelectionSize();
    private static final int LAST_STORAGE_SLOT_EXCLUSIVE = 36;
    /**
     * Cosine of 75 degrees, about 0.259: a block whose direction from the eyes is within 75
     * degrees of the look vector counts as seen, so a block straight to the side (dot 0) is not
     * seen.
     */
    private static final double LOOK_CONE_DOT_PRODUCT = Math.cos(Math.toRadians(75.0));
    // Advancements using these triggers would be re-granted automatically, so they are never forgotten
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
        CriteriaTriggers.RAID_OMEN
    );

    /**
     * At most one pending block return per dimension and position; scheduleRestoration and
     * processPlacementChecks each remove the other map's entry for the same key, so the latest
     * effect on a position wins.
     */
    private static final Map<RestorationKey, PendingRestoration> PENDING_RESTORATIONS = new HashMap<>();
    private static final Map<RestorationKey, PendingDisappearance> PENDING_DISAPPEARANCES = new HashMap<>();
    /**
     * Filled by onBlockBreak and drained on the next tick, when the world shows whether the break
     * really happened.
     */
    private static final List<BreakCheck> BREAK_CHECKS = new ArrayList<>();
    /**
     * Filled by onUseItemOnBlock and drained on the next tick, once the placement outcome is
     * visible.
     */
    private static final List<PlacementCheck> PLACEMENT_CHECKS = new ArrayList<>();
    /**
     * One open chest or barrel session per player, holding the snapshots taken when it opened.
     */
    private static final Map<UUID, ContainerSession> CONTAINER_SESSIONS = new HashMap<>();
    private static final List<PendingContainerReturn> PENDING_CONTAINER_RETURNS = new ArrayList<>();
    /**
     * Per-player tick at which the next stack swap is rolled; a missing entry means the player has
     * not been scheduled yet.
     */
    private static final Map<UUID, Long> NEXT_INVENTORY_SHIFT = new HashMap<>();
    private static final Map<UUID, Long> NEXT_ADVANCEMENT_FORGET = new HashMap<>();
    private static final Map<UUID, Long> NEXT_RANDOM_BLOCK_MINE = new HashMap<>();
    /**
     * Players whose client reports its own inventory screen as open; the server cannot see that
     * screen through containerMenu alone.
     */
    private static final Set<UUID> CLIENT_OPEN_INVENTORIES = new HashSet<>();

    /**
     * Counts tick calls since start or the last stop; every returnAfterTick, expireAfterTick and
     * schedule value is compared against it.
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
     * Loads lazily if initialize has not run, and returns a copy so callers can edit it without
     * touching the live settings.
     */
    public static synchronized DementiaConfig getConfigSnapshot() {
        if (config == null) {
            config = DementiaConfig.load();
        }
        return config.copy();
    }

    /**
     * Persists first, then keeps its own copy, so later edits to the caller's object do not leak
     * into the live settings.
     */
    public static synchronized void applyConfig(DementiaConfig newConfig) {
        newConfig.save();
        config = newConfig.copy();
    }

    /**
     * Called with client reports of the player's inventory screen; hasClosedAllInventories
     * combines this with the server-side menu.
     */
    static void setInventoryScreenOpen(ServerPlayer player, boolean open) {
        if (open) {
            CLIENT_OPEN_INVENTORIES.add(player.getUUID());
        } else {
            CLIENT_OPEN_INVENTORIES.remove(player.getUUID());
        }
    }

    static void playerJoined(ServerPlayer player) {
        DementiaPlayerAssignments.registerDefault(player.getUUID(), player.getName().getString());
    }

    static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Registers /dementia add, remove and list, all gated by the gamemaster permission level.
        dispatcher.register(Commands.literal("dementia")
            .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
            .then(Commands.literal("add")
                .then(Commands.argument("targets", EntityArgument.players())
                    .executes(context -> addDementia(
                        context.getSource(),
                        EntityArgument.getPlayers(context, "targets")
                    ))))
            .then(Commands.literal("remove")
                .then(Commands.argument("targets", EntityArgument.players())
                    .executes(context -> removeDementia(
                        context.getSource(),
                        EntityArgument.getPlayers(context, "targets")
                    ))))
            .then(Commands.literal("list")
                .executes(context -> listDementiaPlayers(context.getSource()))));
    }

    /**
     * Only a Mob killed directly by a player with dementia can come back, and only when the random
     * roll falls under killedMobRespawnBehindChance.
     */
    static void onLivingDeath(Entity entity, Entity attacker) {
        if (entity instanceof Mob killedMob
            && attacker instanceof ServerPlayer player
            && hasDementia(player)
            && player.getRandom().nextFloat() < config.killedMobRespawnBehindChance) {
            spawnKilledMobBehindPlayer(killedMob, player);
        }
    }

    static void onBlockBreak(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state) {
        // Creative players, blocks with block entities and two-part blocks such as doors, tall
        // plants and beds are never restored, since restoring a single state would not rebuild
        // their contents or their other half.
        if (!hasDementia(player) || player.isCreative() || state.hasBlockEntity()) {
            return;
        }
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
            || state.hasProperty(BlockStateProperties.BED_PART)) {
            return;
        }

        // Blocks that neither drop anything nor have an item form have nothing to charge for, so
        // they are never scheduled.
        List<Item> paymentItems = getPaymentItems(level, player, pos, state);
        if (paymentItems.isEmpty()) {
            return;
        }

        // The state is recorded before the break; processBreakChecks later compares it with the
        // world to learn whether the break went through.
        RestorationKey key = new RestorationKey(level.dimension(), pos.immutable());
        BREAK_CHECKS.add(new BreakCheck(key, player.getUUID(), state, paymentItems));
    }

    static void onUseItemOnBlock(ServerLevel level, ServerPlayer player, BlockPlaceContext context,
                                 ItemStack stack) {
        // Only block items used by a non-creative affected player are tracked; the block item's
        // block is kept to confirm what was placed.
        if (!hasDementia(player) || player.isCreative() || !(stack.getItem() instanceof BlockItem blockItem)) {
            return;
        }
        // Stores the state at the placement position before placing, and a single-item copy of the
        // stack as what the player gets back if the block vanishes.
        BlockPos pos = context.getClickedPos().immutable();
        PLACEMENT_CHECKS.add(new PlacementCheck(
            new RestorationKey(level.dimension(), pos),
            player.getUUID(),
            blockItem.getBlock(),
            level.getBlockState(pos),
            stack.copyWithCount(1)
        ));
    }

    /**
     * Stored ticks are meaningless once serverTicks restarts at zero, so every queue and schedule
     * is cleared along with it.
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
     * The config default flag is passed through to the assignment store; only players whose
     * assignment actually changed are counted in the message.
     */
    private static int addDementia(CommandSourceStack source, Collection<ServerPlayer> targets) {
        int changed = 0;
        for (ServerPlayer player : targets) {
            if (DementiaPlayerAssignments.add(
                player.getUUID(),
                player.getName().getString(),
                config.everyoneAffectedByDefault
            )) {
                changed++;
            }
        }
        int changedCount = changed;
        source.sendSuccess(() -> Component.literal("Added dementia to " + changedCount + " player(s)."), true);
        // The command result is at least 1 even when no player changed.
        return Math.max(changed, 1);
    }

    private static int removeDementia(CommandSourceStack source, Collection<ServerPlayer> targets) {
        int changed = 0;
        for (ServerPlayer player : targets) {
            UUID playerUuid = player.getUUID();
            if (DementiaPlayerAssignments.remove(
                playerUuid,
                player.getName().getString(),
                config.everyoneAffectedByDefault
            )) {
                changed++;
                // Dropping the player's queued effects right away keeps an unassigned player from
                // getting any effect already in flight.
                clearQueuedEffects(playerUuid);
            }
        }
        int changedCount = changed;
        source.sendSuccess(() -> Component.literal("Removed dementia from " + changedCount + " player(s)."), true);
        return Math.max(changed, 1);
    }

    private static int listDementiaPlayers(CommandSourceStack source) {
        List<String> names = DementiaPlayerAssignments.names(config.everyoneAffectedByDefault);
        String message = names.isEmpty()
            ? "No players currently have dementia."
            : "Players with dementia: " + String.join(", ", names);
        source.sendSuccess(() -> Component.literal(message), false);
        return 1;
    }

    /**
     * Single membership test used by the event hooks and per-player loops; the queued-effect loops
     * call DementiaPlayerAssignments.contains directly with the stored UUID because the player may
     * be offline.
     */
    private static boolean hasDementia(ServerPlayer player) {
        return DementiaPlayerAssignments.contains(player.getUUID(), config.everyoneAffectedByDefault);
    }

    /**
     * Removes every queued check, pending effect, open session and schedule tied to the player, so
     * re-adding starts from fresh schedules.
     */
    private static void clearQueuedEffects(UUID playerUuid) {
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
     * Spawns a fresh mob of the killed mob's type behind the player instead of reviving the killed
     * one.
     */
    private static void spawnKilledMobBehindPlayer(Mob killedMob, ServerPlayer player) {
        ServerLevel level = player.level();
        // A kill across dimensions is ignored because the spawn position comes from the player's
        // level.
        if (killedMob.level() != level) {
            return;
        }

        Vec3 look = player.getLookAngle();
        Vec3 horizontalLook = new Vec3(look.x, 0.0, look.z);
        // When the player looks almost straight up or down the horizontal look is near zero and
        // there is no meaningful behind, so nothing spawns.
        if (horizontalLook.lengthSqr() < 0.0001) {
            return;
        }
        horizontalLook = horizontalLook.normalize();

        Entity createdEntity = killedMob.getType().create(level, EntitySpawnReason.EVENT);

        if (createdEntity instanceof Mob returningMob) {
            // Try positions behind the player, nearest first, nudging up and down to find free space
            int[] verticalOffsets = new int[] {0, 1, -1, 2, -2};
            // Tries 3 distances times 5 heights, 15 spots in all; with the player at x 0, z 0
            // facing +z, the first try is z -3 at the player's height, then one block up, one
            // down, two up, two down, before moving to z -4.
            for (int distance = MOB_RESPAWN_MIN_DISTANCE_BLOCKS;
                 distance <= MOB_RESPAWN_MAX_DISTANCE_BLOCKS;
                 distance++) {
                double spawnX = player.getX() - horizontalLook.x * distance;
                double spawnZ = player.getZ() - horizontalLook.z * distance;
                for (int verticalOffset : verticalOffsets) {
                    double spawnY = player.getY() + verticalOffset;
                    returningMob.snapTo(spawnX, spawnY, spawnZ, player.getYRot(), 0.0f);
                    AABB spawnBox = returningMob.getBoundingBox();
                    // A spot is rejected if the mob would collide with anything or if its box
                    // touches the player's box grown by one block, so it never appears on top of
                    // the player; if all 15 fail, no mob is spawned.
                    if (!level.noCollision(returningMob, spawnBox)
                        || spawnBox.intersects(player.getBoundingBox().inflate(1.0))) {
                        continue;
                    }
                    // finalizeSpawn runs only after a free spot is found, so its difficulty lookup
                    // uses the actual spawn position.
                    BlockPos spawnPos = returningMob.blockPosition();
                    returningMob.finalizeSpawn(
                        level,
                        level.getCurrentDifficultyAt(spawnPos),
                        EntitySpawnReason.EVENT,
                        null
                    );
                    level.addFreshEntity(returningMob);
                    return;
                }
            }
        }
    }

    /**
     * Order matters: checks queued by events since the last call are resolved first, so new
     * restorations and disappearances are already scheduled before the pending loops run.
     */
    static void tick(MinecraftServer server) {
        serverTicks++;
        processBreakChecks(server);
        processPlacementChecks(server);
        processHiddenInventoryEffects(server);
        processAdvancementForgetting(server);
        processRandomBlockSelfMining(server);
        Iterator<PendingRestoration> iterator = PENDING_RESTORATIONS.values().iterator();

        // Put mined blocks back unseen, charging the player one matching item
        while (iterator.hasNext()) {
            PendingRestoration pending = iterator.next();
            // Not yet due; entries are scheduled between 40 and 160 ticks after the break.
            if (serverTicks < pending.returnAfterTick()) {
                continue;
            }

            ServerLevel level = server.getLevel(pending.key().level());
            ServerPlayer player = server.getPlayerList().getPlayer(pending.playerUuid());
            // Checked before the offline test so an unassigned player's entry is dropped at once
            // instead of waiting out its expiry.
            if (!DementiaPlayerAssignments.contains(pending.playerUuid(), config.everyoneAffectedByDefault)) {
                iterator.remove();
                continue;
            }
            // A player who is offline, or a dimension that is not loaded, keeps the entry waiting
            // until expireAfterTick.
            if (level == null || player == null) {
                if (serverTicks >= pending.expireAfterTick()) {
                    iterator.remove();
                }
                continue;
            }

            BlockPos pos = pending.key().pos();
            // If the chunk is unloaded or something already fills the spot, the restoration is
            // abandoned at once rather than overwriting the block.
            if (!level.hasChunkAt(pos) || !level.getBlockState(pos).isAir()) {
                iterator.remove();
                continue;
            }

            boolean expired = serverTicks >= pending.expireAfterTick();
            // The block only returns unseen: the player must be in the same level and not looking
            // at it, and no player may stand within a block of the spot, which would otherwise get
            // trapped inside it.
            if (player.level() != level
                || isLookingAt(player, pos)
                || isAnyPlayerWithinSafetyRadius(server, level, pos)) {
                if (expired) {
                    iterator.remove();
                }
                continue;
            }

            // Returning the block costs one of its drop or block items; without one the entry
            // waits, and is dropped once expired.
            int paymentSlot = findItemSlot(player, pending.paymentItems());
            if (paymentSlot == -1) {
                if (expired) {
                    iterator.remove();
                }
                continue;
            }

            BlockState state = pending.state();
            if (!state.canSurvive(level, pos)) {
                iterator.remove();
                continue;
            }

            // The item is only charged if the block was actually set; the entry is removed either
            // way after this attempt.
            if (level.setBlock(pos, state, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS)) {
                consumeOne(player, paymentSlot);
            }
            iterator.remove();
        }

        processPendingDisappearances(server);
    }

    /**
     * Each check is resolved once: if the block at the position still equals the recorded state,
     * the break did not go through and nothing is scheduled.
     */
    private static void processBreakChecks(MinecraftServer server) {
        for (BreakCheck check : BREAK_CHECKS) {
            if (!DementiaPlayerAssignments.contains(check.playerUuid(), config.everyoneAffectedByDefault)) {
                continue;
            }
            ServerLevel level = server.getLevel(check.key().level());
            ServerPlayer player = server.getPlayerList().getPlayer(check.playerUuid());
            if (level == null || player == null
                || level.getBlockState(check.key().pos()).equals(check.state())
                || level.getRandom().nextFloat() >= config.minedBlockRestoreChance) {
                continue;
            }

            scheduleRestoration(level, check.key(), check.playerUuid(), check.state(), check.paymentItems());
        }
        BREAK_CHECKS.clear();
    }

    /**
     * Delay of 40 to 160 ticks, with expiry fixed at 160 ticks after scheduling; a delay of 40
     * leaves a 120-tick window to find an unseen moment, while a delay of 160 allows exactly one
     * try.
     */
    private static void scheduleRestoration(ServerLevel level, RestorationKey key, UUID playerId,
                                            BlockState state, List<Item> paymentItems) {
        int delay = MIN_RETURN_DELAY_TICKS + level.getRandom().nextInt(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
        // A placed block waiting to vanish at the same spot is superseded by this restoration.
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
     * A player seen for the first time is only scheduled; later, each due tick rolls the chance
     * once and schedules the next roll 40 to 160 ticks ahead whether or not anything was
     * forgotten.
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
     * Candidates are advancements shown in the advancement screen that are done, have at least one
     * completed criterion and use no passive trigger that would re-grant them; one is chosen
     * uniformly and all its completed criteria are revoked.
     */
    private static void forgetRandomCompletedAdvancement(MinecraftServer server, ServerPlayer player) {
        PlayerAdvancements tracker = player.getAdvancements();
        List<AdvancementHolder> completedAdvancements = new ArrayList<>();
        for (AdvancementHolder advancement : server.getAdvancements().getAllAdvancements()) {
            if (advancement.value().display().isEmpty() || hasPassiveCriterion(advancement)) {
                continue;
            }

            // getOrStartProgress is the tracker's lookup that also creates empty progress for
            // advancements not yet started.
            AdvancementProgress progress = tracker.getOrStartProgress(advancement);
            if (progress.isDone() && progress.getCompletedCriteria().iterator().hasNext()) {
                completedAdvancements.add(advancement);
            }
        }

        if (completedAdvancements.isEmpty()) {
            return;
        }

        AdvancementHolder forgotten = completedAdvancements.get(
            player.getRandom().nextInt(completedAdvancements.size())
        );
        // Copy first so revoking does not modify the iterated criteria
        List<String> completedCriteria = new ArrayList<>();
        for (String criterion : tracker.getOrStartProgress(forgotten).getCompletedCriteria()) {
            completedCriteria.add(criterion);
        }
        for (String criterion : completedCriteria) {
            tracker.revoke(forgotten, criterion);
        }
    }

    /**
     * A single passive criterion excludes the whole advancement, even when its other criteria use
     * ordinary triggers.
     */
    private static boolean hasPassiveCriterion(AdvancementHolder advancement) {
        return advancement.value().criteria().values().stream()
            .anyMatch(criterion -> PASSIVE_ADVANCEMENT_TRIGGERS.contains(criterion.trigger()));
    }

    /**
     * Same scheduling as advancement forgetting, except a player with any inventory open is
     * skipped without touching the schedule, so an overdue roll happens as soon as every screen is
     * closed.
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
     * Samples random offsets in a cube of side 11 and keeps those inside the sphere of radius 5;
     * offset (3, 3, 3) has squared length 27, over 25, so it is rejected.
     */
    private static void mineRandomNearbyBlock(ServerPlayer player) {
        ServerLevel level = player.level();
        BlockPos center = player.blockPosition();
        int radius = RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS;
        for (int attempt = 0; attempt < RANDOM_BLOCK_SELECTION_ATTEMPTS; attempt++) {
            int offsetX = player.getRandom().nextInt(radius * 2 + 1) - radius;
            int offsetY = player.getRandom().nextInt(radius * 2 + 1) - radius;
            int offsetZ = player.getRandom().nextInt(radius * 2 + 1) - radius;
            if (offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ > radius * radius) {
                continue;
            }

            BlockPos pos = center.offset(offsetX, offsetY, offsetZ);
            // The block must be loaded, allowed for this player to change and outside the player's
            // view.
            if (!level.hasChunkAt(pos) || !level.mayInteract(player, pos) || isLookingAt(player, pos)) {
                continue;
            }

            BlockState state = level.getBlockState(pos);
            // Air, unbreakable blocks (negative destroy speed), block entities and two-part blocks
            // are never picked.
            if (state.isAir()
                || state.getDestroySpeed(level, pos) < 0.0f
                || state.hasBlockEntity()
                || state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                || state.hasProperty(BlockStateProperties.BED_PART)) {
                continue;
            }

            // Drops are computed as if the player's main-hand item mined the block, and copied so
            // later insertion cannot change the computed list.
            List<ItemStack> drops = Block.getDrops(
                state, level, pos, null, player, player.getMainHandItem()
            );
            drops = drops.stream()
                .filter(stack -> !stack.isEmpty())
                .map(ItemStack::copy)
                .toList();
            // A block whose drops would not all fit into storage is skipped so no items are lost
            // or dropped on the ground.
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
            // Only the first block that passes every test gets a removal attempt; the method stops
            // there even if removeBlock fails.
            return;
        }
    }

    /**
     * Simulates on a copy of storage, adding every stack cumulatively, so two drops that each fit
     * alone but not together are refused.
     */
    private static boolean canFitAllInPlayerStorage(ServerPlayer player, List<ItemStack> insertedStacks) {
        List<ItemStack> simulatedStorage = copyPlayerStorage(player);
        for (ItemStack inserted : insertedStacks) {
            ItemStack remaining = inserted.copy();
            // First tops up matching partial stacks, then fills empty slots, the same order the
            // insertion methods use.
            for (ItemStack stored : simulatedStorage) {
                if (stored.isEmpty() || !ItemStack.isSameItemSameComponents(stored, remaining)) {
                    continue;
                }
                if (stored.getCount() >= stored.getMaxStackSize()) {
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
     * Shuffles the storage slot numbers so items land in unpredictable slots, then tops up
     * matching partial stacks before filling empty slots, both in the shuffled order.
     */
    private static void insertIntoRandomPlayerStorage(ServerPlayer player, ItemStack insertedStack) {
        List<Integer> slots = new ArrayList<>();
        for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
            slots.add(slot);
        }
        // Fisher-Yates shuffle of the storage slots
        for (int index = slots.size() - 1; index > 0; index--) {
            // Picking from 0 to index inclusive gives every order of the slots the same
            // probability.
            int swapIndex = player.getRandom().nextInt(index + 1);
            int oldValue = slots.get(index);
            slots.set(index, slots.get(swapIndex));
            slots.set(swapIndex, oldValue);
        }

        for (int slot : slots) {
            ItemStack stored = player.getInventory().getItem(slot);
            if (stored.isEmpty() || !ItemStack.isSameItemSameComponents(stored, insertedStack)) {
                continue;
            }
            if (stored.getCount() >= stored.getMaxStackSize()) {
                continue;
            }
            int moved = Math.min(insertedStack.getCount(), stored.getMaxStackSize() - stored.getCount());
            stored.grow(moved);
            insertedStack.shrink(moved);
            // The passed stack is shrunk as it is placed; whatever does not fit stays in it, so
            // callers check capacity first.
            if (insertedStack.isEmpty()) {
                return;
            }
        }

        for (int slot : slots) {
            if (!player.getInventory().getItem(slot).isEmpty()) {
                continue;
            }
            int moved = Math.min(insertedStack.getCount(), insertedStack.getMaxStackSize());
            // Empty slots get copies, so the caller's stack object is never stored in the
            // inventory itself.
            player.getInventory().setItem(slot, insertedStack.copyWithCount(moved));
            insertedStack.shrink(moved);
            if (insertedStack.isEmpty()) {
                return;
            }
        }
    }

    /**
     * Container sessions are tracked even while screens are open, but a stack swap is only rolled
     * once every inventory screen is closed, so the player never sees it happen.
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

        // Container returns are processed after sessions are updated, so returns queued by a menu
        // closed this tick can start their delay now.
        processPendingContainerReturns(server);
    }

    /**
     * A session ends when the player's open menu is no longer the one recorded, so closing or
     * switching menus both queue returns.
     */
    private static void trackContainerSession(ServerPlayer player) {
        UUID playerUuid = player.getUUID();
        ContainerSession session = CONTAINER_SESSIONS.get(playerUuid);
        AbstractContainerMenu currentHandler = player.containerMenu;
        if (session != null && currentHandler != session.handler()) {
            queueContainerReturns(player, session);
            CONTAINER_SESSIONS.remove(playerUuid);
        }

        // Starts a new session, possibly in the same tick the old one ended, for chest, barrel or
        // double-chest menus, snapshotting both the container and the player's storage at opening
        // time.
        if (!CONTAINER_SESSIONS.containsKey(playerUuid)
            && currentHandler instanceof ChestMenu chestMenu
            && isChestOrBarrelInventory(chestMenu.getContainer())) {
            CONTAINER_SESSIONS.put(playerUuid, new ContainerSession(
                chestMenu,
                chestMenu.getContainer(),
                copyInventory(chestMenu.getContainer()),
                copyPlayerStorage(player)
            ));
        }
    }

    private static boolean isChestOrBarrelInventory(Container inventory) {
        return inventory instanceof ChestBlockEntity
            || inventory instanceof BarrelBlockEntity
            || inventory instanceof CompoundContainer;
    }

    /**
     * Works per distinct item type: compares container and storage snapshots from opening with
     * their contents now to find how much of each type the player moved from storage into the
     * container.
     */
    private static void queueContainerReturns(ServerPlayer player, ContainerSession session) {
        List<ItemStack> containerAfter = copyInventory(session.inventory());
        List<ItemStack> storageAfter = copyPlayerStorage(player);
        List<ItemStack> handledTypes = new ArrayList<>();

        for (ItemStack candidate : containerAfter) {
            // handledTypes keeps one single-item copy per type so a type spread over several
            // container slots is counted and rolled only once.
            if (candidate.isEmpty() || containsMatchingStack(handledTypes, candidate)) {
                continue;
            }
            handledTypes.add(candidate.copyWithCount(1));

            // Only items the player actually moved from their storage into the container may come back
            int deposited = countMatching(containerAfter, candidate) - countMatching(session.containerBefore(), candidate);
            int removedFromStorage = countMatching(session.storageBefore(), candidate) - countMatching(storageAfter, candidate);
            int eligibleCount = Math.min(deposited, removedFromStorage);
            if (eligibleCount <= 0 || player.getRandom().nextFloat() >= config.containerItemReturnChance) {
                continue;
            }

            int maxReturn = Math.min(eligibleCount, candidate.getMaxStackSize());
            // Returns 1 to maxReturn items, capped at one stack; with 12 eligible, nextInt(12)
            // yields 0 to 11, giving 1 to 12.
            int returnCount = 1 + player.getRandom().nextInt(maxReturn);
            PENDING_CONTAINER_RETURNS.add(new PendingContainerReturn(
                player.getUUID(),
                session.inventory(),
                candidate.copyWithCount(returnCount),
                serverTicks + randomDelay(player)
            ));
        }
    }

    /**
     * Each due return waits while the player is offline or has a screen open, then is tried
     * exactly once.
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
            // The return needs the container's block entity to still exist, enough matching items
            // left in it and room in the player's storage; if any fails the entry is removed
            // without moving anything.
            if (!(pending.inventory() instanceof BlockEntity blockEntity && blockEntity.isRemoved())
                && countMatching(pending.inventory(), returningStack) >= returningStack.getCount()
                && canFitInPlayerStorage(player, returningStack)) {
                // Items are taken from the container before being given, and the inserted copy
                // keeps the pending stack unchanged.
                removeMatching(pending.inventory(), returningStack);
                insertIntoPlayerStorage(player, returningStack.copy());
                pending.inventory().setChanged();
                player.getInventory().setChanged();
                player.inventoryMenu.broadcastChanges();
                iterator.remove();
            } else {
                iterator.remove();
            }
        }
    }

    /**
     * Swaps a random occupied storage slot with a random storage slot, which may be empty, so this
     * either swaps two stacks or moves one.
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
        // A target equal to the source moves one slot on, wrapping; with 27 storage slots starting
        // at 9, source and target 35 become (35 - 9 + 1) % 27 = 0, slot 9.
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
     * True only when the server-side menu is the player's own inventory menu, so no container is
     * open, and the client has not reported its inventory screen open.
     */
    private static boolean hasClosedAllInventories(ServerPlayer player) {
        return player.containerMenu == player.inventoryMenu
            && !CLIENT_OPEN_INVENTORIES.contains(player.getUUID());
    }

    /**
     * Uniform over 40 to 160 ticks inclusive: nextInt(121) gives 0 to 120, plus 40.
     */
    private static int randomDelay(ServerPlayer player) {
        return MIN_RETURN_DELAY_TICKS + player.getRandom().nextInt(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
    }

    /**
     * Copies each stack so snapshots stay unchanged when the live container changes.
     */
    private static List<ItemStack> copyInventory(Container inventory) {
        List<ItemStack> copy = new ArrayList<>(inventory.getContainerSize());
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            copy.add(inventory.getItem(slot).copy());
        }
        return copy;
    }

    /**
     * Snapshot of storage slots only, hotbar excluded, in slot order.
     */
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
     * Sums counts of stacks with the same item and components; empty stacks add nothing.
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
     * Adds room from empty slots, a full stack each, and from matching partial stacks, stopping
     * once enough room is found.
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
     * Takes from the earliest matching slots first until the requested count is removed.
     */
    private static void removeMatching(Container inventory, ItemStack removedStack) {
        int remaining = removedStack.getCount();
        for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (ItemStack.isSameItemSameComponents(stack, removedStack)) {
                int removed = Math.min(remaining, stack.getCount());
                inventory.removeItem(slot, removed);
                remaining -= removed;
            }
        }
    }

    /**
     * Same two-pass fill as insertIntoRandomPlayerStorage but in slot order, so returned container
     * items land in the first free or matching storage slots.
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
            if (player.getInventory().getItem(slot).isEmpty()) {
                int moved = Math.min(insertedStack.getCount(), insertedStack.getMaxStackSize());
                player.getInventory().setItem(slot, insertedStack.copyWithCount(moved));
                insertedStack.shrink(moved);
            }
        }
    }

    /**
     * Accepted payments are the item types the block would drop with the player's current
     * main-hand item plus the block's own item, kept in order without duplicates; stone, for
     * example, accepts cobblestone or stone.
     */
    private static List<Item> getPaymentItems(ServerLevel level, Player player, BlockPos pos, BlockState state) {
        Set<Item> paymentItems = new LinkedHashSet<>();
        for (ItemStack drop : Block.getDrops(
            state, level, pos, null, player, player.getMainHandItem()
        )) {
            if (!drop.isEmpty()) {
                paymentItems.add(drop.getItem());
            }
        }

        Item originalBlockItem = state.getBlock().asItem();
        // Blocks with no item form map to air, which is never accepted as payment.
        if (originalBlockItem != Items.AIR) {
            paymentItems.add(originalBlockItem);
        }
        return List.copyOf(paymentItems);
    }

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
            // The placement counts only if the position changed and now holds the placed item's
            // block; block entities and two-part blocks are left alone, and the undo chance is
            // rolled last.
            if (placedState.equals(check.previousState())
                || placedState.getBlock() != check.expectedBlock()
                || placedState.hasBlockEntity()
                || placedState.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                || placedState.hasProperty(BlockStateProperties.BED_PART)
                || level.getRandom().nextFloat() >= config.placedBlockUndoChance) {
                continue;
            }

            // Same 40 to 160 tick delay and 160-tick expiry as restorations.
            int delay = MIN_RETURN_DELAY_TICKS
                + level.getRandom().nextInt(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
            // A pending restoration at the same spot is cancelled so a later return cannot
            // overwrite this placement.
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
     * Reverts placed blocks to the state they replaced and gives the placed item back, following
     * the same wait-or-expire rules as restorations.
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
            // If the block was changed or broken since placement, the disappearance is abandoned
            // so nothing but the exact placed state is removed.
            if (!level.hasChunkAt(pos) || !level.getBlockState(pos).equals(pending.placedState())) {
                iterator.remove();
                continue;
            }

            boolean expired = serverTicks >= pending.expireAfterTick();
            // Waits while the player is in another level, looking at the block or has any screen
            // open; unlike restorations, nearby players do not block it since the spot is being
            // emptied.
            if (player.level() != level
                || isLookingAt(player, pos)
                || !hasClosedAllInventories(player)) {
                if (expired) {
                    iterator.remove();
                }
                continue;
            }

            if (level.setBlock(pos, pending.previousState(), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS)) {
                ItemStack returnedStack = pending.returnedStack().copy();
                // The item goes into a random storage slot when it fits, otherwise it is dropped
                // at the player.
                if (canFitInPlayerStorage(player, returnedStack)) {
                    insertIntoRandomPlayerStorage(player, returnedStack);
                    player.getInventory().setChanged();
                } else {
                    player.drop(returnedStack, false, Prediction.SERVER_ONLY);
                }
                player.containerMenu.broadcastChanges();
            }
            iterator.remove();
        }
    }

    /**
     * Treats the eye being at the block's centre as looking at it, since no direction can be
     * computed there.
     */
    private static boolean isLookingAt(ServerPlayer player, BlockPos pos) {
        Vec3 eyePos = player.getEyePosition();
        Vec3 toBlock = Vec3.atCenterOf(pos).subtract(eyePos);
        if (toBlock.lengthSqr() < 0.0001) {
            return true;
        }
        Vec3 lookDirection = player.getLookAngle();
        return lookDirection.dot(toBlock.normalize()) >= LOOK_CONE_DOT_PRODUCT;
    }

    private static boolean isAnyPlayerWithinSafetyRadius(MinecraftServer server, ServerLevel level, BlockPos pos) {
        // The block's cube grown by one block on every side, a 3 by 3 by 3 volume; any player in
        // the same level whose box touches it counts as nearby.
        AABB blockSafetyVolume = new AABB(pos).inflate(1.0);
        for (ServerPlayer nearbyPlayer : server.getPlayerList().getPlayers()) {
            if (nearbyPlayer.level() == level && nearbyPlayer.getBoundingBox().intersects(blockSafetyVolume)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches all main slots including the hotbar first, then the offhand, returning the first
     * slot holding any accepted item, or -1 when none does.
     */
    private static int findItemSlot(ServerPlayer player, List<Item> acceptedItems) {
        for (int slot = 0; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
            if (acceptedItems.contains(player.getInventory().getItem(slot).getItem())) {
                return slot;
            }
        }
        if (acceptedItems.contains(player.getInventory().getItem(Inventory.SLOT_OFFHAND).getItem())) {
            return Inventory.SLOT_OFFHAND;
        }
        return -1;
    }

    /**
     * Shrinks the stack in place and syncs the open menu so the client sees the payment.
     */
    private static void consumeOne(ServerPlayer player, int slot) {
        player.getInventory().getItem(slot).shrink(1);
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
    }

    /**
     * Identifies one block position within one dimension; used as the map key for pending block
     * effects.
     */
    private record RestorationKey(ResourceKey<Level> level, BlockPos pos) {
    }

    /**
     * State is the block before breaking; paymentItems lists what a later restoration may charge.
     */
    private record BreakCheck(RestorationKey key, UUID playerUuid, BlockState state, List<Item> paymentItems) {
    }

    /**
     * returnAfterTick is the earliest tick to restore; expireAfterTick is when a restoration still
     * waiting is dropped.
     */
    private record PendingRestoration(RestorationKey key, UUID playerUuid, BlockState state,
                                      List<Item> paymentItems, long returnAfterTick, long expireAfterTick) {
    }

    /**
     * previousState is what the position held before placing; returnedStack is the single item to
     * give back.
     */
    private record PlacementCheck(RestorationKey key, UUID playerUuid, Block expectedBlock,
                                  BlockState previousState, ItemStack returnedStack) {
    }

    /**
     * placedState must still be at the position for the block to vanish; previousState is what it
     * reverts to.
     */
    private record PendingDisappearance(RestorationKey key, UUID playerUuid, BlockState placedState,
                                        BlockState previousState, ItemStack returnedStack,
                                        long returnAfterTick, long expireAfterTick) {
    }

    /**
     * handler identifies the open menu so a change can be noticed; the two lists are snapshots
     * taken when it opened.
     */
    private record ContainerSession(AbstractContainerMenu handler, Container inventory,
                                    List<ItemStack> containerBefore, List<ItemStack> storageBefore) {
    }

    /**
     * inventory is the container the items are taken from once returnAfterTick is reached.
     */
    private record PendingContainerReturn(UUID playerUuid, Container inventory,
                                          ItemStack returningStack, long returnAfterTick) {
    }
}
