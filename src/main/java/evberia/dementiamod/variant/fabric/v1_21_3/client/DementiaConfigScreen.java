package evberia.dementiamod.variant.fabric.v1_21_3.client;

import evberia.dementiamod.variant.fabric.v1_21_3.DementiaConfig;
import evberia.dementiamod.variant.fabric.v1_21_3.MinecraftDementia;

import java.util.Locale;
import java.util.function.DoubleConsumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Client-side configuration screen exposed through Mod Menu.
 */
public final class DementiaConfigScreen extends class_437 {
    /**
     * Upper bound on the form width. Narrower windows use the window width minus a 10-pixel margin
     * on each side.
     */
    private static final int MAX_CONTENT_WIDTH = 310;

    /**
     * Screen that receives control when this configuration screen closes.
     */
    private final class_437 parent;

    /**
     * Working copy edited by the configuration controls.
     *
     * <p>Changes are applied only when the Save button is pressed, so partial
     * edits stay isolated from the active configuration.</p>
     */
    private final DementiaConfig draft;

    /**
     * Creates a configuration draft from a snapshot of the currently active
     * configuration.
     */
    public DementiaConfigScreen(class_437 parent) {
        this(parent, MinecraftDementia.getConfigSnapshot());
    }

    /**
     * Constructor used by the reset action.
     *
     * <p>The reset button opens a fresh screen whose working copy is a new
     * default configuration instead of mutating the currently visible controls
     * in place.</p>
     */
    private DementiaConfigScreen(class_437 parent, DementiaConfig draft) {
        super(class_2561.method_43471("screen.minecraftdementia.config"));
        this.parent = parent;
        this.draft = draft;
    }

    /**
     * Builds the complete form each time the client opens or resizes the
     * screen.
     *
     * <p>All initial values are read from {@link #draft}, making this method
     * idempotent.</p>
     */
    @Override
    protected void method_25426() {
        // For example, a 250-wide window gives a content width of 230 and a left edge of 10, while
        // a 900-wide window gives 310 and 295.
        final int contentWidth = Math.min(MAX_CONTENT_WIDTH, this.field_22789 - 20);
        final int contentLeft = (this.field_22789 - contentWidth) / 2;
        // Leaves 28 pixels: the 20-high action row sits at controlBottom, with an 8-pixel margin
        // below it.
        final int controlBottom = this.field_22790 - 28;
        // On low-resolution windows shrink the row spacing instead of pushing
        // the last rows off the available space.
        final int step = Math.min(24, Math.max(20, (controlBottom - 30) / 8));
        // Eight rows (the toggle plus seven sliders) stack upward from the action row. With a
        // window height of 240, controlBottom is 212 and step is min(24, max(20, 22)) = 22, so the
        // toggle starts at 36. Step never drops below 20, so the 20-high rows never overlap.
        int y = controlBottom - step * 8;

        // The toggle flips only the draft and relabels itself from it. The active config changes
        // only through Save.
        this.method_37063(class_4185.method_46430(defaultPlayersMessage(), button -> {
                    draft.everyoneAffectedByDefault = !draft.everyoneAffectedByDefault;
                    button.method_25355(defaultPlayersMessage());
                })
            .method_46434(contentLeft, y, contentWidth, 20).method_46431());
        y += step;

        addChance(contentLeft, y, contentWidth, "option.minecraftdementia.mined_block_restore",
            draft.minedBlockRestoreChance, value -> draft.minedBlockRestoreChance = (float) value);
        y += step;
        addChance(contentLeft, y, contentWidth, "option.minecraftdementia.placed_block_undo",
            draft.placedBlockUndoChance, value -> draft.placedBlockUndoChance = (float) value);
        y += step;
        addChance(contentLeft, y, contentWidth, "option.minecraftdementia.inventory_stack_move",
            draft.inventoryStackMoveChance, value -> draft.inventoryStackMoveChance = (float) value);
        y += step;
        addChance(contentLeft, y, contentWidth, "option.minecraftdementia.container_item_return",
            draft.containerItemReturnChance, value -> draft.containerItemReturnChance = (float) value);
        y += step;
        addChance(contentLeft, y, contentWidth, "option.minecraftdementia.advancement_forget",
            draft.advancementForgetChance, value -> draft.advancementForgetChance = (float) value);
        y += step;
        addChance(contentLeft, y, contentWidth, "option.minecraftdementia.random_block_self_mine",
            draft.randomBlockSelfMineChance, value -> draft.randomBlockSelfMineChance = (float) value);
        y += step;
        addChance(contentLeft, y, contentWidth, "option.minecraftdementia.killed_mob_respawn",
            draft.killedMobRespawnBehindChance, value -> draft.killedMobRespawnBehindChance = (float) value);

        final int actionGap = 5;
        // Three equal buttons share the width with two 5-pixel gaps. For example, 310 gives (310 -
        // 10) / 3 = 100 each, and integer division can leave up to 2 pixels unused at the right.
        final int actionWidth = (contentWidth - actionGap * 2) / 3;
        this.method_37063(class_4185.method_46430(class_2561.method_43471("controls.reset"),
                button -> {
                    // Reset keeps the same parent, so Cancel on the new screen still returns there
                    // without applying the defaults.
                    showScreen(new DementiaConfigScreen(parent, new DementiaConfig()));
                })
            .method_46434(contentLeft, controlBottom, actionWidth, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.cancel"),
                button -> method_25419())
            .method_46434(contentLeft + actionWidth + actionGap, controlBottom, actionWidth, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.minecraftdementia.save"),
                button -> {
                    // Apply must come before closing, because closing only navigates back and
                    // nothing else hands the draft over.
                    MinecraftDementia.applyConfig(draft);
                    method_25419();
                })
            .method_46434(contentLeft + (actionWidth + actionGap) * 2, controlBottom, actionWidth, 20).method_46431());
    }

