// Stand-in for Minecraft's CriteriaTriggers of the 26.2 package (Mojang names): the very trigger objects of
// net.minecraft.advancements.CriteriaTriggers.
package net.minecraft.advancements.triggers;

public final class CriteriaTriggers {
    /**
     * Minecraft's CriteriaTriggers holds many more triggers; this stub has only these fourteen,
     * all typed as CriterionTrigger<?>.
     */
    public static final CriterionTrigger<?> IMPOSSIBLE = net.minecraft.advancements.CriteriaTriggers.IMPOSSIBLE;
    public static final CriterionTrigger<?> TICK = net.minecraft.advancements.CriteriaTriggers.TICK;
    public static final CriterionTrigger<?> LOCATION = net.minecraft.advancements.CriteriaTriggers.LOCATION;
    public static final CriterionTrigger<?> ENTER_BLOCK = net.minecraft.advancements.CriteriaTriggers.ENTER_BLOCK;
    public static final CriterionTrigger<?> INVENTORY_CHANGED = net.minecraft.advancements.CriteriaTriggers.INVENTORY_CHANGED;
    public static final CriterionTrigger<?> EFFECTS_CHANGED = net.minecraft.advancements.CriteriaTriggers.EFFECTS_CHANGED;
    public static final CriterionTrigger<?> USING_ITEM = net.minecraft.advancements.CriteriaTriggers.USING_ITEM;
    public static final CriterionTrigger<?> LEVITATION = net.minecraft.advancements.CriteriaTriggers.LEVITATION;
    public static final CriterionTrigger<?> NETHER_TRAVEL = net.minecraft.advancements.CriteriaTriggers.NETHER_TRAVEL;
    public static final CriterionTrigger<?> FALL_FROM_HEIGHT = net.minecraft.advancements.CriteriaTriggers.FALL_FROM_HEIGHT;
    public static final CriterionTrigger<?> RIDE_ENTITY_IN_LAVA_TRIGGER = net.minecraft.advancements.CriteriaTriggers.RIDE_ENTITY_IN_LAVA_TRIGGER;
    public static final CriterionTrigger<?> HONEY_BLOCK_SLIDE = net.minecraft.advancements.CriteriaTriggers.HONEY_BLOCK_SLIDE;
    public static final CriterionTrigger<?> RAID_WIN = net.minecraft.advancements.CriteriaTriggers.RAID_WIN;
    public static final CriterionTrigger<?> RAID_OMEN = net.minecraft.advancements.CriteriaTriggers.RAID_OMEN;

    private CriteriaTriggers() {
    }
}
