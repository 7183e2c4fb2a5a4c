/*
 * Builds a settings screen that edits a draft DementiaConfig: one toggle for whether everyone is
 * affected by default and seven chance sliders, each writing straight into the draft through a
 * setter lambda. The public constructor takes its draft from
 * MinecraftDementia.getConfigSnapshot(). Nothing is handed on until the save button passes the
 * draft to MinecraftDementia.applyConfig. Reset opens a fresh screen over a new default
 * DementiaConfig with the same parent. Cancel, save and the overridden close method all return to
 * the parent screen.
 */
package evberia.dementiamod.variant.fabric.v1_21_6.client;

import evberia.dementiamod.variant.fabric.v1_21_6.DementiaConfig;
import evberia.dementiamod.variant.fabric.v1_21_6.MinecraftDementia;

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
     * Caps the width of every row; narrower windows get the window width less 20 pixels instead,
     * for example a width of 854 gives min(310, 834) = 310 and left (854 - 310) / 2 = 272.
     */
    private static final int MAX_CONTENT_WIDTH = 310;

    private final class_437 parent;
    /**
     * Every control mutates this object directly; it is passed to MinecraftDementia.applyConfig
     * only from the save button.
     */
    private final DementiaConfig draft;

    public DementiaConfigScreen(class_437 parent) {
        this(parent, MinecraftDementia.getConfigSnapshot());
    }

    /**
     * Also used by the reset button to rebuild the screen around a new default DementiaConfig, so
     * every control starts from the default values.
     */
    private DementiaConfigScreen(class_437 parent, DementiaConfig draft) {
        super(class_2561.method_43471("screen.minecraftdementia.config"));
        this.parent = parent;
        this.draft = draft;
    }

    @Override
    protected void method_25426() {
        int contentWidth = Math.min(MAX_CONTENT_WIDTH, field_22789 - 20);
        int left = (field_22789 - contentWidth) / 2;
        int buttonY = field_22790 - 28;
        // Fits eight rows (the toggle plus seven sliders) between y 30 and the bottom buttons,
        // clamped to 20 to 24 pixels per row; a height of 240 gives buttonY 212, (212 - 30) / 8 =
        // 22, so rowStep 22 and firstRowY 212 - 176 = 36.
        int rowStep = Math.min(24, Math.max(20, (buttonY - 30) / 8));
        int firstRowY = buttonY - rowStep * 8;

        // The toggle flips the draft flag, then relabels itself from the new value so the text
        // always matches the draft.
        method_37063(class_4185.method_46430(defaultPlayersMessage(), button -> {
            draft.everyoneAffectedByDefault = !draft.everyoneAffectedByDefault;
            button.method_25355(defaultPlayersMessage());
        }).method_46434(left, firstRowY, contentWidth, 20).method_46431());

        // Rows 1 to 7 follow the toggle in fixed order, each slider seeded from the draft's
        // current chance and narrowing the double back to float when it writes.
        addChance(left, firstRowY + rowStep, contentWidth,
                "option.minecraftdementia.mined_block_restore", draft.minedBlockRestoreChance,
                value -> draft.minedBlockRestoreChance = (float) value);
        addChance(left, firstRowY + rowStep * 2, contentWidth,
                "option.minecraftdementia.placed_block_undo", draft.placedBlockUndoChance,
                value -> draft.placedBlockUndoChance = (float) value);
        addChance(left, firstRowY + rowStep * 3, contentWidth,
                "option.minecraftdementia.inventory_stack_move", draft.inventoryStackMoveChance,
                value -> draft.inventoryStackMoveChance = (float) value);
        addChance(left, firstRowY + rowStep * 4, contentWidth,
                "option.minecraftdementia.container_item_return", draft.containerItemReturnChance,
                value -> draft.containerItemReturnChance = (float) value);
        addChance(left, firstRowY + rowStep * 5, contentWidth,
                "option.minecraftdementia.advancement_forget", draft.advancementForgetChance,
                value -> draft.advancementForgetChance = (float) value);
        addChance(left, firstRowY + rowStep * 6, contentWidth,
                "option.minecraftdementia.random_block_self_mine", draft.randomBlockSelfMineChance,
                value -> draft.randomBlockSelfMineChance = (float) value);
        addChance(left, firstRowY + rowStep * 7, contentWidth,
                "option.minecraftdementia.killed_mob_respawn", draft.killedMobRespawnBehindChance,
                value -> draft.killedMobRespawnBehindChance = (float) value);

        int gap = 5;
        // Three equal buttons share the width with two 5-pixel gaps; 310 gives (310 - 10) / 3 =
        // 100 pixels each.
        int buttonWidth = (contentWidth - gap * 2) / 3;
        // Reset swaps in a whole new screen rather than mutating the draft, because the existing
        // sliders would otherwise keep showing the old values; nothing is applied until save.
        method_37063(class_4185.method_46430(class_2561.method_43471("controls.reset"),
                button -> showScreen(new DementiaConfigScreen(parent, new DementiaConfig())))
                .method_46434(left, buttonY, buttonWidth, 20).method_46431());
        // Cancel leaves the draft unapplied and just returns to the parent.
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.cancel"), button -> method_25419())
                .method_46434(left + buttonWidth + gap, buttonY, buttonWidth, 20).method_46431());
        // Applies the draft before closing, so the parent screen is shown only after the new
        // values have been handed over.
        method_37063(class_4185.method_46430(class_2561.method_43471("screen.minecraftdementia.save"), button -> {
            MinecraftDementia.applyConfig(draft);
            method_25419();
        }).method_46434(left + (buttonWidth + gap) * 2, buttonY, buttonWidth, 20).method_46431());
    }

    private void addChance(int x, int y, int width, String translationKey, double value,
            DoubleConsumer setter) {
        method_37063(new ChanceSlider(x, y, width, class_2561.method_43471(translationKey), value, setter));
    }

    private class_2561 defaultPlayersMessage() {
        String valueKey = draft.everyoneAffectedByDefault
                ? "value.minecraftdementia.true"
                : "value.minecraftdementia.false";
        return class_2561.method_43471("option.minecraftdementia.everyone_affected_by_default")
                .method_27693(": ").method_10852(class_2561.method_43471(valueKey));
    }

    /**
     * Overridden so every way of closing, including the cancel and save buttons, goes back to the
     * screen this one was opened from.
     */
    @Override
    public void method_25419() {
        showScreen(parent);
    }

    private static void showScreen(class_437 screen) {
        class_310.method_1551().method_1507(screen);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Draws field_22785 centred at half the width, 15 pixels down, in opaque white, before the
        // superclass call renders the rest of the screen.
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 15, 0xFFFFFFFF);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Slider whose field_22753 value is a fraction from 0 to 1, shown as a percentage and pushed
     * to its setter.
     */
    private static final class ChanceSlider extends class_357 {
        private final class_2561 label;
        private final DoubleConsumer setter;

        private ChanceSlider(int x, int y, int width, class_2561 label, double value,
                DoubleConsumer setter) {
            // The superclass gets empty text, so the label is filled in right away by calling
            // method_25346 below.
            super(x, y, width, 20, class_2561.method_43473(), value);
            this.label = label;
            this.setter = setter;
            method_25346();
        }

        @Override
        protected void method_25346() {
            // Formats the fraction as a one-decimal percentage, e.g. 0.2 becomes "20.0%";
            // Locale.ROOT keeps the decimal point a dot whatever the user's locale.
            method_25355(label.method_27661().method_27693(": ")
                    .method_27693(String.format(Locale.ROOT, "%.1f%%", field_22753 * 100.0D)));
        }

        @Override
        protected void method_25344() {
            // Passes the slider's current value to the draft setter each time method_25344 runs.
            setter.accept(field_22753);
        }
    }
}
