/*
 * Applies random gameplay disruptions to players that DementiaPlayerAssignments marks as affected.
 * Mined blocks can reappear if the player carries a matching item, and placed blocks can revert
 * with a one-item refund. A killed mob can respawn behind its killer, storage stacks get swapped,
 * completed advancements get revoked, and nearby blocks get mined into storage. Items deposited
 * into chests or barrels can later come back to the player. Event hooks only queue entries into
 * static collections; tick increments the shared serverTicks counter and drains them, rechecking
 * assignment, presence and gaze. Every schedule is an absolute serverTicks value, so initialize
 * must run before any hook and tick must run once per server tick.
 */
package evberia.dementiamod.variant.fabric.v26_2;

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

public final class MinecraftDementia {
    public static final String MOD_ID = "minecraftdementia";

    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Set only by initialize and read back through configDirectory(); it stays null until
     * initialize has run.
     */
    private static Path configDirectory;
    /**
     * Replaced whole by applyConfig, while getConfigSnapshot hands out copies. Every hook and tick
     * step reads fields such as everyoneAffectedByDefault from it, so it must be loaded before any
     * of them run.
     */
    private static DementiaConfig config;

    /**
     * mineRandomNearbyBlock draws offsets in a cube of side 11 and keeps only those whose squared
     * length is at most 25. For example (3,4,0) gives 9+16=25 and is kept, while (3,4,1) gives 26
     * and is rejected.
     */
    private static final int RANDOM_BLOCK_SELF_MINE_RADIUS_BLOCKS = 5;
    /**
     * Upper bound on random positions tried for one scheduled mine; if all of them are rejected,
     * nothing is mined until the next scheduled roll.
     */
    private static final int RANDOM_BLOCK_SELECTION_ATTEMPTS = 32;

    /**
     * spawnKilledMobBehindPlayer tries distances 3, 4 and 5 behind the player in that order and
     * stops at the first free spot.
     */
    private static final int MOB_RESPAWN_MIN_DISTANCE_BLOCKS = 3;
    private static final int MOB_RESPAWN_MAX_DISTANCE_BLOCKS = 5;
    /**
     * Every random delay here is drawn uniformly from 40 to 160 ticks inclusive. The maximum is
     * also added to the queue tick to form the expiry of pending restorations and disappearances.
     */
    private static final int MIN_RETURN_DELAY_TICKS = 40;
    private static final int MAX_RETURN_DELAY_TICKS = 160;

    // Main inventory slots after the hotbar
    private static final int FIRST_STORAGE_SLOT = Inventory.getSelectionSize();
    /**
     * Exclusive end of the main storage rows, so the storage range is 36 minus the hotbar size;
     * offhand slot 40 is outside it.
     */
    private static final int LAST_STORAGE_SLOT_EXCLUSIVE = 36;

    // A block counts as "looked at" when it lies within 75 degrees of the view direction
    private static final double LOOK_CONE_DOT_PRODUCT = Math.cos(Math.toRadians(75.0D));

    /**
     * forgetRandomCompletedAdvancement skips any advancement that has at least one criterion using
     * one of these triggers.
     */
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
     * Keyed by dimension and position, so a second break at the same spot replaces the first
     * entry. scheduleRestoration removes a disappearance at the same key and
     * processPlacementChecks removes a restoration, so one position holds at most one of the two
     * kinds.
     */
    private static final Map<RestorationKey, PendingRestoration> PENDING_RESTORATIONS = new HashMap<>();
    private static final Map<RestorationKey, PendingDisappearance> PENDING_DISAPPEARANCES = new HashMap<>();
    /**
     * Filled by onUseItemOnBlock during a tick and evaluated at the start of the next tick call,
     * when the block after the use can be compared to the recorded state. The whole list is
     * emptied every time it is processed.
     */
    private static final List<PlacementCheck> PLACEMENT_CHECKS = new ArrayList<>();
    /**
     * At most one tracked chest or barrel menu per player, together with snapshots taken when that
     * menu was first seen.
     */
    private static final Map<UUID, ContainerSession> CONTAINER_SESSIONS = new HashMap<>();
    private static final List<PendingContainerReturn> PENDING_CONTAINER_RETURNS = new ArrayList<>();
    /**
     * This map and the next two hold the absolute serverTicks value of each player's next roll; a
     * missing entry makes the next pass draw a fresh random delay.
     */
    private static final Map<UUID, Long> NEXT_INVENTORY_SHIFT = new HashMap<>();
    private static final Map<UUID, Long> NEXT_ADVANCEMENT_FORGET = new HashMap<>();
    private static final Map<UUID, Long> NEXT_RANDOM_BLOCK_MINE = new HashMap<>();
    /**
     * Maintained by setInventoryScreenOpen; hasClosedAllInventories requires the player to be
     * absent from this set as well as back on inventoryMenu.
     */
    private static final Set<UUID> CLIENT_OPEN_INVENTORIES = new HashSet<>();
    /**
     * Increments once per tick call and is reset to zero with every queue in onServerStopped, so
     * absolute tick values never outlive the session they were computed in.
     */
    private static long serverTicks;

