// Stand-in host: the blocks, items and advancements of the stand-in game, made once through the flavour.
package standin.world;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Registry {
    public static final Part DOUBLE_BLOCK_HALF = new Part("half", "lower", "upper");
    public static final Part BED_PART = new Part("part", "foot", "head");

    private static final Map<String, BlockKind> BLOCKS = new LinkedHashMap<>();
    private static final Map<String, ItemKind> ITEMS = new LinkedHashMap<>();
    private static final List<Goal> GOALS = new ArrayList<>();
    private static Flavour flavour;

    private Registry() {
    }

    public static synchronized void bootstrap(Flavour flavour) {
        if (Registry.flavour != null) {
            return;
        }
        Registry.flavour = flavour;
        block("air", 0.0F, false, null, null, 64);
        block("stone", 1.5F, true, null, null, 64);
        block("dirt", 0.5F, true, null, null, 64);
        block("cobblestone", 2.0F, true, null, null, 64);
        block("oak_planks", 2.0F, true, null, null, 64);
        block("bedrock", -1.0F, true, null, null, 64);
        block("oak_door", 3.0F, true, null, DOUBLE_BLOCK_HALF, 64);
        block("red_bed", 0.2F, true, null, BED_PART, 1);
        block("chest", 2.5F, true, "chest", null, 64);
        block("barrel", 2.5F, true, "barrel", null, 64);
        ITEMS.put("diamond", flavour.item("diamond", 64, null));

        GOALS.add(new Goal("adventure/kill_a_mob", true, Map.of("killed_something", "player_killed_entity")));
        GOALS.add(new Goal("story/mine_stone", true, Map.of("get_stone", "inventory_changed")));
        GOALS.add(new Goal("recipes/building_blocks/oak_planks", false, Map.of("has_the_recipe", "recipe_unlocked")));
    }

    private static void block(String id, float hardness, boolean solid, String blockEntity, Part part, int maxStack) {
        BlockKind block = flavour.block(id, hardness, solid, blockEntity, part);
        if (part == null) {
            block.addVariant(flavour.variant(block, null));
        } else {
            for (String value : part.values()) {
                block.addVariant(flavour.variant(block, value));
            }
        }
        BLOCKS.put(id, block);
        // Air has an item form of its own, the empty item, which places nothing.
        ItemKind item = flavour.item(id, maxStack, id.equals("air") ? null : block);
        block.setItem(item);
        ITEMS.put(id, item);
    }

    public static Flavour flavour() {
        return flavour;
    }

    /**
     * An unknown id throws here, unlike the game's block registry, which falls back to air.
     */
    public static BlockKind block(String id) {
        BlockKind block = BLOCKS.get(id);
        if (block == null) {
            throw new IllegalArgumentException("unknown block " + id);
        }
        return block;
    }

    /**
     * The game's item registry likewise gives air for an unknown id; this stub throws instead.
     */
    public static ItemKind item(String id) {
        ItemKind item = ITEMS.get(id);
        if (item == null) {
            throw new IllegalArgumentException("unknown item " + id);
        }
        return item;
    }

    public static List<Goal> goals() {
        return GOALS;
    }

    /**
     * The game's advancement lookup gives null for an unknown id; this stub throws.
     */
    public static Goal goal(String id) {
        for (Goal goal : GOALS) {
            if (goal.id().equals(id)) {
                return goal;
            }
        }
        throw new IllegalArgumentException("unknown advancement " + id);
    }

    public static Stack empty() {
        return flavour.stack(item("air"), 0);
    }

    public static Stack stack(String item, int count) {
        return flavour.stack(item(item), count);
    }
}
