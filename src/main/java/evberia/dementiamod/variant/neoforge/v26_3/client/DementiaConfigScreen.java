/*
 * Provides an editing screen for the mod's chance settings that works on a draft DementiaConfig
 * taken from MinecraftDementia.getConfigSnapshot(). The toggle and the seven sliders write
 * straight into the draft. Only Save passes the draft to applyConfig. Cancel and Escape return to
 * the parent screen without applying anything. Reset opens a new screen with a default
 * DementiaConfig, which is also not applied until Save is pressed. The layout is rebuilt from the
 * current screen size each time init runs.
 */
package evberia.dementiamod.variant.neoforge.v26_3.client;

import evberia.dementiamod.variant.neoforge.v26_3.DementiaConfig;
import evberia.dementiamod.variant.neoforge.v26_3.MinecraftDementia;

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
		// Example: a 400 by 240 screen gives contentWidth 310 and left 45; buttonY is 212, and
		// (212 - 30) / 8 = 22 falls within the 20 to 24 clamp, so rowStep is 22 and firstRowY is
		// 212 - 176 = 36. That places eight 20-pixel rows above the button row.
		int contentWidth = Math.min(MAX_CONTENT_WIDTH, width - 20);
		int left = (width - contentWidth) / 2;
		int buttonY = height - 28;
		int rowStep = Math.min(24, Math.max(20, (buttonY - 30) / 8));
		int firstRowY = buttonY - rowStep * 8;

		addRenderableWidget(Button.builder(defaultPlayersMessage(), button -> {
			// The button label is built once, so it is rebuilt after each flip to show the new
			// value.
			draft.everyoneAffectedByDefault = !draft.everyoneAffectedByDefault;
			button.setMessage(defaultPlayersMessage());
		}).bounds(left, firstRowY, contentWidth, 20).build());

		// Sliders fill rows one to seven below the toggle; each slider reports a double between 0
		// and 1, which is narrowed to the float field in the draft.
		addChance(left, firstRowY + rowStep, contentWidth, "option.minecraftdementia.mined_block_restore", draft.minedBlockRestoreChance, value -> draft.minedBlockRestoreChance = (float) value);
		addChance(left, firstRowY + rowStep * 2, contentWidth, "option.minecraftdementia.placed_block_undo", draft.placedBlockUndoChance, value -> draft.placedBlockUndoChance = (float) value);
		addChance(left, firstRowY + rowStep * 3, contentWidth, "option.minecraftdementia.inventory_stack_move", draft.inventoryStackMoveChance, value -> draft.inventoryStackMoveChance = (float) value);
		addChance(left, firstRowY + rowStep * 4, contentWidth, "option.minecraftdementia.container_item_return", draft.containerItemReturnChance, value -> draft.containerItemReturnChance = (float) value);
		addChance(left, firstRowY + rowStep * 5, contentWidth, "option.minecraftdementia.advancement_forget", draft.advancementForgetChance, value -> draft.advancementForgetChance = (float) value);
		addChance(left, firstRowY + rowStep * 6, contentWidth, "option.minecraftdementia.random_block_self_mine", draft.randomBlockSelfMineChance, value -> draft.randomBlockSelfMineChance = (float) value);
		addChance(left, firstRowY + rowStep * 7, contentWidth, "option.minecraftdementia.killed_mob_respawn", draft.killedMobRespawnBehindChance, value -> draft.killedMobRespawnBehindChance = (float) value);

		int gap = 5;
		// Three buttons share the width with two 5-pixel gaps; for example, 310 gives (310 - 10) /
		// 3 = 100 each, at offsets 0, 105 and 210.
		int buttonWidth = (contentWidth - gap * 2) / 3;
		// Reset keeps the same parent, so a later Cancel still returns to the original screen and
		// the defaults are not applied.
		addRenderableWidget(Button.builder(Component.translatable("controls.reset"), button -> showScreen(new DementiaConfigScreen(parent, new DementiaConfig())))
			.bounds(left, buttonY, buttonWidth, 20).build());
		addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
			.bounds(left + buttonWidth + gap, buttonY, buttonWidth, 20).build());
		addRenderableWidget(Button.builder(Component.translatable("screen.minecraftdementia.save"), button -> {
			// The draft is applied before the screen closes; closing by itself never applies it.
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
		Minecraft.getInstance().gui.setScreen(screen);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// The title is drawn at y 15 before super renders the widgets, so the widgets are layered
		// over it.
		graphics.centeredText(font, title, width / 2, 15, 0xFFFFFFFF);
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
	}

	/**
	 * Maps the slider's 0 to 1 value to a percentage label with one decimal place, using
	 * Locale.ROOT so the decimal separator is a dot, for example 0.125 becomes "label: 12.5%".
	 */
	private static final class ChanceSlider extends AbstractSliderButton {
		private final Component label;
		private final DoubleConsumer setter;

		private ChanceSlider(int x, int y, int width, Component label, double value, DoubleConsumer setter) {
			super(x, y, width, 20, Component.empty(), value);
			this.label = label;
			this.setter = setter;
			// The superclass receives an empty message, so this call builds the first label.
			updateMessage();
		}

		@Override
		protected void updateMessage() {
			setMessage(label.copy().append(": ").append(String.format(Locale.ROOT, "%.1f%%", value * 100.0)));
		}

		@Override
		protected void applyValue() {
			// Runs when the slider value changes and pushes the new value into the draft through
			// the setter.
			setter.accept(value);
		}
	}
}