    private MinecraftDementia() {
    }

    /**
     * Loads config and player assignments; hasDementia dereferences config, so hooks and tick must
     * not run before this.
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
     * Synchronized with applyConfig. It loads lazily if initialize has not run and returns a copy,
     * so the caller's edits take effect only when passed back through applyConfig.
     */
    public static synchronized DementiaConfig getConfigSnapshot() {
        if (config == null) {
            config = DementiaConfig.load();
        }
        return config.copy();
    }

    /**
     * Saves before storing. If save throws, the old config stays in place, and the stored copy
     * keeps later edits to newConfig from reaching the running code.
     */
    public static synchronized void applyConfig(DementiaConfig newConfig) {
        newConfig.save();
        config = newConfig.copy();
    }

    static void setInventoryScreenOpen(ServerPlayer player, boolean open) {
        if (open) {
            CLIENT_OPEN_INVENTORIES.add(player.getUUID());
        } else {
            CLIENT_OPEN_INVENTORIES.remove(player.getUUID());
        }
    }

    static void playerJoined(ServerPlayer player) {
        // Runs on every join with the player's UUID and current name.
        DementiaPlayerAssignments.registerDefault(player.getUUID(), player.getName().getString());
    }

    static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Registers /dementia add <targets>, /dementia remove <targets> and /dementia list, all
        // gated by the gamemaster permission.
        dispatcher.register(
            Commands.literal("dementia")
                .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                .then(Commands.literal("add")
                    .then(Commands.argument("targets", EntityArgument.players())
                        .executes(context -> addDementia(
                            context.getSource(),
                            EntityArgument.getPlayers(context, "targets")))))
                .then(Commands.literal("remove")
                    .then(Commands.argument("targets", EntityArgument.players())
                        .executes(context -> removeDementia(
                            context.getSource(),
                            EntityArgument.getPlayers(context, "targets")))))
                .then(Commands.literal("list")
                    .executes(context -> listDementiaPlayers(context.getSource())))
        );
    }

    /**
     * Only mob deaths count. The killer must be a ServerPlayer with dementia and must pass a roll
     * of its random source against killedMobRespawnBehindChance.
     */
    static void onLivingDeath(Entity entity, Entity attacker) {
        if (!(entity instanceof Mob killedMob)) {
            return;
        }

        if (attacker instanceof ServerPlayer player
            && hasDementia(player)
            && player.getRandom().nextFloat() < config.killedMobRespawnBehindChance) {
            spawnKilledMobBehindPlayer(killedMob, player);
        }
    }

    static void onBlockBreak(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state) {
        // Creative players are excluded, as are blocks with a block entity and blocks carrying a
        // door-style half or bed-part property.
        if (!hasDementia(player)
            || player.isCreative()
            || state.hasBlockEntity()
            || state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
            || state.hasProperty(BlockStateProperties.BED_PART)) {
            return;
        }

        // nextFloat lies in [0,1), so a chance of 0 never schedules and a chance of 1 always does.
        if (level.getRandom().nextFloat() >= config.minedBlockRestoreChance) {
            return;
        }

        // An empty list means nothing could ever pay for the restoration, so no entry is queued.
        List<Item> paymentItems = getPaymentItems(level, player, pos, state);
        if (paymentItems.isEmpty()) {
            return;
        }

        // immutable() keeps a mutable position that the caller later reuses from changing the map
        // key.
        RestorationKey key = new RestorationKey(level.dimension(), pos.immutable());
        scheduleRestoration(level, key, player.getUUID(), state, paymentItems);
    }

    static void onUseItemOnBlock(
        ServerLevel level,
        ServerPlayer player,
        BlockPlaceContext context,
        ItemStack stack
    ) {
        // Only block items used by non-creative players with dementia are checked.
        if (!hasDementia(player) || player.isCreative() || !(stack.getItem() instanceof BlockItem blockItem)) {
            return;
        }

        // The state read here is taken before the placement resolves and becomes previousState. A
        // one-item copy of the held stack is kept as the later refund.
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
     * Empties every shared collection and resets serverTicks, because all stored schedules are
     * absolute tick numbers from this session.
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
     * Counts only players whose assignment actually changed, yet returns at least 1 even when
     * every target already had dementia.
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

        // The lambda below needs an effectively final variable, hence the copy of changed.
        int changedCount = changed;
        source.sendSuccess(() -> Component.literal("Added dementia to " + changedCount + " player(s)."), true);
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
                playerUuid,
                player.getName().getString(),
                config.everyoneAffectedByDefault
            )) {
                changed++;
                clearQueuedEffects(playerUuid);
            }
        }

        int changedCount = changed;
        source.sendSuccess(() -> Component.literal("Removed dementia from " + changedCount + " player(s)."), true);
        return Math.max(changed, 1);
    }

    private static int listDementiaPlayers(CommandSourceStack source) {
        // The listed names depend on the everyoneAffectedByDefault flag as well as on the stored
        // assignments.
        List<String> names = DementiaPlayerAssignments.names(config.everyoneAffectedByDefault);
        String message = names.isEmpty()
            ? "No players currently have dementia."
            : "Players with dementia: " + String.join(", ", names);
        source.sendSuccess(() -> Component.literal(message), false);
        return 1;
    }

    /**
     * Checked by each effect on each pass, so removing an assignment stops new effects at once.
     */
    private static boolean hasDementia(ServerPlayer player) {
        return DementiaPlayerAssignments.contains(player.getUUID(), config.everyoneAffectedByDefault);
    }

    private static void clearQueuedEffects(UUID playerUuid) {
        // The restoration and disappearance maps are keyed by position, so entries are found by
        // the player inside the value rather than by key.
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
     * Spawns a fresh mob of the same type, never the killed instance. The player's horizontal look
     * is reversed, and for a player at z=10 looking along +z it tries z=7 at heights +0, +1, -1,
     * +2, -2, then z=6, then z=5. If no spot qualifies, the created mob is never added to the
     * level.
     */
    private static void spawnKilledMobBehindPlayer(Mob killedMob, ServerPlayer player) {
        ServerLevel level = player.level();
        if (killedMob.level() != level) {
            return;
        }

        Vec3 look = player.getLookAngle();
        Vec3 horizontalLook = new Vec3(look.x, 0.0D, look.z);
        // Looking almost straight up or down leaves no usable horizontal direction, so nothing is
        // spawned.
        if (horizontalLook.lengthSqr() < 0.0001D) {
            return;
        }

        horizontalLook = horizontalLook.normalize();
        Entity createdEntity = killedMob.getType().create(level, EntitySpawnReason.EVENT);
        if (!(createdEntity instanceof Mob returningMob)) {
            return;
        }

        // Ordered nearest first, so the spot closest to the player's own height wins.
        int[] verticalOffsets = new int[] {0, 1, -1, 2, -2};
        for (int distance = MOB_RESPAWN_MIN_DISTANCE_BLOCKS; distance <= MOB_RESPAWN_MAX_DISTANCE_BLOCKS; distance++) {
            double spawnX = player.getX() - horizontalLook.x * distance;
            double spawnZ = player.getZ() - horizontalLook.z * distance;

            for (int verticalOffset : verticalOffsets) {
                double spawnY = player.getY() + verticalOffset;
                // The same entity is moved for each candidate, and its bounding box follows the
                // position set here.
                returningMob.snapTo(spawnX, spawnY, spawnZ, player.getYRot(), 0.0F);

                AABB spawnBox = returningMob.getBoundingBox();
                // Rejects spots where the mob would collide, or where its box touches the player's
                // box grown by one block on every side.
                if (!level.noCollision(returningMob, spawnBox) || spawnBox.intersects(player.getBoundingBox().inflate(1.0D))) {
                    continue;
                }

                BlockPos spawnPos = returningMob.blockPosition();
                returningMob.finalizeSpawn(level, level.getCurrentDifficultyAt(spawnPos), EntitySpawnReason.EVENT, null);
                level.addFreshEntity(returningMob);
                return;
            }
        }
    }

    /**
     * Pending placements become disappearances first, followed by inventory effects, advancements
     * and self-mining. Restorations and then disappearances run last. Restoration entries are
     * removed once they succeed, become impossible, or wait past expireAfterTick.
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
            // Entries that are not due yet are skipped before any other check.
            if (serverTicks < pending.returnAfterTick()) {
                continue;
            }

            ServerLevel level = server.getLevel(pending.key().level());
            ServerPlayer player = server.getPlayerList().getPlayer(pending.playerUuid());

            // Dropped as soon as the player no longer has dementia, whether or not the entry has
            // expired.
            if (!DementiaPlayerAssignments.contains(pending.playerUuid(), config.everyoneAffectedByDefault)) {
                iterator.remove();
                continue;
            }

            // An offline player or unloaded dimension only delays the entry until expiry.
            if (level == null || player == null) {
                if (serverTicks >= pending.expireAfterTick()) {
                    iterator.remove();
                }
                continue;
            }

            BlockPos pos = pending.key().pos();
            // An unloaded chunk or a spot that is no longer air ends the entry, so a restoration
            // never overwrites a block.
            if (!level.hasChunkAt(pos) || !level.getBlockState(pos).isAir()) {
                iterator.remove();
                continue;
            }

            // While the player is elsewhere or looking, or any player stands in the safety volume,
            // the entry waits. For example, queued at tick 1000 with delay 40, it first tries at
            // 1040 and gives up after 1160.
            boolean expired = serverTicks >= pending.expireAfterTick();
            if (player.level() != level || isLookingAt(player, pos) || isAnyPlayerWithinSafetyRadius(server, level, pos)) {
                if (expired) {
                    iterator.remove();
                }
                continue;
            }

            // The player must still carry one of the payment items; otherwise it keeps waiting
            // until expiry.
            int paymentSlot = findItemSlot(player, pending.paymentItems());
            if (paymentSlot == -1) {
                if (expired) {
                    iterator.remove();
                }
                continue;
            }

            BlockState state = pending.state();
            // A state that can no longer stand here, such as a block whose support is gone, is
            // abandoned.
            if (!state.canSurvive(level, pos)) {
                iterator.remove();
                continue;
            }

            // Payment is taken only when setBlock reports a change, and the entry is removed
            // either way.
            if (level.setBlock(pos, state, Block.UPDATE_ALL)) {
                consumeOne(player, paymentSlot);
            }
            iterator.remove();
        }

        processPendingDisappearances(server);
    }

    /**
     * Queues a reappearance of state at key for the breaking player and replaces any pending
     * disappearance at the same spot.
     */
    private static void scheduleRestoration(
        ServerLevel level,
        RestorationKey key,
        UUID playerId,
        BlockState state,
        List<Item> paymentItems
    ) {
        // nextInt(121) yields 0 to 120, so the delay ranges from 40 to 160 ticks.
        int delay = MIN_RETURN_DELAY_TICKS + level.getRandom().nextInt(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
        PENDING_DISAPPEARANCES.remove(key);
        // Expiry is always the queue tick plus 160, so a delay of 160 leaves exactly one attempt,
        // at the tick where returnAfterTick equals expireAfterTick.
        PENDING_RESTORATIONS.put(
            key,
            new PendingRestoration(key, playerId, state, paymentItems, serverTicks + delay, serverTicks + MAX_RETURN_DELAY_TICKS)
        );
    }

    /**
     * Only online players with dementia are scheduled. A due roll against advancementForgetChance
     * is followed by a new delay whether or not it succeeded.
     */
    private static void processAdvancementForgetting(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!hasDementia(player)) {
                continue;
            }

            Long scheduledForget = NEXT_ADVANCEMENT_FORGET.get(player.getUUID());
            // The first pass for a player only draws and stores a delay, so a roll never happens
            // on that same tick.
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
     * Picks uniformly among displayed, completed advancements that have at least one completed
     * criterion and no passive criterion. Every completed criterion of the chosen one is revoked,
     * so it is no longer done.
     */
    private static void forgetRandomCompletedAdvancement(MinecraftServer server, ServerPlayer player) {
        PlayerAdvancements tracker = player.getAdvancements();
        List<AdvancementHolder> completedAdvancements = new ArrayList<>();

        for (AdvancementHolder advancement : server.getAdvancements().getAllAdvancements()) {
            // Advancements without a display are always skipped.
            if (advancement.value().display().isEmpty() || hasPassiveCriterion(advancement)) {
                continue;
            }

            AdvancementProgress progress = tracker.getOrStartProgress(advancement);
            if (progress.isDone() && progress.getCompletedCriteria().iterator().hasNext()) {
                completedAdvancements.add(advancement);
            }
        }

        if (completedAdvancements.isEmpty()) {
            return;
        }

        AdvancementHolder forgotten = completedAdvancements.get(player.getRandom().nextInt(completedAdvancements.size()));
        List<String> completedCriteria = new ArrayList<>();
        for (String criterion : tracker.getOrStartProgress(forgotten).getCompletedCriteria()) {
            completedCriteria.add(criterion);
        }
        for (String criterion : completedCriteria) {
            tracker.revoke(forgotten, criterion);
        }
    }

    /**
     * True when any single criterion uses a trigger from PASSIVE_ADVANCEMENT_TRIGGERS.
     */
    private static boolean hasPassiveCriterion(AdvancementHolder advancement) {
        return advancement.value()
            .criteria()
            .values()
            .stream()
            .anyMatch(criterion -> PASSIVE_ADVANCEMENT_TRIGGERS.contains(criterion.trigger()));
    }

    /**
     * Same scheduling as advancement forgetting, but the schedule is neither read nor updated
     * while the player has any menu or screen open.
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
     * Rejection-samples positions within radius 5. It skips unloaded positions, positions the
     * player may not interact with, looked-at positions, air, blocks with negative destroy speed,
     * block entities and two-part blocks. The first candidate with non-empty drops that all fit in
     * storage ends the search, even if removeBlock fails.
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
            if (!level.hasChunkAt(pos) || !level.mayInteract(player, pos) || isLookingAt(player, pos)) {
                continue;
            }

            BlockState state = level.getBlockState(pos);
            if (state.isAir()
                || state.getDestroySpeed(level, pos) < 0.0F
                || state.hasBlockEntity()
                || state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                || state.hasProperty(BlockStateProperties.BED_PART)) {
                continue;
            }

            // Drops are computed with the player's main-hand item, so the tool used for them is
            // the one currently held.
            List<ItemStack> drops = Block.getDrops(state, level, pos, null, player, player.getMainHandItem());
            // Empty stacks are filtered out and each drop is copied, so the insertion below
            // shrinks only these copies.
            drops = drops.stream().filter(stack -> !stack.isEmpty()).map(ItemStack::copy).toList();
            if (!drops.isEmpty() && canFitAllInPlayerStorage(player, drops)) {
                // removeBlock clears the block without the normal break path, and the computed
                // drops are placed straight into storage.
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
    }

    /**
     * Simulates insertion on copies of the storage rows, first topping up matching partial stacks
     * and then filling empty slots. All drops share the one simulation, so two drops competing for
     * the last free slot are both counted. For example, 70 items with a stack size of 64 and one
     * empty slot leave 6 and return false.
     */
    private static boolean canFitAllInPlayerStorage(ServerPlayer player, List<ItemStack> insertedStacks) {
        List<ItemStack> simulatedStorage = copyPlayerStorage(player);

        for (ItemStack inserted : insertedStacks) {
            ItemStack remaining = inserted.copy();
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

            // An empty slot takes at most one full stack, so a count above the maximum spreads
            // over several slots.
            for (int slot = 0; slot < simulatedStorage.size() && !remaining.isEmpty(); slot++) {
                if (!simulatedStorage.get(slot).isEmpty()) {
                    continue;
                }

                int moved = Math.min(remaining.getCount(), remaining.getMaxStackSize());
                simulatedStorage.set(slot, remaining.copyWithCount(moved));
                remaining.shrink(moved);
            }

            if (!remaining.isEmpty()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Uses the same two passes as insertIntoPlayerStorage, but over storage slots in shuffled
     * order. Any amount that fits nowhere is left in insertedStack.
     */
    private static void insertIntoRandomPlayerStorage(ServerPlayer player, ItemStack insertedStack) {
        List<Integer> slots = new ArrayList<>();
        for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
            slots.add(slot);
        }

        // Fisher-Yates shuffle of the storage slot order
        for (int index = slots.size() - 1; index > 0; index--) {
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
            // grow changes the live inventory stack directly; callers call setChanged and
            // broadcastChanges afterwards.
            stored.grow(moved);
            insertedStack.shrink(moved);
            if (insertedStack.isEmpty()) {
                return;
            }
        }

        for (int slot : slots) {
            if (!player.getInventory().getItem(slot).isEmpty()) {
                continue;
            }

            int moved = Math.min(insertedStack.getCount(), insertedStack.getMaxStackSize());
            player.getInventory().setItem(slot, insertedStack.copyWithCount(moved));
            insertedStack.shrink(moved);
            if (insertedStack.isEmpty()) {
                return;
            }
        }
    }

    /**
     * Session tracking runs even while menus are open, because it must see the menu change in
     * order to end a session. Stack shifting uses the usual schedule and needs every menu closed.
     * Container returns are processed afterwards for all queued entries.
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
     * A session ends on the first tick containerMenu is no longer the stored handler, and its
     * returns are queued then. A new session starts only for a ChestMenu backed by a chest, barrel
     * or double chest. Switching straight from one such menu to another ends the old session and
     * starts the new one in the same call.
     */
    private static void trackContainerSession(ServerPlayer player) {
        UUID playerUuid = player.getUUID();
        ContainerSession session = CONTAINER_SESSIONS.get(playerUuid);
        AbstractContainerMenu currentHandler = player.containerMenu;

        if (session != null && currentHandler != session.handler()) {
            queueContainerReturns(player, session);
            CONTAINER_SESSIONS.remove(playerUuid);
        }

        if (!CONTAINER_SESSIONS.containsKey(playerUuid)
            && currentHandler instanceof ChestMenu chestMenu
            && isChestOrBarrelInventory(chestMenu.getContainer())) {
            CONTAINER_SESSIONS.put(
                playerUuid,
                new ContainerSession(
                    chestMenu,
                    chestMenu.getContainer(),
                    copyInventory(chestMenu.getContainer()),
                    copyPlayerStorage(player)
                )
            );
        }
    }

    /**
     * CompoundContainer is the type behind a double chest; any CompoundContainer passes this
     * check.
     */
    private static boolean isChestOrBarrelInventory(Container inventory) {
        return inventory instanceof ChestBlockEntity
            || inventory instanceof BarrelBlockEntity
            || inventory instanceof CompoundContainer;
    }

    /**
     * For each distinct item in the closed container, deposited is the rise in the container and
     * removed is the fall in the storage rows, and eligible is the smaller of the two. For
     * example, a container going from 10 to 42 while storage goes from 64 to 32 gives 32, and
     * between 1 and 32 may come back. Deposits from the hotbar leave storage unchanged and so are
     * never eligible.
     */
    private static void queueContainerReturns(ServerPlayer player, ContainerSession session) {
        List<ItemStack> containerAfter = copyInventory(session.inventory());
        List<ItemStack> storageAfter = copyPlayerStorage(player);
        List<ItemStack> handledTypes = new ArrayList<>();

        for (ItemStack candidate : containerAfter) {
            // Item types split over several slots are evaluated only once, because one count
            // covers every matching slot.
            if (candidate.isEmpty() || containsMatchingStack(handledTypes, candidate)) {
                continue;
            }
            handledTypes.add(candidate.copyWithCount(1));

            int deposited = countMatching(containerAfter, candidate) - countMatching(session.containerBefore(), candidate);
            int removedFromStorage = countMatching(session.storageBefore(), candidate) - countMatching(storageAfter, candidate);
            int eligibleCount = Math.min(deposited, removedFromStorage);
            if (eligibleCount <= 0 || player.getRandom().nextFloat() >= config.containerItemReturnChance) {
                continue;
            }

            int maxReturn = Math.min(eligibleCount, candidate.getMaxStackSize());
            // nextInt(maxReturn) yields 0 to maxReturn-1, so the return size is between 1 and
            // maxReturn, and maxReturn never exceeds one stack.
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
     * Unassigned players' entries are dropped even before they are due. Due entries wait while the
     * player is offline or has a menu open. Each attempt removes the entry whether or not items
     * moved.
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
            // Items move only if the container is not a removed block entity, still holds the full
            // amount, and the player's storage has room. A CompoundContainer is not a BlockEntity,
            // so the removed check never applies to it.
            if (!(pending.inventory() instanceof BlockEntity blockEntity && blockEntity.isRemoved())
                && countMatching(pending.inventory(), returningStack) >= returningStack.getCount()
                && canFitInPlayerStorage(player, returningStack)) {
                removeMatching(pending.inventory(), returningStack);
                insertIntoPlayerStorage(player, returningStack.copy());
                pending.inventory().setChanged();
                player.getInventory().setChanged();
                player.inventoryMenu.broadcastChanges();
            }
            iterator.remove();
        }
    }

    /**
     * Swaps a random occupied storage slot with a random storage slot; when the target is empty,
     * this moves the stack. With a nine-slot hotbar and a drawn target of 35 equal to the source,
     * the target wraps to 9 + (26+1) % 27 = 9.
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
     * Requires both a closed container menu on the server and no open inventory screen reported by
     * the client.
     */
    private static boolean hasClosedAllInventories(ServerPlayer player) {
        return player.containerMenu == player.inventoryMenu
            && !CLIENT_OPEN_INVENTORIES.contains(player.getUUID());
    }

    /**
     * Returns a value from 40 to 160 inclusive, drawn from the player's random source.
     */
    private static int randomDelay(ServerPlayer player) {
        return MIN_RETURN_DELAY_TICKS + player.getRandom().nextInt(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
    }

    /**
     * Each stack is copied, so the snapshot does not follow later changes to the container.
     */
    private static List<ItemStack> copyInventory(Container inventory) {
        List<ItemStack> copy = new ArrayList<>(inventory.getContainerSize());
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            copy.add(inventory.getItem(slot).copy());
        }
        return copy;
    }

    /**
     * Index 0 of the result corresponds to FIRST_STORAGE_SLOT, and the hotbar and offhand are
     * excluded.
     */
    private static List<ItemStack> copyPlayerStorage(ServerPlayer player) {
        List<ItemStack> copy = new ArrayList<>(LAST_STORAGE_SLOT_EXCLUSIVE - FIRST_STORAGE_SLOT);
        for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
            copy.add(player.getInventory().getItem(slot).copy());
        }
        return copy;
    }

    /**
     * Matches by item and components only, ignoring counts.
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
     * Sums the counts of every stack with the same item and components. The Container overload
     * below does the same over live slots.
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
     * Adds up free room per slot and stops early once it covers the count. An empty slot counts as
     * one full stack of the inserted item, and a matching partial stack counts as its remaining
     * space. For example, 20 items need just a partial 50/64 (14) plus one empty slot (64).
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
     * Removes from the lowest matching slots first until the requested count is gone.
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
     * Ordered counterpart of insertIntoRandomPlayerStorage: it merges into matching partial stacks
     * first, then fills empty slots in slot order.
     */
    private static void insertIntoPlayerStorage(ServerPlayer player, ItemStack insertedStack) {
        for (int slot = FIRST_STORAGE_SLOT; slot < LAST_STORAGE_SLOT_EXCLUSIVE && !insertedStack.isEmpty(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.isEmpty() || !ItemStack.isSameItemSameComponents(stack, insertedStack)) {
                continue;
            }
            if (stack.getCount() >= stack.getMaxStackSize()) {
                continue;
            }

            int moved = Math.min(insertedStack.getCount(), stack.getMaxStackSize() - stack.getCount());
            stack.grow(moved);
            insertedStack.shrink(moved);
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
     * Collects the distinct drop items for the current tool plus the block's own item, without
     * duplicates and in first-seen order. A block whose drop differs from its own item therefore
     * accepts either one, and a block without an item form contributes only its drops.
     */
    private static List<Item> getPaymentItems(ServerLevel level, Player player, BlockPos pos, BlockState state) {
        Set<Item> paymentItems = new LinkedHashSet<>();
        for (ItemStack drop : Block.getDrops(state, level, pos, null, player, player.getMainHandItem())) {
            if (!drop.isEmpty()) {
                paymentItems.add(drop.getItem());
            }
        }

        Item originalBlockItem = state.getBlock().asItem();
        if (originalBlockItem != Items.AIR) {
            paymentItems.add(originalBlockItem);
        }

        return List.copyOf(paymentItems);
    }

    /**
     * A placement counts only if the state changed and the block is now the expected one, with
     * block entities and two-part blocks excluded. Each check gets one roll against
     * placedBlockUndoChance, because the list is cleared afterwards.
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
            // An unchanged state means the use placed nothing, or placed exactly what was already
            // there.
            if (placedState.equals(check.previousState())
                || placedState.getBlock() != check.expectedBlock()
                || placedState.hasBlockEntity()
                || placedState.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                || placedState.hasProperty(BlockStateProperties.BED_PART)) {
                continue;
            }

            if (level.getRandom().nextFloat() >= config.placedBlockUndoChance) {
                continue;
            }

            int delay = MIN_RETURN_DELAY_TICKS + level.getRandom().nextInt(MAX_RETURN_DELAY_TICKS - MIN_RETURN_DELAY_TICKS + 1);
            // Same delay range and expiry as restorations; any restoration pending at this spot is
            // cancelled.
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
     * Mirrors the restoration loop, but the block must still equal placedState exactly. It waits
     * while the player is elsewhere, looking, or has a menu open. On success the earlier state
     * returns and the one-item refund goes into random storage, or is dropped at the player when
     * storage is full.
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
            if (!level.hasChunkAt(pos) || !level.getBlockState(pos).equals(pending.placedState())) {
                iterator.remove();
                continue;
            }

            boolean expired = serverTicks >= pending.expireAfterTick();
            if (player.level() != level || isLookingAt(player, pos) || !hasClosedAllInventories(player)) {
                if (expired) {
                    iterator.remove();
                }
                continue;
            }

            // The refund is given only when setBlock reports a change, and the entry is removed
            // either way.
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
     * The cone test uses the block's center and the full 3D look direction against cos 75°, about
     * 0.259. A block straight ahead gives dot 1 and counts as seen, while one directly to the side
     * gives 0 and does not. A center at the eye itself also counts as seen.
     */
    private static boolean isLookingAt(ServerPlayer player, BlockPos pos) {
        Vec3 eyePos = player.getEyePosition();
        Vec3 toBlock = Vec3.atCenterOf(pos).subtract(eyePos);
        if (toBlock.lengthSqr() < 0.0001D) {
            return true;
        }

        Vec3 lookDirection = player.getLookAngle();
        return lookDirection.dot(toBlock.normalize()) >= LOOK_CONE_DOT_PRODUCT;
    }

    /**
     * The block's unit cube grown by one on each side covers a 3x3x3 block volume; any player in
     * the same level whose box touches it blocks the restoration.
     */
    private static boolean isAnyPlayerWithinSafetyRadius(MinecraftServer server, ServerLevel level, BlockPos pos) {
        AABB blockSafetyVolume = new AABB(pos).inflate(1.0D);
        for (ServerPlayer nearbyPlayer : server.getPlayerList().getPlayers()) {
            if (nearbyPlayer.level() == level && nearbyPlayer.getBoundingBox().intersects(blockSafetyVolume)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the hotbar, then storage, then the offhand, returning the first slot whose item is
     * accepted, whatever its components; -1 means none.
     */
    private static int findItemSlot(ServerPlayer player, List<Item> acceptedItems) {
        for (int slot = 0; slot < LAST_STORAGE_SLOT_EXCLUSIVE; slot++) {
            if (acceptedItems.contains(player.getInventory().getItem(slot).getItem())) {
                return slot;
            }
        }

        // Slot 40 is the offhand
        if (acceptedItems.contains(player.getInventory().getItem(40).getItem())) {
            return 40;
        }

        return -1;
    }

    private static void consumeOne(ServerPlayer player, int slot) {
        // Taking the last item leaves the slot holding an empty stack.
        player.getInventory().getItem(slot).shrink(1);
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
    }

    /**
     * Record equality on dimension and position makes it usable as a map key for one block spot.
     */
    private record RestorationKey(ResourceKey<Level> level, BlockPos pos) {
    }

    private record BreakCheck(RestorationKey key, UUID playerUuid, BlockState state, List<Item> paymentItems) {
    }

    /**
     * Due from returnAfterTick and dropped once expireAfterTick passes while it is still blocked;
     * paymentItems lists the items that can pay for it.
     */
    private record PendingRestoration(
        RestorationKey key,
        UUID playerUuid,
        BlockState state,
        List<Item> paymentItems,
        long returnAfterTick,
        long expireAfterTick
    ) {
    }

    /**
     * expectedBlock is the block of the held item, previousState is what stood at the spot before
     * use, and returnedStack is the one-item refund.
     */
    private record PlacementCheck(
        RestorationKey key,
        UUID playerUuid,
        Block expectedBlock,
        BlockState previousState,
        ItemStack returnedStack
    ) {
    }

    /**
     * Reverts only while the block still equals placedState, restoring previousState and refunding
     * returnedStack.
     */
    private record PendingDisappearance(
        RestorationKey key,
        UUID playerUuid,
        BlockState placedState,
        BlockState previousState,
        ItemStack returnedStack,
        long returnAfterTick,
        long expireAfterTick
    ) {
    }

    /**
     * The handler instance identifies the session; the two lists are snapshots of the container
     * and storage rows from when it opened.
     */
    private record ContainerSession(
        AbstractContainerMenu handler,
        Container inventory,
        List<ItemStack> containerBefore,
        List<ItemStack> storageBefore
    ) {
    }

    /**
     * Due from returnAfterTick with no expiry; it is removed after its first attempt once the
     * player is online with all menus closed.
     */
    private record PendingContainerReturn(UUID playerUuid, Container inventory, ItemStack returningStack, long returnAfterTick) {
    }
}
