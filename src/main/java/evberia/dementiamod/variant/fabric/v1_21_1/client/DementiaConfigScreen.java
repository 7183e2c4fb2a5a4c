/*
 * Builds an in-game settings screen that edits a DementiaConfig draft: one toggle for whether
 * everyone is affected by default, seven percentage sliders for the event chances, and Reset,
 * Cancel and Save buttons. Widgets write straight into the draft fields through lambdas. Only Save
 * hands the draft to MinecraftDementia.applyConfig, and Cancel and Save both then return to the
 * parent screen through method_25419. Reset opens a new screen over a fresh default DementiaConfig
 * with the same parent, so nothing is applied until Save.
 */
package evberia.dementiamod.variant.fabric.v1_21_1.client;

import evberia.dementiamod.variant.fabric.v1_21_1.DementiaConfig;
import evberia.dementiamod.variant.fabric.v1_21_1.MinecraftDementia;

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
     * Upper bound on the width of the rows and the button strip; narrower windows get their width
     * minus a 10-pixel margin on each side.
     */
    private static final int MAX_CONTENT_WIDTH = 310;

    private final class_437 parent;
    /**
     * Mutable config that every widget on this screen edits in place, passed whole to applyConfig
     * on Save.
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
        // Layout example: a 400x240 window gives contentWidth 310 and left 45. buttonY is 212, and
        // (212-30)/8 = 22 lies inside the 20..24 clamp, so rowHeight is 22. The eight rows then
        // start at 212 - 176 = 36, just under the title drawn at y 15.
        int contentWidth = Math.min(MAX_CONTENT_WIDTH, this.field_22789 - 20);
        int left = (this.field_22789 - contentWidth) / 2;
        int buttonY = this.field_22790 - 28;
        int rowHeight = Math.min(24, Math.max(20, (buttonY - 30) / 8));
        int firstRowY = buttonY - rowHeight * 8;

        // The toggle flips the draft flag first, then rebuilds its own label so the shown
        // true/false value matches the new state.
        this.method_37063(class_4185.method_46430(this.defaultPlayersMessage(), button -> {
            this.draft.everyoneAffectedByDefault = !this.draft.everyoneAffectedByDefault;
            button.method_25355(this.defaultPlayersMessage());
        }).method_46434(left, firstRowY, contentWidth, 20).method_46431());

        this.addChance(left, firstRowY + rowHeight, contentWidth, "option.minecraftdementia.mined_block_restore", this.draft.minedBlockRestoreChance, value -> this.draft.minedBlockRestoreChance = (float) value);
        this.addChance(left, firstRowY + rowHeight * 2, contentWidth, "option.minecraftdementia.placed_block_undo", this.draft.placedBlockUndoChance, value -> this.draft.placedBlockUndoChance = (float) value);
        this.addChance(left, firstRowY + rowHeight * 3, contentWidth, "option.minecraftdementia.inventory_stack_move", this.draft.inventoryStackMoveChance, value -> this.draft.inventoryStackMoveChance = (float) value);
        this.addChance(left, firstRowY + rowHeight * 4, contentWidth, "option.minecraftdementia.container_item_return", this.draft.containerItemReturnChance, value -> this.draft.containerItemReturnChance = (float) value);
        this.addChance(left, firstRowY + rowHeight * 5, contentWidth, "option.minecraftdementia.advancement_forget", this.draft.advancementForgetChance, value -> this.draft.advancementForgetChance = (float) value);
        this.addChance(left, firstRowY + rowHeight * 6, contentWidth, "option.minecraftdementia.random_block_self_mine", this.draft.randomBlockSelfMineChance, value -> this.draft.randomBlockSelfMineChance = (float) value);
        this.addChance(left, firstRowY + rowHeight * 7, contentWidth, "option.minecraftdementia.killed_mob_respawn", this.draft.killedMobRespawnBehindChance, value -> this.draft.killedMobRespawnBehindChance = (float) value);

        int gap = 5;
        // Three equal buttons with two 5-pixel gaps; with contentWidth 310 each is 100 wide, at x
        // offsets 0, 105 and 210 from left.
        int buttonWidth = (contentWidth - gap * 2) / 3;
        this.method_37063(class_4185.method_46430(class_2561.method_43471("controls.reset"), button -> showScreen(new DementiaConfigScreen(this.parent, new DementiaConfig())))
                .method_46434(left, buttonY, buttonWidth, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.cancel"), button -> this.method_25419())
                .method_46434(left + buttonWidth + gap, buttonY, buttonWidth, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.minecraftdementia.save"), button -> {
            MinecraftDementia.applyConfig(this.draft);
            this.method_25419();
        }).method_46434(left + (buttonWidth + gap) * 2, buttonY, buttonWidth, 20).method_46431());
    }

    /**
     * Each slider gets its starting value and a setter that narrows the slider's double back to
     * the draft's float field.
     */
    private void addChance(int x, int y, int width, String translationKey, double value, DoubleConsumer setter) {
        this.method_37063(new ChanceSlider(x, y, width, class_2561.method_43471(translationKey), value, setter));
    }

    private class_2561 defaultPlayersMessage() {
        String valueKey = this.draft.everyoneAffectedByDefault ? "value.minecraftdementia.true" : "value.minecraftdementia.false";
        return class_2561.method_43471("option.minecraftdementia.everyone_affected_by_default")
                .method_27693(": ").method_10852(class_2561.method_43471(valueKey));
    }

    @Override
    public void method_25419() {
        showScreen(this.parent);
    }

    private static void showScreen(class_437 screen) {
        class_310.method_1551().method_1507(screen);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        // The title is drawn after the superclass pass, centred horizontally at y 15 in opaque
        // white.
        graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 15, 0xFFFFFFFF);
    }

    /**
     * Slider whose value field_22753 is shown as a percentage label and handed to the setter
     * whenever method_25344 runs.
     */
    private static final class ChanceSlider extends class_357 {
        private final class_2561 label;
        private final DoubleConsumer setter;

        private ChanceSlider(int x, int y, int width, class_2561 label, double value, DoubleConsumer setter) {
            super(x, y, width, 20, class_2561.method_43473(), value);
            this.label = label;
            this.setter = setter;
            // The base constructor was given an empty message; this call writes the real label now
            // that label is set.
            this.method_25346();
        }

        @Override
        protected void method_25346() {
            // Locale.ROOT keeps a dot as the decimal separator; a value of 0.2 renders as "20.0%"
            // and 0.005 as "0.5%".
            this.method_25355(this.label.method_27661()
                    .method_27693(": ")
                    .method_27693(String.format(Locale.ROOT, "%.1f%%", this.field_22753 * 100.0)));
        }

        @Override
        protected void method_25344() {
            // Writes the current slider value into the draft only; nothing reaches the live config
            // until Save.
            this.setter.accept(this.field_22753);
        }
    }
}