    /**
     * Adds one staged percentage slider.
     *
     * <p>Each callback updates only {@link #draft}. Side effects outside the
     * screen happen exclusively in the Save button.</p>
     */
    private void addChance(int x, int y, int width, String key, double value,
                           DoubleConsumer setter) {
        // The setter writes only into the draft, so moving a slider has no effect until Save.
        this.method_37063(new ChanceSlider(x, y, width, class_2561.method_43471(key),
            value, setter));
    }

    /**
     * Returns a localized current-value label for the default recipient toggle.
     */
    private class_2561 defaultPlayersMessage() {
        final String key = draft.everyoneAffectedByDefault
            ? "value.minecraftdementia.true"
            : "value.minecraftdementia.false";
        return class_2561.method_43471("option.minecraftdementia.everyone_affected_by_default")
            .method_27693(": ")
            .method_10852(class_2561.method_43471(key));
    }

    /**
     * Closes this screen and restores the parent screen.
     *
     * <p>This is used both by Cancel and by Save after the settings have been
     * applied.</p>
     */
    @Override
    public void method_25419() {
        // Cancel discards the draft simply by never applying it.
        showScreen(parent);
    }

    /**
     * Replaces the current screen through the standard Minecraft client
     * navigation entrypoint.
     */
    private static void showScreen(class_437 screen) {
        class_310.method_1551().method_1507(screen);
    }

    /**
     * Renders the standard screen background, title and controls.
     */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 15, 0xFFFFFFFF);
    }

    /**
     * Percentage-backed vanilla slider bound to one draft field.
     *
     * <p>The internal value is kept as a fraction; only the displayed label is
     * converted to percent.</p>
     */
    private static final class ChanceSlider extends class_357 {
        private final class_2561 label;
        private final DoubleConsumer setter;

        private ChanceSlider(int x, int y, int width, class_2561 label, double value,
                             DoubleConsumer setter) {
            // The superclass gets an empty message, because the real label depends on the fields
            // assigned below.
            super(x, y, width, 20, class_2561.method_43473(), value);
            this.label = label;
            this.setter = setter;
            // Must run after label is assigned, since the message update reads it.
            method_25346();
        }

        @Override
        protected void method_25346() {
            // A stored fraction of 0.125 shows as "12.5%". Locale.ROOT keeps a dot as the decimal
            // separator whatever the client language.
            this.method_25355(label.method_27661().method_27693(": ")
                .method_27693(String.format(Locale.ROOT, "%.1f%%", this.field_22753 * 100.0D)));
        }

        @Override
        protected void method_25344() {
            // Forwards the raw fraction. Each setter narrows it to float for the draft field.
            setter.accept(this.field_22753);
        }
    }
}
