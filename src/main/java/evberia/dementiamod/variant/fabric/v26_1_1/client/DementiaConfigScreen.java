/*
 * Options screen that edits a DementiaConfig draft taken from
 * MinecraftDementia.getConfigSnapshot(): the toggle button and seven percentage sliders write
 * straight into that draft as the player changes them. Nothing reaches MinecraftDementia until
 * Save, which hands the draft to applyConfig and returns to the parent screen. Cancel returns
 * without applying. Reset reopens the screen on a freshly constructed DementiaConfig with the same
 * parent, so earlier unsaved edits are dropped.
 */
package evberia.dementiamod.variant.fabric.v26_1_1.client;

import evberia.dementiamod.variant.fabric.v26_1_1.DementiaConfig;
import evberia.dementiamod.variant.fabric.v26_1_1.MinecraftDementia;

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
     * Mutable config that the widgets edit; it is handed to MinecraftDementia only when Save is
     * pressed.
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
        // Layout example for a 400x240 window: contentWidth is min(310, 380) = 310 and left is 45;
        // buttonY is 212; rowStep is min(24, max(20, 182 / 8 = 22)) = 22; firstRowY is 212 - 176 =
        // 36, so the eight 20-pixel rows span y 36 to 210, just above the bottom buttons and below
        // the title at y 15.
        int contentWidth = Math.min(MAX_CONTENT_WIDTH, this.width - 20);
        int left = (this.width - contentWidth) / 2;
        int buttonY = this.height - 28;
        // Row spacing is clamped to 20..24, so on a short window the rows keep 20-pixel spacing
        // and the top rows can rise into the title area or off the screen.
        int rowStep = Math.min(24, Math.max(20, (buttonY - 30) / 8));
        int firstRowY = buttonY - rowStep * 8;

        // Flips the draft's default flag and then refreshes the label, because the button text is
        // built once from the draft and does not follow it on its own.
        this.addRenderableWidget(Button.builder(defaultPlayersMessage(), button -> {
            draft.everyoneAffectedByDefault = !draft.everyoneAffectedByDefault;
            button.setMessage(defaultPlayersMessage());
        }).bounds(left, firstRowY, contentWidth, 20).build());
        addChance(left, firstRowY + rowStep, contentWidth, "option.minecraftdementia.mined_block_restore", draft.minedBlockRestoreChance, value -> draft.minedBlockRestoreChance = (float) value);
        addChance(left, firstRowY + rowStep * 2, contentWidth, "option.minecraftdementia.placed_block_undo", draft.placedBlockUndoChance, value -> draft.placedBlockUndoChance = (float) value);
        addChance(left, firstRowY + rowStep * 3, contentWidth, "option.minecraftdementia.inventory_stack_move", draft.inventoryStackMoveChance, value -> draft.inventoryStackMoveChance = (float) value);
        addChance(left, firstRowY + rowStep * 4, contentWidth, "option.minecraftdementia.container_item_return", draft.containerItemReturnChance, value -> draft.containerItemReturnChance = (float) value);
        addChance(left, firstRowY + rowStep * 5, contentWidth, "option.minecraftdementia.advancement_forget", draft.advancementForgetChance, value -> draft.advancementForgetChance = (float) value);
        addChance(left, firstRowY + rowStep * 6, contentWidth, "option.minecraftdementia.random_block_self_mine", draft.randomBlockSelfMineChance, value -> draft.randomBlockSelfMineChance = (float) value);
        addChance(left, firstRowY + rowStep * 7, contentWidth, "option.minecraftdementia.killed_mob_respawn", draft.killedMobRespawnBehindChance, value -> draft.killedMobRespawnBehindChance = (float) value);

        int gap = 5;
        // Three equal buttons share the width with two 5-pixel gaps; for a width of 310 that is
        // (310 - 10) / 3 = 100 each.
        int buttonWidth = (contentWidth - gap * 2) / 3;
        this.addRenderableWidget(Button.builder(Component.translatable("controls.reset"),
                button -> showScreen(new DementiaConfigScreen(parent, new DementiaConfig())))
                .bounds(left, buttonY, buttonWidth, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(left + buttonWidth + gap, buttonY, buttonWidth, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.translatable("screen.minecraftdementia.save"), button -> {
                    MinecraftDementia.applyConfig(draft);
                    onClose();
                })
                .bounds(left + (buttonWidth + gap) * 2, buttonY, buttonWidth, 20)
                .build());
    }

    private void addChance(
            int x,
            int y,
            int width,
            String translationKey,
            double value,
            DoubleConsumer setter) {
        this.addRenderableWidget(new ChanceSlider(x, y, width, Component.translatable(translationKey), value, setter));
    }

    private Component defaultPlayersMessage() {
        String valueKey = draft.everyoneAffectedByDefault
                ? "value.minecraftdementia.true"
                : "value.minecraftdementia.false";
        return Component.translatable("option.minecraftdementia.everyone_affected_by_default")
                .append(": ")
                .append(Component.translatable(valueKey));
    }

    /**
     * Cancel and Save both finish here, going back to the screen this one was opened from.
     */
    @Override
    public void onClose() {
        showScreen(parent);
    }

    private static void showScreen(Screen screen) {
        Minecraft.getInstance().setScreen(screen);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Draws the title first, then lets the superclass add the widgets' render state.
        graphics.centeredText(font, title, width / 2, 15, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private static final class ChanceSlider extends AbstractSliderButton {
        private final Component label;
        private final DoubleConsumer setter;

        /**
         * The slider position is the chance itself, in 0..1; updateMessage is called here because
         * the superclass is given an empty message.
         */
        private ChanceSlider(int x, int y, int width, Component label, double value, DoubleConsumer setter) {
            super(x, y, width, 20, Component.empty(), value);
            this.label = label;
            this.setter = setter;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Shows the fraction as a percentage with one decimal, e.g. 0.2 becomes 20.0%;
            // Locale.ROOT keeps a dot as the decimal separator whatever the player's locale.
            setMessage(label.copy()
                    .append(": ")
                    .append(String.format(Locale.ROOT, "%.1f%%", value * 100.0D)));
        }

        @Override
        protected void applyValue() {
            // Passes the raw slider value to the row's setter, which narrows it to float and
            // stores it in the draft.
            setter.accept(value);
        }
    }
}
