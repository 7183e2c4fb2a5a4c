/*
 * Builds a settings screen that edits a draft configuration. It has one toggle for the
 * default-affected flag, seven chance sliders, and Reset, Cancel and Save buttons along the
 * bottom. Every widget writes straight into the draft as it changes. Nothing reaches
 * MinecraftDementia until Save passes the draft to applyConfig. Reset swaps in a new screen built
 * on a default-constructed draft with the same parent, and closing always shows the parent again.
 */
package evberia.dementiamod.variant.fabric.v1_21_4.client;

import evberia.dementiamod.variant.fabric.v1_21_4.DementiaConfig;
import evberia.dementiamod.variant.fabric.v1_21_4.MinecraftDementia;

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
     * Caps the width of the widget column; narrower windows use the window width less a 10-pixel
     * margin on each side.
     */
    private static final int MAX_CONTENT_WIDTH = 310;

    private final class_437 parent;
    private final DementiaConfig draft;

    /**
     * Starts the draft from whatever MinecraftDementia.getConfigSnapshot returns; the private
     * constructor lets Reset supply a fresh default draft instead.
     */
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
        int contentWidth = Math.min(MAX_CONTENT_WIDTH, field_22789 - 20);
        // Centres the column, e.g. a 400-wide window gives contentWidth min(310, 380) = 310 and
        // left (400 - 310) / 2 = 45.
        int left = (field_22789 - contentWidth) / 2;
        int buttonY = field_22790 - 28;
        // Eight rows (the toggle and seven sliders) are stacked above the bottom buttons, each
        // step being the space between y=30 and the buttons divided by eight, clamped to 20..24.
        // For a 240-high window, buttonY is 212, the step is (212 - 30) / 8 = 22 and the first row
        // is at 212 - 176 = 36. A 480-high window clamps the step to 24.
        int rowStep = Math.min(24, Math.max(20, (buttonY - 30) / 8));
        int firstRowY = buttonY - rowStep * 8;

        // The toggle flips the draft flag and then resets its own message, because the label text
        // is built once from the flag's value at that moment.
        method_37063(class_4185.method_46430(defaultPlayersMessage(), button -> {
            draft.everyoneAffectedByDefault = !draft.everyoneAffectedByDefault;
            button.method_25355(defaultPlayersMessage());
        }).method_46434(left, firstRowY, contentWidth, 20).method_46431());

        // Each slider row sits one step lower than the last; the setter narrows the slider's
        // double back to the draft's float field.
        addChance(left, firstRowY + rowStep, contentWidth,
                "option.minecraftdementia.mined_block_restore",
                draft.minedBlockRestoreChance,
                value -> draft.minedBlockRestoreChance = (float) value);
        addChance(left, firstRowY + rowStep * 2, contentWidth,
                "option.minecraftdementia.placed_block_undo",
                draft.placedBlockUndoChance,
                value -> draft.placedBlockUndoChance = (float) value);
        addChance(left, firstRowY + rowStep * 3, contentWidth,
                "option.minecraftdementia.inventory_stack_move",
                draft.inventoryStackMoveChance,
                value -> draft.inventoryStackMoveChance = (float) value);
        addChance(left, firstRowY + rowStep * 4, contentWidth,
                "option.minecraftdementia.container_item_return",
                draft.containerItemReturnChance,
                value -> draft.containerItemReturnChance = (float) value);
        addChance(left, firstRowY + rowStep * 5, contentWidth,
                "option.minecraftdementia.advancement_forget",
                draft.advancementForgetChance,
                value -> draft.advancementForgetChance = (float) value);
        addChance(left, firstRowY + rowStep * 6, contentWidth,
                "option.minecraftdementia.random_block_self_mine",
                draft.randomBlockSelfMineChance,
                value -> draft.randomBlockSelfMineChance = (float) value);
        addChance(left, firstRowY + rowStep * 7, contentWidth,
                "option.minecraftdementia.killed_mob_respawn",
                draft.killedMobRespawnBehindChance,
                value -> draft.killedMobRespawnBehindChance = (float) value);

        int gap = 5;
        // Three equal buttons share the column with two 5-pixel gaps; for a 310 width each is (310
        // - 10) / 3 = 100 pixels, placed at 0, 105 and 210 from left.
        int buttonWidth = (contentWidth - gap * 2) / 3;
        // Reset drops the current draft by opening a new screen on a default-constructed config
        // with the same parent; nothing is applied until Save.
        method_37063(class_4185.method_46430(class_2561.method_43471("controls.reset"),
                        button -> showScreen(new DementiaConfigScreen(parent, new DementiaConfig())))
                .method_46434(left, buttonY, buttonWidth, 20)
                .method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.cancel"), button -> method_25419())
                .method_46434(left + buttonWidth + gap, buttonY, buttonWidth, 20)
                .method_46431());
        // Save hands the draft to applyConfig before closing; Cancel only closes, so its edits go
        // unapplied.
        method_37063(class_4185.method_46430(class_2561.method_43471("screen.minecraftdementia.save"), button -> {
                    MinecraftDementia.applyConfig(draft);
                    method_25419();
                })
                .method_46434(left + (buttonWidth + gap) * 2, buttonY, buttonWidth, 20)
                .method_46431());
    }

    /**
     * Wraps the translated label, current value and field setter into one ChanceSlider and adds it
     * to the screen.
     */
    private void addChance(int x, int y, int width, String translationKey, double value, DoubleConsumer setter) {
        method_37063(new ChanceSlider(x, y, width, class_2561.method_43471(translationKey), value, setter));
    }

    /**
     * Builds "label: value" with both parts translated, so the toggle text follows the game's
     * language.
     */
    private class_2561 defaultPlayersMessage() {
        String valueKey = draft.everyoneAffectedByDefault
                ? "value.minecraftdementia.true"
                : "value.minecraftdementia.false";
        return class_2561.method_43471("option.minecraftdementia.everyone_affected_by_default")
                .method_27693(": ")
                .method_10852(class_2561.method_43471(valueKey));
    }

    @Override
    public void method_25419() {
        // Every way out, Cancel, Save or this override, goes back to the screen that opened this
        // one.
        showScreen(parent);
    }

    private static void showScreen(class_437 screen) {
        class_310.method_1551().method_1507(screen);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        // The title is drawn after the widgets, centred horizontally at y=15.
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 15, -1);
    }

    /**
     * A 20-pixel-high slider whose value field_22753 is the chance itself, shown as a percentage
     * and pushed into the draft on every change.
     */
    private static final class ChanceSlider extends class_357 {
        private final class_2561 label;
        private final DoubleConsumer setter;

        private ChanceSlider(int x, int y, int width, class_2561 label, double value, DoubleConsumer setter) {
            super(x, y, width, 20, class_2561.method_43473(), value);
            this.label = label;
            this.setter = setter;
            // Runs the message update once so the starting value is shown before any drag, since
            // super only got an empty text.
            method_25346();
        }

        @Override
        protected void method_25346() {
            // Locale.ROOT keeps a dot as decimal separator on every system locale; a value of
            // 0.125 shows as "label: 12.5%".
            method_25355(label.method_27661()
                    .method_27693(": ")
                    .method_27693(String.format(Locale.ROOT, "%.1f%%", field_22753 * 100.0D)));
        }

        @Override
        protected void method_25344() {
            // Forwards each value change to the setter given by addChance, which writes the
            // matching draft field.
            setter.accept(field_22753);
        }
    }
}
