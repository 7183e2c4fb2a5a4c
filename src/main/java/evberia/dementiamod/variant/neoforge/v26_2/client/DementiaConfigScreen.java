/*
 * Lets the player edit the mod settings on a private draft. The draft is a snapshot taken when the
 * screen opens. The toggle button and seven chance sliders write straight into the draft. Only
 * Save passes it to MinecraftDementia.applyConfig, while Cancel simply returns to the parent
 * screen. Reset reopens the screen on a fresh default config, which is again applied only if
 * saved.
 */
package evberia.dementiamod.variant.neoforge.v26_2.client;

import evberia.dementiamod.variant.neoforge.v26_2.DementiaConfig;
import evberia.dementiamod.variant.neoforge.v26_2.MinecraftDementia;

import java.util.Locale;
import java.util.function.DoubleConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class DementiaConfigScreen extends Screen {
    /**
     * Caps the width of the rows and buttons on wide windows.
     */
    private static final int MAX_CONTENT_WIDTH = 310;

    private final Screen parent;
    /**
     * Mutable working copy. Edits here do not take effect until Save.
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
        // Leaves at least a 10 px margin on each side of narrow windows.
        int contentWidth = Math.min(MAX_CONTENT_WIDTH, this.width - 20);
        int left = (this.width - contentWidth) / 2;
        int buttonY = this.height - 28;
        // Eight rows (toggle plus seven sliders) are stacked upward from the button bar, spaced 20
        // to 24 px apart. Example at height 240: buttonY 212, (212-30)/8 = 22, so rowStep 22 and
        // firstRowY 212-176 = 36. At height 480 the step is capped at 24, so firstRowY is 452-192
        // = 260.
        int rowStep = Math.min(24, Math.max(20, (buttonY - 30) / 8));
        int firstRowY = buttonY - rowStep * 8;

        this.addRenderableWidget(
            Button.builder(this.defaultPlayersMessage(), button -> {
                    // Flips the flag and then rebuilds the label, because the button does not
                    // refresh its text by itself.
                    this.draft.everyoneAffectedByDefault = !this.draft.everyoneAffectedByDefault;
                    button.setMessage(this.defaultPlayersMessage());
                })
                .bounds(left, firstRowY, contentWidth, 20)
                .build()
        );

        // Each slider's setter narrows the slider's double back to the config's float field.
        this.addChance(left, firstRowY + rowStep, contentWidth,
            "option.minecraftdementia.mined_block_restore",
            this.draft.minedBlockRestoreChance,
            value -> this.draft.minedBlockRestoreChance = (float) value);
        this.addChance(left, firstRowY + rowStep * 2, contentWidth,
            "option.minecraftdementia.placed_block_undo",
            this.draft.placedBlockUndoChance,
            value -> this.draft.placedBlockUndoChance = (float) value);
        this.addChance(left, firstRowY + rowStep * 3, contentWidth,
            "option.minecraftdementia.inventory_stack_move",
            this.draft.inventoryStackMoveChance,
            value -> this.draft.inventoryStackMoveChance = (float) value);
        this.addChance(left, firstRowY + rowStep * 4, contentWidth,
            "option.minecraftdementia.container_item_return",
            this.draft.containerItemReturnChance,
            value -> this.draft.containerItemReturnChance = (float) value);
        this.addChance(left, firstRowY + rowStep * 5, contentWidth,
            "option.minecraftdementia.advancement_forget",
            this.draft.advancementForgetChance,
            value -> this.draft.advancementForgetChance = (float) value);
        this.addChance(left, firstRowY + rowStep * 6, contentWidth,
            "option.minecraftdementia.random_block_self_mine",
            this.draft.randomBlockSelfMineChance,
            value -> this.draft.randomBlockSelfMineChance = (float) value);
        this.addChance(left, firstRowY + rowStep * 7, contentWidth,
            "option.minecraftdementia.killed_mob_respawn",
            this.draft.killedMobRespawnBehindChance,
            value -> this.draft.killedMobRespawnBehindChance = (float) value);

        int gap = 5;
        // Three equal buttons with two gaps. Example: content width 310 gives (310-10)/3 = 100 px
        // each.
        int buttonWidth = (contentWidth - gap * 2) / 3;
        this.addRenderableWidget(
            Button.builder(Component.translatable("controls.reset"), button ->
                    showScreen(new DementiaConfigScreen(this.parent, new DementiaConfig())))
                .bounds(left, buttonY, buttonWidth, 20)
                .build()
        );
        this.addRenderableWidget(
            Button.builder(Component.translatable("gui.cancel"), button -> this.onClose())
                .bounds(left + buttonWidth + gap, buttonY, buttonWidth, 20)
                .build()
        );
        this.addRenderableWidget(
            Button.builder(Component.translatable("screen.minecraftdementia.save"), button -> {
                    // Applies before closing, so the parent screen sees the new settings.
                    MinecraftDementia.applyConfig(this.draft);
                    this.onClose();
                })
                .bounds(left + (buttonWidth + gap) * 2, buttonY, buttonWidth, 20)
                .build()
        );
    }

    private void addChance(
        int x,
        int y,
        int width,
        String translationKey,
        double value,
        DoubleConsumer setter
    ) {
        this.addRenderableWidget(new ChanceSlider(
            x,
            y,
            width,
            Component.translatable(translationKey),
            value,
            setter
        ));
    }

    private Component defaultPlayersMessage() {
        String valueKey = this.draft.everyoneAffectedByDefault
            ? "value.minecraftdementia.true"
            : "value.minecraftdementia.false";
        return Component.translatable("option.minecraftdementia.everyone_affected_by_default")
            .append(": ")
            .append(Component.translatable(valueKey));
    }

    @Override
    public void onClose() {
        // Cancel, Save and the screen's default close action all return to the parent through this
        // method.
        showScreen(this.parent);
    }

    private static void showScreen(Screen screen) {
        Minecraft.getInstance().gui.setScreen(screen);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Draws the title at y 15 before the widgets are drawn by the superclass.
        graphics.centeredText(this.font, this.title, this.width / 2, 15, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Slider over the 0 to 1 chance range, labelled with the option name and the value as a
     * percentage.
     */
    private static final class ChanceSlider extends AbstractSliderButton {
        private final Component label;
        private final DoubleConsumer setter;

        private ChanceSlider(
            int x,
            int y,
            int width,
            Component label,
            double value,
            DoubleConsumer setter
        ) {
            // Starts with an empty message because the label field is not yet set. The real text
            // is built once the fields are assigned.
            super(x, y, width, 20, Component.empty(), value);
            this.label = label;
            this.setter = setter;
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Locale.ROOT keeps the decimal point regardless of the system locale. Example: 0.2
            // shows as "20.0%".
            this.setMessage(this.label.copy()
                .append(": ")
                .append(String.format(Locale.ROOT, "%.1f%%", this.value * 100.0D)));
        }

        @Override
        protected void applyValue() {
            // Pushes each new slider position into the draft through the setter.
            this.setter.accept(this.value);
        }
    }
}
