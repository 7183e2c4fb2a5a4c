/*
 * Builds an options screen that edits a draft DementiaConfig taken from
 * MinecraftDementia.getConfigSnapshot(): one toggle button and seven percentage sliders write
 * straight into the draft through lambdas, and nothing reaches the running mod until Save hands
 * the draft to MinecraftDementia.applyConfig. Reset opens a fresh screen around a new
 * DementiaConfig with the same parent, and Cancel and Save both return to that parent through
 * showScreen. The layout is recomputed from the current width and height each time method_25426
 * runs, and the render method draws the title above the widgets.
 */
package evberia.dementiamod.variant.fabric.v1_21_5.client;

import evberia.dementiamod.variant.fabric.v1_21_5.DementiaConfig;
import evberia.dementiamod.variant.fabric.v1_21_5.MinecraftDementia;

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
	 * Upper bound on the width of the option column; narrower windows get their width minus a
	 * 10-pixel margin on each side.
	 */
	private static final int MAX_CONTENT_WIDTH = 310;

	private final class_437 parent;
	/**
	 * Edited in place by every widget; Cancel leaves without calling applyConfig, so edits are
	 * dropped unless Save is pressed.
	 */
	private final DementiaConfig draft;

	public DementiaConfigScreen(class_437 parent) {
		this(parent, MinecraftDementia.getConfigSnapshot());
	}

	/**
	 * Shared by the public constructor and Reset, which passes a new DementiaConfig so the widgets
	 * start from that object's field values.
	 */
	private DementiaConfigScreen(class_437 parent, DementiaConfig draft) {
		super(class_2561.method_43471("screen.minecraftdementia.config"));
		this.parent = parent;
		this.draft = draft;
	}

	@Override
	protected void method_25426() {
		// For a 400x240 window: contentWidth = min(310, 380) = 310, left = (400 - 310) / 2 = 45,
		// buttonY = 240 - 28 = 212.
		int contentWidth = Math.min(MAX_CONTENT_WIDTH, this.field_22789 - 20);
		int left = (this.field_22789 - contentWidth) / 2;
		int buttonY = this.field_22790 - 28;
		// Eight option rows stacked directly above the bottom button row
		int rowStep = Math.min(24, Math.max(20, (buttonY - 30) / 8));
		int firstRowY = buttonY - (rowStep * 8);

		// The toggle flips the draft flag and then rebuilds its own label from the new value, so
		// the text matches the draft.
		this.method_37063(class_4185.method_46430(this.defaultPlayersMessage(), button -> {
				this.draft.everyoneAffectedByDefault = !this.draft.everyoneAffectedByDefault;
				button.method_25355(this.defaultPlayersMessage());
			})
			.method_46434(left, firstRowY, contentWidth, 20)
			.method_46431());

		// Each slider gets its row offset and a setter that narrows the double slider value back
		// to the float field it edits.
		this.addChance(left, firstRowY + rowStep, contentWidth, "option.minecraftdementia.mined_block_restore", this.draft.minedBlockRestoreChance, value -> this.draft.minedBlockRestoreChance = (float) value);
		this.addChance(left, firstRowY + (rowStep * 2), contentWidth, "option.minecraftdementia.placed_block_undo", this.draft.placedBlockUndoChance, value -> this.draft.placedBlockUndoChance = (float) value);
		this.addChance(left, firstRowY + (rowStep * 3), contentWidth, "option.minecraftdementia.inventory_stack_move", this.draft.inventoryStackMoveChance, value -> this.draft.inventoryStackMoveChance = (float) value);
		this.addChance(left, firstRowY + (rowStep * 4), contentWidth, "option.minecraftdementia.container_item_return", this.draft.containerItemReturnChance, value -> this.draft.containerItemReturnChance = (float) value);
		this.addChance(left, firstRowY + (rowStep * 5), contentWidth, "option.minecraftdementia.advancement_forget", this.draft.advancementForgetChance, value -> this.draft.advancementForgetChance = (float) value);
		this.addChance(left, firstRowY + (rowStep * 6), contentWidth, "option.minecraftdementia.random_block_self_mine", this.draft.randomBlockSelfMineChance, value -> this.draft.randomBlockSelfMineChance = (float) value);
		this.addChance(left, firstRowY + (rowStep * 7), contentWidth, "option.minecraftdementia.killed_mob_respawn", this.draft.killedMobRespawnBehindChance, value -> this.draft.killedMobRespawnBehindChance = (float) value);

		int gap = 5;
		// Three equal buttons with two 5-pixel gaps: a width of 310 gives (310 - 10) / 3 = 100
		// each, placed at x 45, 150 and 255.
		int buttonWidth = (contentWidth - (gap * 2)) / 3;
		// Reset swaps in a new screen and leaves this draft untouched, so Cancel on that screen
		// still leaves the applied config unchanged.
		this.method_37063(class_4185.method_46430(class_2561.method_43471("controls.reset"), button -> showScreen(new DementiaConfigScreen(this.parent, new DementiaConfig())))
			.method_46434(left, buttonY, buttonWidth, 20)
			.method_46431());
		this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.cancel"), button -> this.method_25419())
			.method_46434(left + buttonWidth + gap, buttonY, buttonWidth, 20)
			.method_46431());
		// This is the only path that passes the draft to MinecraftDementia.applyConfig; the screen
		// then returns to the parent the same way Cancel does.
		this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.minecraftdementia.save"), button -> {
			MinecraftDementia.applyConfig(this.draft);
			this.method_25419();
		}).method_46434(left + ((buttonWidth + gap) * 2), buttonY, buttonWidth, 20)
			.method_46431());
	}

	private void addChance(int x, int y, int width, String translationKey, double value, DoubleConsumer setter) {
		this.method_37063(new ChanceSlider(x, y, width, class_2561.method_43471(translationKey), value, setter));
	}

	private class_2561 defaultPlayersMessage() {
		String valueKey = this.draft.everyoneAffectedByDefault ? "value.minecraftdementia.true" : "value.minecraftdementia.false";
		return class_2561.method_43471("option.minecraftdementia.everyone_affected_by_default")
			.method_27693(": ")
			.method_10852(class_2561.method_43471(valueKey));
	}

	@Override
	public void method_25419() {
		showScreen(this.parent);
	}

	private static void showScreen(class_437 screen) {
		class_310.method_1551().method_1507(screen);
	}

	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
		super.method_25394(graphics, mouseX, mouseY, partialTick);
		// Drawn after super so the title sits over the rest, centered at half the width and y 15
		// in opaque white (ARGB 0xFFFFFFFF).
		graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 15, 0xFFFFFFFF);
	}

	/**
	 * Slider whose value is used directly as a 0..1 chance; the label shows it as a percentage,
	 * and method_25344 forwards the current value to setter.
	 */
	private static final class ChanceSlider extends class_357 {
		private final class_2561 label;
		private final DoubleConsumer setter;

		private ChanceSlider(int x, int y, int width, class_2561 label, double value, DoubleConsumer setter) {
			super(x, y, width, 20, class_2561.method_43473(), value);
			this.label = label;
			this.setter = setter;
			// Called once here so the label holds the option text and the starting percentage
			// instead of the placeholder given to super.
			this.method_25346();
		}

		@Override
		protected void method_25346() {
			// Uses Locale.ROOT and one decimal place, so 0.2 shows as "20.0%" with a dot whatever
			// the default locale is.
			this.method_25355(this.label.method_27661()
				.method_27693(": ")
				.method_27693(String.format(Locale.ROOT, "%.1f%%", this.field_22753 * 100.0D)));
		}

		@Override
		protected void method_25344() {
			// setter receives the raw double; each lambda in method_25426 casts it to float for
			// its draft field.
			this.setter.accept(this.field_22753);
		}
	}
}
