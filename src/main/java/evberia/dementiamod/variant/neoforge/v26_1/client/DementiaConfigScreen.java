/*
 * Edits a draft of the config. The public constructor takes a snapshot from MinecraftDementia, and
 * the widgets write straight into that draft. Only Save passes the draft to applyConfig. Cancel
 * returns to the parent screen, dropping the draft. Reset opens a fresh screen whose draft holds
 * the default values. The layout is a boolean toggle row, seven chance slider rows, and a bottom
 * row of three equal buttons.
 */
package evberia.dementiamod.variant.neoforge.v26_1.client;

import evberia.dementiamod.variant.neoforge.v26_1.DementiaConfig;
import evberia.dementiamod.variant.neoforge.v26_1.MinecraftDementia;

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
     * Changed in place by every widget; it affects nothing until Save hands it to applyConfig.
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
        // Content is capped at 310 px and keeps at least 10 px margin on each side. For example,
        // width 400 gives contentWidth 310 and left 45.
        int contentWidth = Math.min(MAX_CONTENT_WIDTH, this.width - 20);
        int left = (this.width - contentWidth) / 2;
        int buttonY = this.height - 28;
        // Eight rows (toggle plus seven sliders) are stacked upward from the buttons, with spacing
        // clamped to 20–24 px. For example, height 240 gives buttonY 212, rowStep 182/8 = 22 and
        // firstRowY 36, so the last row ends at 210, just above the buttons.
        int rowStep = Math.min(24, Math.max(20, (buttonY - 30) / 8));
        int firstRowY = buttonY - rowStep * 8;

        addRenderableWidget(Button.builder(defaultPlayersMessage(), button -> {
            // Flips the draft flag and rebuilds the label, because the button text is not bound to
            // the field.
            draft.everyoneAffectedByDefault = !draft.everyoneAffectedByDefault;
            button.setMessage(defaultPlayersMessage());
        }).bounds(left, firstRowY, contentWidth, 20).build());

        // Each slider starts from the draft's float as a 0..1 double, and its setter narrows the
        // value back to float on every change.
        addChance(left, firstRowY + rowStep, contentWidth, "option.minecraftdementia.mined_block_restore", draft.minedBlockRestoreChance,
                value -> draft.minedBlockRestoreChance = (float) value);
        addChance(left, firstRowY + rowStep * 2, contentWidth, "option.minecraftdementia.placed_block_undo", draft.placedBlockUndoChance,
                value -> draft.placedBlockUndoChance = (float) value);
        addChance(left, firstRowY + rowStep * 3, contentWidth, "option.minecraftdementia.inventory_stack_move", draft.inventoryStackMoveChance,
                value -> draft.inventoryStackMoveChance = (float) value);
        addChance(left, firstRowY + rowStep * 4, contentWidth, "option.minecraftdementia.container_item_return", draft.containerItemReturnChance,
                value -> draft.containerItemReturnChance = (float) value);
        addChance(left, firstRowY + rowStep * 5, contentWidth, "option.minecraftdementia.advancement_forget", draft.advancementForgetChance,
                value -> draft.advancementForgetChance = (float) value);
        addChance(left, firstRowY + rowStep * 6, contentWidth, "option.minecraftdementia.random_block_self_mine", draft.randomBlockSelfMineChance,
                value -> draft.randomBlockSelfMineChance = (float) value);
        addChance(left, firstRowY + rowStep * 7, contentWidth, "option.minecraftdementia.killed_mob_respawn", draft.killedMobRespawnBehindChance,
                value -> draft.killedMobRespawnBehindChance = (float) value);

        int gap = 5;
        // Three buttons share the width around two 5 px gaps. For example, 310 gives (310 − 10) /
        // 3 = 100 px each.
        int buttonWidth = (contentWidth - gap * 2) / 3;

        // Replaces this screen with a new one holding a default draft and the same parent, so
        // Reset alone saves nothing.
        addRenderableWidget(Button.builder(Component.translatable("controls.reset"),
                button -> showScreen(new DementiaConfigScreen(parent, new DementiaConfig())))
                .bounds(left, buttonY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"),
                button -> onClose()).bounds(left + buttonWidth + gap, buttonY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.minecraftdementia.save"), button -> {
            // Applied before closing, so the parent screen sees the new config.
            MinecraftDementia.applyConfig(draft);
            onClose();
        }).bounds(left + (buttonWidth + gap) * 2, buttonY, buttonWidth, 20).build());
    }

    private void addChance(int x, int y, int width, String translationKey, double value, DoubleConsumer setter) {
        addRenderableWidget(new ChanceSlider(x, y, width, Component.translatable(translationKey), value, setter));
    }

    private Component defaultPlayersMessage() {
        String valueKey = draft.everyoneAffectedByDefault
                ? "value.minecraftdementia.true"
                : "value.minecraftdementia.false";
        return Component.translatable("option.minecraftdementia.everyone_affected_by_default")
                .append(": ")
                .append(Component.translatable(valueKey));
    }

    @Override
    public void onClose() {
        showScreen(parent);
    }

    private static void showScreen(Screen screen) {
        Minecraft.getInstance().setScreen(screen);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The title is drawn 15 px from the top, above the first row, before the widgets render.
        graphics.centeredText(this.font, this.title, this.width / 2, 15, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Slider whose value stays in 0..1, shown as a percentage and pushed into the draft through
     * the setter each time it changes.
     */
    private static final class ChanceSlider extends AbstractSliderButton {
        private final Component label;
        private final DoubleConsumer setter;

        private ChanceSlider(int x, int y, int width, Component label, double value, DoubleConsumer setter) {
            super(x, y, width, 20, Component.empty(), value);
            this.label = label;
            this.setter = setter;
            // The superclass receives an empty message, so the label is built here once the label
            // field is set.
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Locale.ROOT keeps a dot as the decimal separator. For example, 0.25 displays as
            // "Name: 25.0%".
            setMessage(label.copy().append(": ").append(String.format(Locale.ROOT, "%.1f%%", this.value * 100.0)));
        }

        @Override
        protected void applyValue() {
            setter.accept(this.value);
        }
    }
}
