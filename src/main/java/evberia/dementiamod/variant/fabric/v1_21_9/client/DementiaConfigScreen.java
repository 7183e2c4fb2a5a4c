/*
 * Lets the user edit a DementiaConfig draft taken from MinecraftDementia.getConfigSnapshot().
 * method_25426 lays out eight rows above three bottom buttons: one toggle and seven ChanceSlider
 * rows, each writing into the draft through a DoubleConsumer. Only the save button passes the
 * draft to MinecraftDementia.applyConfig. Reset opens a new screen on a fresh DementiaConfig with
 * the same parent, and both cancel and save end in method_25419, which shows the parent again.
 */
package evberia.dementiamod.variant.fabric.v1_21_9.client;

import evberia.dementiamod.variant.fabric.v1_21_9.DementiaConfig;
import evberia.dementiamod.variant.fabric.v1_21_9.MinecraftDementia;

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
     * Every edit from the toggle and sliders lands here; the draft reaches MinecraftDementia only
     * through applyConfig in the save handler.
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
        // Example with field_22789 = 400 and field_22790 = 240: contentWidth = min(310, 380) =
        // 310, left = 45, buttonY = 212, rowStep = min(24, max(20, 182 / 8 = 22)) = 22, firstRowY
        // = 212 - 176 = 36, so the eight rows start at 36, 58 … 190.
        int contentWidth = Math.min(MAX_CONTENT_WIDTH, this.field_22789 - 20);
        int left = (this.field_22789 - contentWidth) / 2;
        int buttonY = this.field_22790 - 28;
        // Eight steps share the space between y = 30 and the buttons, but the step is clamped to
        // 20..24. On a short window the first row can start above 30, and on a tall one the rows
        // stay packed just above buttonY.
        int rowStep = Math.min(24, Math.max(20, (buttonY - 30) / 8));
        int firstRowY = buttonY - rowStep * 8;

        // The flag is flipped before the label is rebuilt, because defaultPlayersMessage reads the
        // flag when it is called.
        this.method_37063(class_4185.method_46430(defaultPlayersMessage(), button -> {
            this.draft.everyoneAffectedByDefault = !this.draft.everyoneAffectedByDefault;
            button.method_25355(defaultPlayersMessage());
        }).method_46434(left, firstRowY, contentWidth, 20).method_46431());

        // Rows one to seven each start at the draft's current chance and narrow the slider's
        // double to float when writing back.
        addChance(left, firstRowY + rowStep, contentWidth, "option.minecraftdementia.mined_block_restore",
            this.draft.minedBlockRestoreChance, value -> this.draft.minedBlockRestoreChance = (float) value);
        addChance(left, firstRowY + rowStep * 2, contentWidth, "option.minecraftdementia.placed_block_undo",
            this.draft.placedBlockUndoChance, value -> this.draft.placedBlockUndoChance = (float) value);
        addChance(left, firstRowY + rowStep * 3, contentWidth, "option.minecraftdementia.inventory_stack_move",
            this.draft.inventoryStackMoveChance, value -> this.draft.inventoryStackMoveChance = (float) value);
        addChance(left, firstRowY + rowStep * 4, contentWidth, "option.minecraftdementia.container_item_return",
            this.draft.containerItemReturnChance, value -> this.draft.containerItemReturnChance = (float) value);
        addChance(left, firstRowY + rowStep * 5, contentWidth, "option.minecraftdementia.advancement_forget",
            this.draft.advancementForgetChance, value -> this.draft.advancementForgetChance = (float) value);
        addChance(left, firstRowY + rowStep * 6, contentWidth, "option.minecraftdementia.random_block_self_mine",
            this.draft.randomBlockSelfMineChance, value -> this.draft.randomBlockSelfMineChance = (float) value);
        addChance(left, firstRowY + rowStep * 7, contentWidth, "option.minecraftdementia.killed_mob_respawn",
            this.draft.killedMobRespawnBehindChance, value -> this.draft.killedMobRespawnBehindChance = (float) value);

        int gap = 5;
        // Three equal widths with two 5-wide gaps: with contentWidth 310 each is (310 - 10) / 3 =
        // 100, placed at left, left + 105 and left + 210.
        int buttonWidth = (contentWidth - gap * 2) / 3;
        // The current draft is dropped, and the new screen's defaults are applied only if save is
        // pressed there.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("controls.reset"), button ->
            showScreen(new DementiaConfigScreen(this.parent, new DementiaConfig()))).method_46434(left, buttonY, buttonWidth, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.cancel"), button -> this.method_25419())
            .method_46434(left + buttonWidth + gap, buttonY, buttonWidth, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.minecraftdementia.save"), button -> {
            MinecraftDementia.applyConfig(this.draft);
            this.method_25419();
        }).method_46434(left + (buttonWidth + gap) * 2, buttonY, buttonWidth, 20).method_46431());
    }

    private void addChance(int x, int y, int width, String translationKey, double value, DoubleConsumer setter) {
        this.method_37063(new ChanceSlider(x, y, width, class_2561.method_43471(translationKey), value, setter));
    }

    private class_2561 defaultPlayersMessage() {
        String valueKey = this.draft.everyoneAffectedByDefault ? "value.minecraftdementia.true" : "value.minecraftdementia.false";
        return class_2561.method_43471("option.minecraftdementia.everyone_affected_by_default")
            .method_27693(": ")
            .method_10852(class_2561.method_43471(valueKey));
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
        graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 15, -1);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    private static final class ChanceSlider extends class_357 {
        private final class_2561 label;
        private final DoubleConsumer setter;

        private ChanceSlider(int x, int y, int width, class_2561 label, double value, DoubleConsumer setter) {
            super(x, y, width, 20, class_2561.method_43473(), value);
            this.label = label;
            this.setter = setter;
            // Called only after label is assigned, because the superclass constructor runs first
            // and label would still be null there; this sets the first text from the starting
            // value.
            this.method_25346();
        }

        @Override
        protected void method_25346() {
            // Locale.ROOT keeps the decimal separator a dot in every locale, so 0.2 shows as
            // "20.0%" and 0.01 as "1.0%".
            this.method_25355(this.label.method_27661().method_27693(": ")
                .method_27693(String.format(Locale.ROOT, "%.1f%%", this.field_22753 * 100.0D)));
        }

        @Override
        protected void method_25344() {
            this.setter.accept(this.field_22753);
        }
    }
}
