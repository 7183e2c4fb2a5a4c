/*
 * Client screen that edits a working config: one toggle for the default-affected flag, seven
 * percentage sliders, and Reset, Cancel and Save buttons. The controls write straight into the
 * draft, which reaches the mod only when Save passes it to MinecraftDementia.applyConfig. Cancel,
 * Save and Escape all go through onClose back to the parent screen. Reset swaps in a new screen
 * built around a newly constructed config. All positions are recomputed in init from the current
 * screen size.
 */
package evberia.dementiamod.variant.neoforge.v1_21_1.client;

import evberia.dementiamod.variant.neoforge.v1_21_1.DementiaConfig;
import evberia.dementiamod.variant.neoforge.v1_21_1.MinecraftDementia;

import java.util.Locale;
import java.util.function.DoubleConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class DementiaConfigScreen extends Screen {
    private static final int MAX_CONTENT_WIDTH = 310;

    private final Screen parent;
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
        // This keeps at least a 10 px margin on each side: at width 400 the content is 310 wide
        // and starts at x 45.
        int contentWidth = Math.min(MAX_CONTENT_WIDTH, width - 20);
        int left = (width - contentWidth) / 2;
        int buttonY = height - 28;
        // Eight rows (the toggle and seven sliders) stack upward from the button row, with the
        // step clamped to 20..24 so the 20 px widgets never overlap. At height 240, buttonY is
        // 212, (212 - 30) / 8 = 22, and the first row sits at 212 - 176 = 36.
        int rowStep = Math.min(24, Math.max(20, (buttonY - 30) / 8));
        int firstRowY = buttonY - rowStep * 8;

        addRenderableWidget(Button.builder(defaultPlayersMessage(), button -> {
            // The label is built from the draft, so it is rebuilt after each flip.
            draft.everyoneAffectedByDefault = !draft.everyoneAffectedByDefault;
            button.setMessage(defaultPlayersMessage());
        }).bounds(left, firstRowY, contentWidth, 20).build());

        // Each setter narrows the slider's double back to the float field in the draft.
        addChance(left, firstRowY + rowStep, contentWidth, "option.minecraftdementia.mined_block_restore", draft.minedBlockRestoreChance, value -> draft.minedBlockRestoreChance = (float) value);
        addChance(left, firstRowY + rowStep * 2, contentWidth, "option.minecraftdementia.placed_block_undo", draft.placedBlockUndoChance, value -> draft.placedBlockUndoChance = (float) value);
        addChance(left, firstRowY + rowStep * 3, contentWidth, "option.minecraftdementia.inventory_stack_move", draft.inventoryStackMoveChance, value -> draft.inventoryStackMoveChance = (float) value);
        addChance(left, firstRowY + rowStep * 4, contentWidth, "option.minecraftdementia.container_item_return", draft.containerItemReturnChance, value -> draft.containerItemReturnChance = (float) value);
        addChance(left, firstRowY + rowStep * 5, contentWidth, "option.minecraftdementia.advancement_forget", draft.advancementForgetChance, value -> draft.advancementForgetChance = (float) value);
        addChance(left, firstRowY + rowStep * 6, contentWidth, "option.minecraftdementia.random_block_self_mine", draft.randomBlockSelfMineChance, value -> draft.randomBlockSelfMineChance = (float) value);
        addChance(left, firstRowY + rowStep * 7, contentWidth, "option.minecraftdementia.killed_mob_respawn", draft.killedMobRespawnBehindChance, value -> draft.killedMobRespawnBehindChance = (float) value);

        int gap = 5;
        // Three buttons with two 5 px gaps: at content width 310 each is 100 wide, placed at left,
        // left + 105 and left + 210.
        int buttonWidth = (contentWidth - gap * 2) / 3;
        // The parent is handed on, so closing the rebuilt screen still returns to the original
        // caller.
        addRenderableWidget(Button.builder(Component.translatable("controls.reset"), button -> minecraft.setScreen(new DementiaConfigScreen(parent, new DementiaConfig()))).bounds(left, buttonY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose()).bounds(left + buttonWidth + gap, buttonY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.minecraftdementia.save"), button -> {
            // Applied before closing, so the parent screen appears with the new values already in
            // effect.
            MinecraftDementia.applyConfig(draft);
            onClose();
        }).bounds(left + (buttonWidth + gap) * 2, buttonY, buttonWidth, 20).build());
    }

    /**
     * The chance becomes the slider's starting position; AbstractSliderButton works on 0..1, the
     * same range the chances are clamped to.
     */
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
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Drawn after super.render so the title sits above the background and widgets, centered 15
        // px from the top in white.
        graphics.drawCenteredString(font, title, width / 2, 15, 0xFFFFFF);
    }

    /**
     * Shows its label with the value as a percentage and reports each change through its setter.
     */
    private static final class ChanceSlider extends AbstractSliderButton {
        private final Component label;
        private final DoubleConsumer setter;

        private ChanceSlider(int x, int y, int width, Component label, double value, DoubleConsumer setter) {
            super(x, y, width, 20, Component.empty(), value);
            this.label = label;
            this.setter = setter;
            // Needed because the superclass was given an empty message; without it the slider
            // would start blank until first moved.
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Locale.ROOT keeps the decimal point fixed whatever the player's locale; 0.2 shows as
            // "20.0%" and 0.01 as "1.0%".
            setMessage(label.copy()
                    .append(": ")
                    .append(String.format(Locale.ROOT, "%.1f%%", value * 100.0D)));
        }

        @Override
        protected void applyValue() {
            // AbstractSliderButton calls this whenever the value changes, so the draft follows the
            // slider live.
            setter.accept(value);
        }
    }
}
