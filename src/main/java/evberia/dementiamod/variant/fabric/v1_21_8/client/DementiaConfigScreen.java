/*
 * Builds an options page that edits a DementiaConfig draft taken from
 * MinecraftDementia.getConfigSnapshot(). It has one toggle for everyoneAffectedByDefault, seven
 * percentage sliders for the chance fields, and Reset, Cancel and Save buttons. Every widget
 * writes straight into the draft, and MinecraftDementia only receives it when Save calls
 * applyConfig. Reset opens a fresh screen on a default-constructed draft, while Cancel and Save
 * both switch back to the parent screen.
 */
package evberia.dementiamod.variant.fabric.v1_21_8.client;

import evberia.dementiamod.variant.fabric.v1_21_8.DementiaConfig;
import evberia.dementiamod.variant.fabric.v1_21_8.MinecraftDementia;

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
	 * Upper bound on row width; a narrower window gets 20 pixels less than field_22789 instead.
	 */
	private static final int MAX_CONTENT_WIDTH = 310;

	/**
	 * Screen shown by Cancel and Save; Reset hands it on to the replacement screen, so leaving
	 * always ends back here.
	 */
	private final class_437 parent;
	/**
	 * Edited in place by every widget; only Save passes it to MinecraftDementia.
	 */
	private final DementiaConfig draft;

	public DementiaConfigScreen(class_437 parent) {
		this(parent, MinecraftDementia.getConfigSnapshot());
	}

	private DementiaConfigScreen(class_437 parent, DementiaConfig draft) {
		super(class_2561.method_43471("screen.minecraftdementia.config"));
		this.parent = parent;
		this.draft = draft;
	}

	@Override
	protected void method_25426() {
		// Centering example: with field_22789 at 400, contentWidth is min(310, 380) = 310 and left
		// is (400 - 310) / 2 = 45.
		int contentWidth = Math.min(MAX_CONTENT_WIDTH, this.field_22789 - 20);
		int left = (this.field_22789 - contentWidth) / 2;
		int buttonY = this.field_22790 - 28;
		// Spreads nine rows over the space above the buttons, clamped to 20..24 pixels so the
		// 20-pixel widgets never overlap; with field_22790 at 240, buttonY is 212, (212 - 30) / 8
		// = 22, and firstRowY is 212 - 176 = 36.
		int rowStep = Math.min(24, Math.max(20, (buttonY - 30) / 8));
		int firstRowY = buttonY - rowStep * 8;

		// The label is built from the current value, so the toggle flips the draft flag and then
		// relabels itself.
		this.method_37063(
			class_4185.method_46430(this.defaultPlayersMessage(), button -> {
				this.draft.everyoneAffectedByDefault = !this.draft.everyoneAffectedByDefault;
				button.method_25355(this.defaultPlayersMessage());
			}).method_46434(left, firstRowY, contentWidth, 20).method_46431()
		);

		// Each slider starts at the draft's current chance and writes a float back on every
		// change; offsets 1..7 follow the toggle at offset 0, leaving offset 8 for the button row.
		this.addChance(left, firstRowY + rowStep, contentWidth, "option.minecraftdementia.mined_block_restore", this.draft.minedBlockRestoreChance, value -> this.draft.minedBlockRestoreChance = (float) value);
		this.addChance(left, firstRowY + rowStep * 2, contentWidth, "option.minecraftdementia.placed_block_undo", this.draft.placedBlockUndoChance, value -> this.draft.placedBlockUndoChance = (float) value);
		this.addChance(left, firstRowY + rowStep * 3, contentWidth, "option.minecraftdementia.inventory_stack_move", this.draft.inventoryStackMoveChance, value -> this.draft.inventoryStackMoveChance = (float) value);
		this.addChance(left, firstRowY + rowStep * 4, contentWidth, "option.minecraftdementia.container_item_return", this.draft.containerItemReturnChance, value -> this.draft.containerItemReturnChance = (float) value);
		this.addChance(left, firstRowY + rowStep * 5, contentWidth, "option.minecraftdementia.advancement_forget", this.draft.advancementForgetChance, value -> this.draft.advancementForgetChance = (float) value);
		this.addChance(left, firstRowY + rowStep * 6, contentWidth, "option.minecraftdementia.random_block_self_mine", this.draft.randomBlockSelfMineChance, value -> this.draft.randomBlockSelfMineChance = (float) value);
		this.addChance(left, firstRowY + rowStep * 7, contentWidth, "option.minecraftdementia.killed_mob_respawn", this.draft.killedMobRespawnBehindChance, value -> this.draft.killedMobRespawnBehindChance = (float) value);

		int gap = 5;
		// Three equal buttons with two 5-pixel gaps: a width of 310 gives (310 - 10) / 3 = 100
		// each, placed at left, left + 105 and left + 210.
		int buttonWidth = (contentWidth - gap * 2) / 3;
		// Reset drops the current draft by opening a new screen on a default-constructed
		// DementiaConfig with the same parent, so defaults still need Save to take effect.
		this.method_37063(
			class_4185.method_46430(
				class_2561.method_43471("controls.reset"),
				button -> showScreen(new DementiaConfigScreen(this.parent, new DementiaConfig()))
			).method_46434(left, buttonY, buttonWidth, 20).method_46431()
		);
		this.method_37063(
			class_4185.method_46430(class_2561.method_43471("gui.cancel"), button -> this.method_25419())
				.method_46434(left + buttonWidth + gap, buttonY, buttonWidth, 20).method_46431()
		);
		this.method_37063(
			class_4185.method_46430(class_2561.method_43471("screen.minecraftdementia.save"), button -> {
				// Applies the draft first, then leaves through the same path as Cancel.
				MinecraftDementia.applyConfig(this.draft);
				this.method_25419();
			}).method_46434(left + (buttonWidth + gap) * 2, buttonY, buttonWidth, 20).method_46431()
		);
	}

	/**
	 * Turns the translation key into a label and registers a ChanceSlider that reports changes to
	 * the given setter.
	 */
	private void addChance(int x, int y, int width, String translationKey, double value, DoubleConsumer setter) {
		this.method_37063(new ChanceSlider(x, y, width, class_2561.method_43471(translationKey), value, setter));
	}

	/**
	 * Builds "option: value" from two translation keys, reading the draft each call so the toggle
	 * text follows the flag.
	 */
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
		// Draws the title centered at y 15, then lets the superclass draw the widgets over it.
		graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 15, -1);
		super.method_25394(graphics, mouseX, mouseY, partialTick);
	}

	/**
	 * Slider that shows its value as a percentage and forwards every change to a setter.
	 */
	private static final class ChanceSlider extends class_357 {
		private final class_2561 label;
		private final DoubleConsumer setter;

		private ChanceSlider(int x, int y, int width, class_2561 label, double value, DoubleConsumer setter) {
			// Starts with empty text; the real label is set at the end of the constructor.
			super(x, y, width, 20, class_2561.method_43473(), value);
			this.label = label;
			this.setter = setter;
			// Builds the text once up front so the starting value shows before the slider is first
			// moved.
			this.method_25346();
		}

		@Override
		protected void method_25346() {
			// Locale.ROOT keeps a dot as the decimal separator; a value of 0.2 shows as "label:
			// 20.0%".
			this.method_25355(this.label.method_27661().method_27693(": ").method_27693(String.format(Locale.ROOT, "%.1f%%", this.field_22753 * 100.0D)));
		}

		@Override
		protected void method_25344() {
			// Hands the raw double to the setter, which narrows it to float in the draft.
			this.setter.accept(this.field_22753);
		}
	}
}
