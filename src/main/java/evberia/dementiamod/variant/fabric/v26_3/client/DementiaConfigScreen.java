/*
 * Settings screen that edits a DementiaConfig draft: one toggle for whether everyone is affected
 * by default and seven sliders for the chance values. Each widget writes straight into the draft
 * through a setter lambda. Only Save hands the draft to MinecraftDementia.applyConfig. Reset opens
 * a new screen on a fresh default config with the same parent. Cancel and Save both return to the
 * parent through onClose.
 */
package evberia.dementiamod.variant.fabric.v26_3.client;

import evberia.dementiamod.variant.fabric.v26_3.DementiaConfig;
import evberia.dementiamod.variant.fabric.v26_3.MinecraftDementia;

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
     * Edited in place by every widget; it is applied only when Save calls applyConfig with it.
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
        // Layout worked for a 400x240 window: contentWidth = min(310, 380) = 310, left = 45,
        // buttonY = 212, rowStep = min(24, max(20, 182 / 8 = 22)) = 22, firstRowY = 212 - 8 * 22 =
        // 36. So the eight rows (toggle plus seven sliders) fill the space above the button row,
        // and the title sits at y 15.
        int contentWidth = Math.min(MAX_CONTENT_WIDTH, width - 20);
        int left = (width - contentWidth) / 2;
        int buttonY = height - 28;
        int rowStep = Math.min(24, Math.max(20, (buttonY - 30) / 8));
        int firstRowY = buttonY - rowStep * 8;

        // The label is rebuilt after flipping, because the button keeps whatever message it was
        // last given.
        addRenderableWidget(Button.builder(defaultPlayersMessage(), button -> {
            draft.everyoneAffectedByDefault = !draft.everyoneAffectedByDefault;
            button.setMessage(defaultPlayersMessage());
        }).bounds(left, firstRowY, contentWidth, 20).build());

        // Sliders take rows 1 to 7 under the toggle. Each setter narrows the slider's double back
        // to the float field.
        addChance(left, firstRowY + rowStep, contentWidth, "option.minecraftdementia.mined_block_restore", draft.minedBlockRestoreChance, value -> draft.minedBlockRestoreChance = (float) value);
        addChance(left, firstRowY + rowStep * 2, contentWidth, "option.minecraftdementia.placed_block_undo", draft.placedBlockUndoChance, value -> draft.placedBlockUndoChance = (float) value);
        addChance(left, firstRowY + rowStep * 3, contentWidth, "option.minecraftdementia.inventory_stack_move", draft.inventoryStackMoveChance, value -> draft.inventoryStackMoveChance = (float) value);
        addChance(left, firstRowY + rowStep * 4, contentWidth, "option.minecraftdementia.container_item_return", draft.containerItemReturnChance, value -> draft.containerItemReturnChance = (float) value);
        addChance(left, firstRowY + rowStep * 5, contentWidth, "option.minecraftdementia.advancement_forget", draft.advancementForgetChance, value -> draft.advancementForgetChance = (float) value);
        addChance(left, firstRowY + rowStep * 6, contentWidth, "option.minecraftdementia.random_block_self_mine", draft.randomBlockSelfMineChance, value -> draft.randomBlockSelfMineChance = (float) value);
        addChance(left, firstRowY + rowStep * 7, contentWidth, "option.minecraftdementia.killed_mob_respawn", draft.killedMobRespawnBehindChance, value -> draft.killedMobRespawnBehindChance = (float) value);

        int gap = 5;
        // Three equal buttons with two 5-pixel gaps; with contentWidth 310 each is (310 - 10) / 3
        // = 100 wide.
        int buttonWidth = (contentWidth - gap * 2) / 3;
        // Reset applies nothing: it swaps in a new screen whose draft is a default DementiaConfig,
        // and the values still need Save.
        addRenderableWidget(Button.builder(Component.translatable("controls.reset"), button -> showScreen(new DementiaConfigScreen(parent, new DementiaConfig())))
                .bounds(left, buttonY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(left + buttonWidth + gap, buttonY, buttonWidth, 20).build());
        // The draft is applied before onClose switches back to the parent.
        addRenderableWidget(Button.builder(Component.translatable("screen.minecraftdementia.save"), button -> {
            MinecraftDementia.applyConfig(draft);
            onClose();
        }).bounds(left + (buttonWidth + gap) * 2, buttonY, buttonWidth, 20).build());
    }

    private void addChance(int x, int y, int width, String translationKey, double value, DoubleConsumer setter) {
        addRenderableWidget(new ChanceSlider(x, y, width, Component.translatable(translationKey), value, setter));
    }

    private Component defaultPlayersMessage() {
        // The true/false text comes from a translation key, so it follows the game language.
        String valueKey = draft.everyoneAffectedByDefault ? "value.minecraftdementia.true" : "value.minecraftdementia.false";
        return Component.translatable("option.minecraftdementia.everyone_affected_by_default")
                .append(": ")
                .append(Component.translatable(valueKey));
    }

    @Override
    public void onClose() {
        showScreen(parent);
    }

    /**
     * Goes through the global client instance because the static helper has no screen instance to
     * use.
     */
    private static void showScreen(Screen screen) {
        Minecraft.getInstance().gui.setScreen(screen);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Title drawn centred at y 15 in opaque white (ARGB 0xFFFFFFFF), before the widgets that
        // super extracts.
        graphics.centeredText(this.font, title, width / 2, 15, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Slider whose value is the chance itself in 0.0 to 1.0, shown as a percentage next to its
     * label.
     */
    private static final class ChanceSlider extends AbstractSliderButton {
        private final Component label;
        private final DoubleConsumer setter;

        private ChanceSlider(int x, int y, int width, Component label, double value, DoubleConsumer setter) {
            // The base class gets an empty message; the real one is set by updateMessage once
            // label is assigned.
            super(x, y, width, 20, Component.empty(), value);
            this.label = label;
            this.setter = setter;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Example: value 0.2 shows "label: 20.0%". Locale.ROOT keeps the dot as the decimal
            // separator in every language.
            setMessage(label.copy().append(": ").append(String.format(Locale.ROOT, "%.1f%%", value * 100.0)));
        }

        @Override
        protected void applyValue() {
            // Pushes each new slider position into the draft through the lambda given by
            // addChance.
            setter.accept(value);
        }
    }
}
