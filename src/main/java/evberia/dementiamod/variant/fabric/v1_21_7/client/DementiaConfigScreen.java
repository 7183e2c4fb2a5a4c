/*
 * Builds an editing screen for the mod's settings: a toggle for whether everyone is affected by
 * default, seven percentage sliders for the event chances, and Reset, Cancel and Save buttons
 * along the bottom. Every edit goes into the draft config held by the screen. Only Save passes
 * that draft to MinecraftDementia.applyConfig, while Cancel and any other close just return to the
 * parent screen. Reset replaces this screen with a new one over a fresh default DementiaConfig and
 * the same parent, so nothing is applied until Save.
 */
package evberia.dementiamod.variant.fabric.v1_21_7.client;

import evberia.dementiamod.variant.fabric.v1_21_7.DementiaConfig;
import evberia.dementiamod.variant.fabric.v1_21_7.MinecraftDementia;

import java.util.Locale;
import java.util.function.DoubleConsumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class DementiaConfigScreen extends class_437 {
    /**
     * Upper bound on the width of the control column; narrower windows use their width minus a
     * 10-pixel margin on each side.
     */
    private static final int MAX_CONTENT_WIDTH = 310;
    private final class_437 parent;
    /**
     * Holds every pending edit; the toggle and slider callbacks write into it directly.
     */
    private final DementiaConfig draft;

    public DementiaConfigScreen(class_437 parent) {
        this(parent, MinecraftDementia.getConfigSnapshot());
    }

    private DementiaConfigScreen(class_437 parent, DementiaConfig draft) {
        super(class_2561.method_43471("screen.minecraftdementia.config"));
        this.parent = parent;
        this.draft = draft;
    }

    @Override
    protected void method_25426() {
        // Eight rows (the toggle plus seven sliders) are stacked upward from the bottom button
        // row. For an 854x480 window: contentWidth 310, left 272, buttonY 452, rowStep clamped
        // from 52 down to 24, and the first row at 452 - 192 = 260. A 240-high window gives (212 -
        // 30) / 8 = 22, so rows pack tighter, but never closer than 20.
        int contentWidth = Math.min(MAX_CONTENT_WIDTH, this.field_22789 - 20);
        int left = (this.field_22789 - contentWidth) / 2;
        int buttonY = this.field_22790 - 28;
        int rowStep = Math.min(24, Math.max(20, (buttonY - 30) / 8));
        int firstRowY = buttonY - rowStep * 8;

        this.method_37063(class_4185
                .method_46430(this.defaultPlayersMessage(), button -> {
                    // Flips the flag, then rebuilds the label, because the text is built once from
                    // the value at that moment.
                    this.draft.everyoneAffectedByDefault = !this.draft.everyoneAffectedByDefault;
                    button.method_25355(this.defaultPlayersMessage());
                })
                .method_46434(left, firstRowY, contentWidth, 20)
                .method_46431());

        // Each slider starts at the draft's current chance and writes back as a float through its
        // setter; the row order here is the on-screen order.
        this.addChance(left, firstRowY + rowStep, contentWidth, "option.minecraftdementia.mined_block_restore",
                this.draft.minedBlockRestoreChance, value -> this.draft.minedBlockRestoreChance = (float) value);
        this.addChance(left, firstRowY + rowStep * 2, contentWidth, "option.minecraftdementia.placed_block_undo",
                this.draft.placedBlockUndoChance, value -> this.draft.placedBlockUndoChance = (float) value);
        this.addChance(left, firstRowY + rowStep * 3, contentWidth, "option.minecraftdementia.inventory_stack_move",
                this.draft.inventoryStackMoveChance, value -> this.draft.inventoryStackMoveChance = (float) value);
        this.addChance(left, firstRowY + rowStep * 4, contentWidth, "option.minecraftdementia.container_item_return",
                this.draft.containerItemReturnChance, value -> this.draft.containerItemReturnChance = (float) value);
        this.addChance(left, firstRowY + rowStep * 5, contentWidth, "option.minecraftdementia.advancement_forget",
                this.draft.advancementForgetChance, value -> this.draft.advancementForgetChance = (float) value);
        this.addChance(left, firstRowY + rowStep * 6, contentWidth, "option.minecraftdementia.random_block_self_mine",
                this.draft.randomBlockSelfMineChance, value -> this.draft.randomBlockSelfMineChance = (float) value);
        this.addChance(left, firstRowY + rowStep * 7, contentWidth, "option.minecraftdementia.killed_mob_respawn",
                this.draft.killedMobRespawnBehindChance, value -> this.draft.killedMobRespawnBehindChance = (float) value);

        int gap = 5;
        // Three equal buttons with two 5-pixel gaps: at width 310 each is (310 - 10) / 3 = 100
        // wide.
        int buttonWidth = (contentWidth - gap * 2) / 3;
        // Reset opens a new screen over a fresh default config instead of changing this draft, so
        // the parent link is kept and the old draft is dropped.
        this.method_37063(class_4185
                .method_46430(class_2561.method_43471("controls.reset"),
                        button -> showScreen(new DementiaConfigScreen(this.parent, new DementiaConfig())))
                .method_46434(left, buttonY, buttonWidth, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.cancel"), button -> this.method_25419())
                .method_46434(left + buttonWidth + gap, buttonY, buttonWidth, 20)
                .method_46431());
        this.method_37063(class_4185
                .method_46430(class_2561.method_43471("screen.minecraftdementia.save"), button -> {
                    // Applied before closing so the parent screen sees the saved values; Cancel
                    // skips this step and discards the draft.
                    MinecraftDementia.applyConfig(this.draft);
                    this.method_25419();
                })
                .method_46434(left + (buttonWidth + gap) * 2, buttonY, buttonWidth, 20)
                .method_46431());
    }

    private void addChance(
            int x,
            int y,
            int width,
            String translationKey,
            double value,
            DoubleConsumer setter) {
        // Lets each row be declared with only its label key, start value and setter.
        this.method_37063(new ChanceSlider(x, y, width, class_2561.method_43471(translationKey), value, setter));
    }

    /**
     * Builds text of the form "label: true" from translation keys, reading the draft's current
     * flag.
     */
    private class_2561 defaultPlayersMessage() {
        String valueKey = this.draft.everyoneAffectedByDefault
                ? "value.minecraftdementia.true"
                : "value.minecraftdementia.false";
        return class_2561.method_43471("option.minecraftdementia.everyone_affected_by_default")
                .method_27693(": ")
                .method_10852(class_2561.method_43471(valueKey));
    }

    @Override
    public void method_25419() {
        // Every close path returns to the parent without applying the draft.
        showScreen(this.parent);
    }

    private static void showScreen(class_437 screen) {
        class_310.method_1551().method_1507(screen);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Draws field_22785 centred at y 15 in opaque white (ARGB 0xFFFFFFFF) before the
        // superclass pass.
        graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 15, 0xFFFFFFFF);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Slider whose value field_22753 is a fraction from 0 to 1; the label shows it as a percentage
     * and each value change is pushed to the setter.
     */
    private static final class ChanceSlider extends class_357 {
        private final class_2561 label;
        private final DoubleConsumer setter;

        private ChanceSlider(
                int x,
                int y,
                int width,
                class_2561 label,
                double value,
                DoubleConsumer setter) {
            // The superclass gets empty text; the real label is set by the call below once label
            // is assigned.
            super(x, y, width, 20, class_2561.method_43473(), value);
            this.label = label;
            this.setter = setter;
            // Must run after label is assigned, because method_25346 reads it.
            this.method_25346();
        }

        @Override
        protected void method_25346() {
            // Locale.ROOT keeps the decimal mark a dot on every system: a value of 0.25 shows as
            // "25.0%".
            this.method_25355(this.label.method_27661()
                    .method_27693(": ")
                    .method_27693(String.format(Locale.ROOT, "%.1f%%", this.field_22753 * 100.0D)));
        }

        @Override
        protected void method_25344() {
            // Passes the raw double; the setters given in method_25426 cast it to float.
            this.setter.accept(this.field_22753);
        }
    }
}
