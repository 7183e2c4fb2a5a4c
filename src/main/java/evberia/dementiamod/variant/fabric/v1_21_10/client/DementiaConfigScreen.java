/*
 * Builds a configuration screen that edits a draft settings object: one toggle for whether
 * everyone is affected by default, and seven percentage sliders that each write back into the
 * draft through a setter lambda. Nothing reaches MinecraftDementia until Save, which passes the
 * draft to applyConfig and then closes. Cancel closes without applying. Reset reopens a fresh
 * screen over the same parent, with a new DementiaConfig as its draft. Closing hands control back
 * to the parent screen given at construction.
 */
package evberia.dementiamod.variant.fabric.v1_21_10.client;

import evberia.dementiamod.variant.fabric.v1_21_10.DementiaConfig;
import evberia.dementiamod.variant.fabric.v1_21_10.MinecraftDementia;

import java.util.Locale;
import java.util.function.DoubleConsumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class DementiaConfigScreen extends class_437 {
    private static final int MAX_CONTENT_WIDTH = 310;
    private final class_437 parent;
    /**
     * Edited in place by the toggle and the sliders, and handed to applyConfig only when Save is
     * pressed.
     */
    private final DementiaConfig draft;

    public DementiaConfigScreen(class_437 parent) {
        // The public constructor starts the draft from MinecraftDementia's current snapshot.
        this(parent, MinecraftDementia.getConfigSnapshot());
    }

    private DementiaConfigScreen(class_437 parent, DementiaConfig draft) {
        super(class_2561.method_43471("screen.minecraftdementia.config"));
        this.parent = parent;
        this.draft = draft;
    }

    @Override
    protected void method_25426() {
        // Leaves at least 10 pixels on each side on narrow windows; e.g. a window 320 wide gives
        // contentWidth 300 and left 10.
        int contentWidth = Math.min(MAX_CONTENT_WIDTH, this.field_22789 - 20);
        int left = (this.field_22789 - contentWidth) / 2;
        int buttonY = this.field_22790 - 28;
        // Eight option rows stacked directly above the bottom button row
        int rowHeight = Math.min(24, Math.max(20, (buttonY - 30) / 8));
        int y = buttonY - (rowHeight * 8);

        // The toggle flips the draft flag and rebuilds its own label, so the true/false word shown
        // stays in step with the draft.
        this.method_37063(class_4185.method_46430(this.defaultPlayersMessage(), button -> {
            this.draft.everyoneAffectedByDefault = !this.draft.everyoneAffectedByDefault;
            button.method_25355(this.defaultPlayersMessage());
        }).method_46434(left, y, contentWidth, 20).method_46431());
        y += rowHeight;

        // Each setter casts the slider's double to float before storing it in the matching draft
        // field.
        this.addChance(left, y, contentWidth, "option.minecraftdementia.mined_block_restore",
            this.draft.minedBlockRestoreChance, value -> this.draft.minedBlockRestoreChance = (float) value);
        y += rowHeight;
        this.addChance(left, y, contentWidth, "option.minecraftdementia.placed_block_undo",
            this.draft.placedBlockUndoChance, value -> this.draft.placedBlockUndoChance = (float) value);
        y += rowHeight;
        this.addChance(left, y, contentWidth, "option.minecraftdementia.inventory_stack_move",
            this.draft.inventoryStackMoveChance, value -> this.draft.inventoryStackMoveChance = (float) value);
        y += rowHeight;
        this.addChance(left, y, contentWidth, "option.minecraftdementia.container_item_return",
            this.draft.containerItemReturnChance, value -> this.draft.containerItemReturnChance = (float) value);
        y += rowHeight;
        this.addChance(left, y, contentWidth, "option.minecraftdementia.advancement_forget",
            this.draft.advancementForgetChance, value -> this.draft.advancementForgetChance = (float) value);
        y += rowHeight;
        this.addChance(left, y, contentWidth, "option.minecraftdementia.random_block_self_mine",
            this.draft.randomBlockSelfMineChance, value -> this.draft.randomBlockSelfMineChance = (float) value);
        y += rowHeight;
        this.addChance(left, y, contentWidth, "option.minecraftdementia.killed_mob_respawn",
            this.draft.killedMobRespawnBehindChance, value -> this.draft.killedMobRespawnBehindChance = (float) value);

        int gap = 5;
        // Three equal buttons separated by two 5-pixel gaps; with contentWidth 300 each is
        // (300-10)/3 = 96 wide, and integer division can leave up to 2 pixels unused on the right.
        int buttonWidth = (contentWidth - gap * 2) / 3;
        // Reset leaves the applied settings alone: it swaps in a new screen with a new
        // DementiaConfig draft and the same parent, so the reset values still need Save.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("controls.reset"),
                button -> showScreen(new DementiaConfigScreen(this.parent, new DementiaConfig())))
            .method_46434(left, buttonY, buttonWidth, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.cancel"), button -> this.method_25419())
            .method_46434(left + buttonWidth + gap, buttonY, buttonWidth, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.minecraftdementia.save"), button -> {
            // Applies before closing, so the parent screen is shown only after the new settings
            // have been handed over.
            MinecraftDementia.applyConfig(this.draft);
            this.method_25419();
        })
            .method_46434(left + (buttonWidth + gap) * 2, buttonY, buttonWidth, 20).method_46431());
    }

    /**
     * value is the slider's starting position as a fraction, and setter receives every later
     * position.
     */
    private void addChance(int x, int y, int width, String translationKey, double value, DoubleConsumer setter) {
        this.method_37063(new ChanceSlider(x, y, width, class_2561.method_43471(translationKey), value,
            setter));
    }

    /**
     * Builds "label: value" from translation keys, so both the option name and the true/false word
     * come from the language files.
     */
    private class_2561 defaultPlayersMessage() {
        String valueKey = this.draft.everyoneAffectedByDefault
            ? "value.minecraftdementia.true"
            : "value.minecraftdementia.false";
        return class_2561.method_43471("option.minecraftdementia.everyone_affected_by_default")
            .method_27693(": ")
            .method_10852(class_2561.method_43471(valueKey));
    }

    /**
     * Used by Cancel, after Save and whenever the screen is dismissed; it always shows the parent
     * that was passed in.
     */
    @Override
    public void method_25419() {
        showScreen(this.parent);
    }

    private static void showScreen(class_437 screen) {
        class_310.method_1551().method_1507(screen);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Draws the title centred at y 15, above the first option row, before the superclass draws
        // the widgets.
        graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 15, 0xFFFFFFFF);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * A slider whose position is a fraction from 0 to 1 and is shown as a percentage; each change
     * is reported through setter instead of being stored here.
     */
    private static final class ChanceSlider extends class_357 {
        private final class_2561 label;
        private final DoubleConsumer setter;

        private ChanceSlider(int x, int y, int width, class_2561 label, double value, DoubleConsumer setter) {
            super(x, y, width, 20, class_2561.method_43473(), value);
            this.label = label;
            this.setter = setter;
            // The superclass received an empty message, so the label is filled in here, after
            // label has been assigned, because method_25346 reads it.
            this.method_25346();
        }

        @Override
        protected void method_25346() {
            // Copies label so that appended text never builds up on the shared component;
            // Locale.ROOT keeps a dot as the decimal mark, e.g. 0.125 shows as "12.5%".
            this.method_25355(this.label.method_27661()
                .method_27693(": ")
                .method_27693(String.format(Locale.ROOT, "%.1f%%", this.field_22753 * 100.0D)));
        }

        @Override
        protected void method_25344() {
            // Forwards the new position to whichever draft field the lambda from method_25426
            // targets.
            this.setter.accept(this.field_22753);
        }
    }
}
