/*
 * Offers a settings screen that edits the DementiaConfig from getConfigSnapshot through one toggle
 * and seven percentage sliders. Each widget writes into the draft as soon as it changes. Save
 * hands the draft to applyConfig and then returns to the parent screen. Cancel returns without
 * calling applyConfig, and Reset reopens the screen with a default DementiaConfig that still needs
 * Save to take effect.
 */
package evberia.dementiamod.variant.fabric.v26_1_2.client;

import evberia.dementiamod.variant.fabric.v26_1_2.DementiaConfig;
import evberia.dementiamod.variant.fabric.v26_1_2.MinecraftDementia;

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
        // On narrow windows the panel shrinks so that at least 10 pixels of margin remain on each
        // side.
        int contentWidth = Math.min(MAX_CONTENT_WIDTH, width - 20);
        int left = (width - contentWidth) / 2;
        int buttonY = height - 28;
        // The eight option rows are stacked upward from the button bar, with spacing held between
        // 20 and 24. At height 240, buttonY is 212, (212-30)/8 = 22 and firstRowY = 36. At height
        // 200 the spacing is raised to 20, so firstRowY = 12.
        int rowStep = Math.min(24, Math.max(20, (buttonY - 30) / 8));
        int firstRowY = buttonY - rowStep * 8;

        addRenderableWidget(Button.builder(defaultPlayersMessage(), button -> {
            // The label is rebuilt after the flip because the button does not refresh its text by
            // itself.
            draft.everyoneAffectedByDefault = !draft.everyoneAffectedByDefault;
            button.setMessage(defaultPlayersMessage());
        }).bounds(left, firstRowY, contentWidth, 20).build());

        // Slider positions run from 0 to 1, and each setter narrows the double to the float field
        // it writes.
        addChance(left, firstRowY + rowStep, contentWidth,
            "option.minecraftdementia.mined_block_restore", draft.minedBlockRestoreChance,
            value -> draft.minedBlockRestoreChance = (float)value);
        addChance(left, firstRowY + rowStep * 2, contentWidth,
            "option.minecraftdementia.placed_block_undo", draft.placedBlockUndoChance,
            value -> draft.placedBlockUndoChance = (float)value);
        addChance(left, firstRowY + rowStep * 3, contentWidth,
            "option.minecraftdementia.inventory_stack_move", draft.inventoryStackMoveChance,
            value -> draft.inventoryStackMoveChance = (float)value);
        addChance(left, firstRowY + rowStep * 4, contentWidth,
            "option.minecraftdementia.container_item_return", draft.containerItemReturnChance,
            value -> draft.containerItemReturnChance = (float)value);
        addChance(left, firstRowY + rowStep * 5, contentWidth,
            "option.minecraftdementia.advancement_forget", draft.advancementForgetChance,
            value -> draft.advancementForgetChance = (float)value);
        addChance(left, firstRowY + rowStep * 6, contentWidth,
            "option.minecraftdementia.random_block_self_mine", draft.randomBlockSelfMineChance,
            value -> draft.randomBlockSelfMineChance = (float)value);
        addChance(left, firstRowY + rowStep * 7, contentWidth,
            "option.minecraftdementia.killed_mob_respawn", draft.killedMobRespawnBehindChance,
            value -> draft.killedMobRespawnBehindChance = (float)value);

        int gap = 5;
        // Three equal buttons share the row with two 5-pixel gaps. With a width of 310, each
        // button is 100 wide and they start at left, left+105 and left+210.
        int buttonWidth = (contentWidth - gap * 2) / 3;
        addRenderableWidget(Button.builder(Component.translatable("controls.reset"),
            button -> showScreen(new DementiaConfigScreen(parent, new DementiaConfig())))
            .bounds(left, buttonY, buttonWidth, 20)
            .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"),
            button -> onClose())
            .bounds(left + buttonWidth + gap, buttonY, buttonWidth, 20)
            .build());
        addRenderableWidget(Button.builder(Component.translatable("screen.minecraftdementia.save"),
            button -> {
                // The draft is applied before the screen closes, so the parent screen is shown
                // only after the new settings are in place.
                MinecraftDementia.applyConfig(draft);
                onClose();
            })
            .bounds(left + (buttonWidth + gap) * 2, buttonY, buttonWidth, 20)
            .build());
    }

    private void addChance(int x, int y, int width, String translationKey,
                           double value, DoubleConsumer setter) {
        addRenderableWidget(new ChanceSlider(x, y, width,
            Component.translatable(translationKey), value, setter));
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
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // The title is drawn before the widgets, 15 pixels from the top, in opaque white.
        graphics.centeredText(font, title, width / 2, 15, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    private static final class ChanceSlider extends AbstractSliderButton {
        private final Component label;
        private final DoubleConsumer setter;

        private ChanceSlider(int x, int y, int width, Component label,
                             double value, DoubleConsumer setter) {
            // The message starts empty and is filled in after the fields are assigned, because
            // label is still unset while the superclass constructor runs.
            super(x, y, width, 20, Component.empty(), value);
            this.label = label;
            this.setter = setter;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Locale.ROOT keeps a dot as the decimal separator, so a value of 0.125 is shown as
            // "12.5%".
            setMessage(label.copy()
                .append(": ")
                .append(String.format(Locale.ROOT, "%.1f%%", value * 100.0)));
        }

        @Override
        protected void applyValue() {
            // The slider calls this whenever its value changes, which pushes the raw 0–1 position
            // into the draft field.
            setter.accept(value);
        }
    }
}
