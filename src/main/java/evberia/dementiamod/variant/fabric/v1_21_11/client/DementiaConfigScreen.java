/*
 * Builds a settings screen that edits a draft config: one toggle for whether everyone is affected
 * by default, seven chance sliders, and Reset, Cancel and Save buttons along the bottom. The
 * toggle and slider callbacks write straight into the draft. Only Save hands the draft to
 * MinecraftDementia.applyConfig, and both Save and Cancel go back to the parent screen through
 * method_25419. Reset swaps in a new screen built on a freshly constructed DementiaConfig and
 * keeps the same parent. The layout is recomputed in method_25426 from the current screen size.
 */
package evberia.dementiamod.variant.fabric.v1_21_11.client;

import evberia.dementiamod.variant.fabric.v1_21_11.DementiaConfig;
import evberia.dementiamod.variant.fabric.v1_21_11.MinecraftDementia;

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
     * This is the widest the widgets may grow; on narrower screens they keep a 10-pixel margin on
     * each side instead.
     */
    private static final int MAX_CONTENT_WIDTH = 310;

    private final class_437 parent;
    /**
     * Every widget callback edits this object in place, and nothing outside this screen receives
     * the edits until Save.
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
        // For example, width 400 gives contentWidth 310 and left 45, while width 250 gives
        // contentWidth 230 and left 10.
        int contentWidth = Math.min(MAX_CONTENT_WIDTH, this.field_22789 - 20);
        int left = (this.field_22789 - contentWidth) / 2;

        int buttonY = this.field_22790 - 28;
        // Eight rows (the toggle plus seven sliders) sit above the bottom buttons. The step is the
        // space above buttonY, less 30 for the title, split eight ways and clamped to 20..24 so
        // the 20-pixel widgets never overlap. At height 240, buttonY is 212 and (212-30)/8 gives
        // 22, so the rows start at 212-176 = 36.
        int rowStep = Math.min(24, Math.max(20, (buttonY - 30) / 8));
        int firstRowY = buttonY - rowStep * 8;

        this.method_37063(class_4185.method_46430(defaultPlayersMessage(), button -> {
                    // Flips the draft flag and then rebuilds the label, because the button text is
                    // fixed when the button is created.
                    this.draft.everyoneAffectedByDefault = !this.draft.everyoneAffectedByDefault;
                    button.method_25355(defaultPlayersMessage());
                })
                .method_46434(left, firstRowY, contentWidth, 20)
                .method_46431());

        // Each slider starts at the draft's current chance, and its setter narrows the slider's
        // double back into the matching float field.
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
        // Three equal buttons are separated by two 5-pixel gaps; with contentWidth 310, each is
        // 100 wide at offsets 0, 105 and 210 from left.
        int buttonWidth = (contentWidth - gap * 2) / 3;
        // A new screen instance is needed because the draft field is final. Its parent stays the
        // original one, so Cancel after Reset still returns there and nothing is applied until
        // Save.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("controls.reset"),
                        button -> showScreen(new DementiaConfigScreen(this.parent, new DementiaConfig())))
                .method_46434(left, buttonY, buttonWidth, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.cancel"), button -> this.method_25419())
                .method_46434(left + buttonWidth + gap, buttonY, buttonWidth, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.minecraftdementia.save"), button -> {
                    // The draft is applied before this screen is closed.
                    MinecraftDementia.applyConfig(this.draft);
                    this.method_25419();
                })
                .method_46434(left + (buttonWidth + gap) * 2, buttonY, buttonWidth, 20)
                .method_46431());
    }

    private void addChance(int x, int y, int width, String translationKey, double value, DoubleConsumer setter) {
        this.method_37063(new ChanceSlider(x, y, width, class_2561.method_43471(translationKey), value, setter));
    }

    /**
     * Produces "<option>: <true or false>" from translation keys, reading the draft flag at the
     * time of the call.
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
     * Cancel and Save both end here; it never touches the draft, so leaving without Save discards
     * the edits.
     */
    @Override
    public void method_25419() {
        showScreen(this.parent);
    }

    private static void showScreen(class_437 screen) {
        class_310.method_1551().method_1507(screen);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTicks) {
        // Draws field_22785 at half the screen width and y 15, before super draws the widgets.
        graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 15, -1);
        super.method_25394(graphics, mouseX, mouseY, partialTicks);
    }

    /**
     * A slider that shows field_22753 as a percentage and forwards it to a setter, rebuilding its
     * text from the label each time method_25346 runs.
     */
    private static final class ChanceSlider extends class_357 {
        private final class_2561 label;
        private final DoubleConsumer setter;

        private ChanceSlider(int x, int y, int width, class_2561 label, double value, DoubleConsumer setter) {
            // Starts with an empty message, which the method_25346 call below replaces once the
            // fields are set.
            super(x, y, width, 20, class_2561.method_43473(), value);
            this.label = label;
            this.setter = setter;
            // This call must come after label is assigned, since method_25346 reads it.
            this.method_25346();
        }

        @Override
        protected void method_25346() {
            // For example, value 0.2 shows as "label: 20.0%"; Locale.ROOT keeps the decimal point
            // a dot in every locale.
            this.method_25355(this.label.method_27661()
                    .method_27693(": ")
                    .method_27693(String.format(Locale.ROOT, "%.1f%%", this.field_22753 * 100.0)));
        }

        @Override
        protected void method_25344() {
            // Passes the raw double, so the draft gets the same value the text shows, at full
            // precision until the setter's float cast.
            this.setter.accept(this.field_22753);
        }
    }
}
