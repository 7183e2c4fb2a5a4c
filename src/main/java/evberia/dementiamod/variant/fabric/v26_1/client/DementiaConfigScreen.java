/*
 * Settings screen that edits a DementiaConfig draft with one toggle button and seven percentage
 * sliders, each writing straight into a draft field as it changes. Layout is computed in init from
 * the current screen size, so widgets are rebuilt at new positions whenever the screen is
 * initialised again. Save hands the draft to MinecraftDementia.applyConfig and returns to the
 * parent screen. Cancel returns without calling applyConfig. Reset opens a fresh screen on a
 * default-valued config that still needs Save to take effect.
 */
package evberia.dementiamod.variant.fabric.v26_1.client;

import evberia.dementiamod.variant.fabric.v26_1.DementiaConfig;
import evberia.dementiamod.variant.fabric.v26_1.MinecraftDementia;

import java.util.Locale;
import java.util.function.DoubleConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class DementiaConfigScreen extends Screen {
    private static final int MAX_CONTENT_WIDTH = 310;

    private final Screen parent;
    /**
     * Every widget callback writes into this object, and nothing reaches MinecraftDementia until
     * Save passes it to applyConfig.
     */
    private final DementiaConfig draft;

    public DementiaConfigScreen(Screen parent) {
        this(parent, MinecraftDementia.getConfigSnapshot());
    }

    private DementiaConfigScreen(Screen parent, DementiaConfig draft) {
        super(Component.translatable("screen.minecraftdementia.config"));
        this.parent = parent;
        this.draft = draft;
    }

    @Override
    protected void init() {
        int contentWidth = Math.min(MAX_CONTENT_WIDTH, this.width - 20);
        int left = (this.width - contentWidth) / 2;
        int buttonY = this.height - 28;
        // Eight rows (the toggle plus seven sliders) sit directly above the bottom buttons, with
        // spacing clamped to 20..24 so 20-pixel widgets never overlap. For a 240-high screen,
        // buttonY is 212, (212 - 30) / 8 = 22, and the first row lands at 212 - 176 = 36.
        int rowStep = Math.min(24, Math.max(20, (buttonY - 30) / 8));
        int firstRowY = buttonY - rowStep * 8;

        this.addRenderableWidget(Button.builder(this.defaultPlayersMessage(), button -> {
            this.draft.everyoneAffectedByDefault = !this.draft.everyoneAffectedByDefault;
            // The button label is not recomputed on its own, so it is rebuilt after the flag
            // flips.
            button.setMessage(this.defaultPlayersMessage());
        }).bounds(left, firstRowY, contentWidth, 20).build());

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
        // Three equal buttons are separated by two 5-pixel gaps, so a 310-wide column gives (310 -
        // 10) / 3 = 100 pixels each.
        int buttonWidth = (contentWidth - gap * 2) / 3;
        // Reset keeps the same parent, so the way back to the previous screen survives the swap.
        this.addRenderableWidget(Button.builder(Component.translatable("controls.reset"),
                        button -> showScreen(new DementiaConfigScreen(this.parent, new DementiaConfig())))
                .bounds(left, buttonY, buttonWidth, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> this.onClose())
                .bounds(left + buttonWidth + gap, buttonY, buttonWidth, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.translatable("screen.minecraftdementia.save"), button -> {
                    MinecraftDementia.applyConfig(this.draft);
                    this.onClose();
                })
                .bounds(left + (buttonWidth + gap) * 2, buttonY, buttonWidth, 20)
                .build());
    }

    /**
     * Each option supplies only its row, translation key, starting chance and the setter that
     * stores the slider value into the draft as a float.
     */
    private void addChance(
            int x,
            int y,
            int width,
            String translationKey,
            double value,
            DoubleConsumer setter
    ) {
        this.addRenderableWidget(new ChanceSlider(x, y, width, Component.translatable(translationKey), value, setter));
    }

    private Component defaultPlayersMessage() {
        String valueKey = this.draft.everyoneAffectedByDefault
                ? "value.minecraftdementia.true"
                : "value.minecraftdementia.false";
        return Component.translatable("option.minecraftdementia.everyone_affected_by_default")
                .append(": ")
                .append(Component.translatable(valueKey));
    }

    /**
     * Reached through Cancel, after Save, and through the base screen's own close handling, so
     * every exit shows the parent screen.
     */
    @Override
    public void onClose() {
        showScreen(this.parent);
    }

    private static void showScreen(Screen screen) {
        Minecraft.getInstance().setScreen(screen);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The title is drawn first, centred at y 15 in opaque white, and then the superclass
        // renders the widgets.
        graphics.centeredText(this.font, this.title, this.width / 2, 15, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private static final class ChanceSlider extends AbstractSliderButton {
        private final Component label;
        private final DoubleConsumer setter;

        private ChanceSlider(int x, int y, int width, Component label, double value, DoubleConsumer setter) {
            // The base gets an empty message because label is not assigned until after super
            // returns, so updateMessage builds the real text once the fields are set.
            super(x, y, width, 20, Component.empty(), value);
            this.label = label;
            this.setter = setter;
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Locale.ROOT keeps a dot as the decimal separator in every locale, so a value of 0.2
            // reads as the label followed by 20.0%.
            this.setMessage(this.label.copy()
                    .append(": ")
                    .append(String.format(Locale.ROOT, "%.1f%%", this.value * 100.0)));
        }

        @Override
        protected void applyValue() {
            // The slider value already lies within 0.0 to 1.0, so the draft receives a chance in
            // range without further clamping.
            this.setter.accept(this.value);
        }
    }
}
