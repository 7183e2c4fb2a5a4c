/*
 * Builds an options screen that edits a draft configuration: one toggle for whether everyone is
 * affected by default and seven percentage sliders, each writing straight into a draft field
 * through a setter lambda. Nothing reaches the running mod until Save passes the draft to
 * MinecraftDementia.applyConfig. Cancel and Save both return to the parent screen, and Reset
 * replaces this screen with one built on a freshly constructed config.
 */
package evberia.dementiamod.variant.fabric.v26_2.client;

import evberia.dementiamod.variant.fabric.v26_2.DementiaConfig;
import evberia.dementiamod.variant.fabric.v26_2.MinecraftDementia;

import java.util.Locale;
import java.util.function.DoubleConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class DementiaConfigScreen extends Screen
{
    /**
     * Upper bound on the width of the option column; narrower windows get the window width minus a
     * 10-pixel margin on each side instead.
     */
    private static final int MAX_CONTENT_WIDTH = 310;
    private final Screen parent;
    /**
     * Edited in place by the toggle and the sliders, and only handed on when Save is pressed.
     */
    private final DementiaConfig draft;

    public DementiaConfigScreen(Screen parent)
    {
        this(parent, MinecraftDementia.getConfigSnapshot());
    }

    /**
     * Private so Reset can reopen the screen on a new default config while keeping the same
     * parent.
     */
    private DementiaConfigScreen(Screen parent, DementiaConfig draft)
    {
        super(Component.translatable("screen.minecraftdementia.config"));
        this.parent = parent;
        this.draft = draft;
    }

    @Override
    protected void init()
    {
        int contentWidth = Math.min(MAX_CONTENT_WIDTH, width - 20);
        int left = (width - contentWidth) / 2;
        int buttonY = height - 28;
        // Fits eight rows (the toggle plus seven sliders) into the space above the buttons,
        // clamped to 20..24 pixels per row; with height 240, buttonY is 212 and (212 - 30) / 8 is
        // 22, so rows sit 22 apart starting at y 36.
        int rowStep = Math.min(24, Math.max(20, (buttonY - 30) / 8));
        // Rows are laid out upward from the button row, so the last slider ends one step above the
        // buttons whatever the screen height.
        int firstRowY = buttonY - rowStep * 8;
        addRenderableWidget(Button.builder(defaultPlayersMessage(), button ->
        {
            draft.everyoneAffectedByDefault = !draft.everyoneAffectedByDefault;
            // The label is rebuilt after the flip so it shows the new value.
            button.setMessage(defaultPlayersMessage());
        }).bounds(left, firstRowY, contentWidth, 20).build());
        // Each setter narrows the slider's double back to float for the draft field.
        addChance(left, firstRowY + rowStep, contentWidth, "option.minecraftdementia.mined_block_restore",
            draft.minedBlockRestoreChance, value -> draft.minedBlockRestoreChance = (float) value
        );
        addChance(left, firstRowY + rowStep * 2, contentWidth, "option.minecraftdementia.placed_block_undo",
            draft.placedBlockUndoChance, value -> draft.placedBlockUndoChance = (float) value
        );
        addChance(left, firstRowY + rowStep * 3, contentWidth, "option.minecraftdementia.inventory_stack_move",
            draft.inventoryStackMoveChance, value -> draft.inventoryStackMoveChance = (float) value
        );
        addChance(left, firstRowY + rowStep * 4, contentWidth, "option.minecraftdementia.container_item_return",
            draft.containerItemReturnChance, value -> draft.containerItemReturnChance = (float) value
        );
        addChance(left, firstRowY + rowStep * 5, contentWidth, "option.minecraftdementia.advancement_forget",
            draft.advancementForgetChance, value -> draft.advancementForgetChance = (float) value
        );
        addChance(left, firstRowY + rowStep * 6, contentWidth, "option.minecraftdementia.random_block_self_mine",
            draft.randomBlockSelfMineChance, value -> draft.randomBlockSelfMineChance = (float) value
        );
        addChance(left, firstRowY + rowStep * 7, contentWidth, "option.minecraftdementia.killed_mob_respawn",
            draft.killedMobRespawnBehindChance, value -> draft.killedMobRespawnBehindChance = (float) value
        );

        int gap = 5;
        // Three equal buttons with two 5-pixel gaps; at the full 310 width each is 100 pixels
        // wide, at x offsets 0, 105 and 210.
        int buttonWidth = (contentWidth - gap * 2) / 3;
        // The fresh config carries the field initializer defaults; it is neither applied nor saved
        // until Save is pressed on the new screen.
        addRenderableWidget(Button.builder(Component.translatable("controls.reset"), button -> showScreen(
            new DementiaConfigScreen(parent, new DementiaConfig())
        )).bounds(left, buttonY, buttonWidth, 20).build());
        // Cancel only leaves the screen, so applyConfig is never called with this draft.
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
            .bounds(left + buttonWidth + gap, buttonY, buttonWidth, 20)
            .build());
        addRenderableWidget(Button.builder(Component.translatable("screen.minecraftdementia.save"), button ->
        {
            // Applies before closing so the parent screen appears with the new settings already in
            // place.
            MinecraftDementia.applyConfig(draft);
            onClose();
        }).bounds(left + (buttonWidth + gap) * 2, buttonY, buttonWidth, 20).build());
    }

    private void addChance(
        int x,
        int y,
        int width,
        String translationKey,
        double value,
        DoubleConsumer setter
    )
    {
        addRenderableWidget(new ChanceSlider(x, y, width, Component.translatable(translationKey), value, setter));
    }

    private Component defaultPlayersMessage()
    {
        String valueKey = draft.everyoneAffectedByDefault
            ? "value.minecraftdementia.true"
            : "value.minecraftdementia.false";
        return Component.translatable("option.minecraftdementia.everyone_affected_by_default").append(": ")
            .append(Component.translatable(valueKey));
    }

    @Override
    public void onClose()
    {
        showScreen(parent);
    }

    private static void showScreen(Screen screen)
    {
        Minecraft.getInstance().gui.setScreen(screen);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick)
    {
        // Draws the title in opaque white near the top, then lets the superclass draw the widgets.
        graphics.centeredText(font, title, width / 2, 15, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Slider whose position, from 0 to 1, is shown as a percentage and pushed into the draft
     * through the setter whenever it changes.
     */
    private static final class ChanceSlider extends AbstractSliderButton
    {
        private final Component label;
        private final DoubleConsumer setter;

        private ChanceSlider(
            int x,
            int y,
            int width,
            Component label,
            double value,
            DoubleConsumer setter
        )
        {
            super(x, y, width, 20, Component.empty(), value);
            this.label = label;
            this.setter = setter;
            // The superclass is given an empty message, so the visible label is built here once
            // the label field is set.
            updateMessage();
        }

        @Override
        protected void updateMessage()
        {
            // Locale.ROOT keeps the decimal separator a dot; a value of 0.2 shows as "20.0%".
            setMessage(label.copy().append(": ")
                .append(String.format(Locale.ROOT, "%.1f%%", value * 100.0D)));
        }

        @Override
        protected void applyValue()
        {
            setter.accept(value);
        }
    }
}
