/*
 * Builds an editing screen over one DementiaConfig draft. A toggle row and seven ChanceSlider rows
 * write straight into the draft's fields, and a bottom row offers Reset, Cancel and Save. Only
 * Save hands the draft to MinecraftDementia.applyConfig, and Cancel and Save both return to the
 * parent screen. Reset swaps in a fresh screen whose draft is a default DementiaConfig.
 */
package evberia.dementiamod.variant.fabric.v1_21_2.client;

import evberia.dementiamod.variant.fabric.v1_21_2.DementiaConfig;
import evberia.dementiamod.variant.fabric.v1_21_2.MinecraftDementia;

import java.util.Locale;
import java.util.function.DoubleConsumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class DementiaConfigScreen extends class_437 {
   private static final int MAX_CONTENT_WIDTH = 310;
   private final class_437 parent;
   /**
    * Every widget writes into this object, and it only reaches MinecraftDementia.applyConfig
    * through the Save button.
    */
   private final DementiaConfig draft;

   public DementiaConfigScreen(class_437 parent) {
      // Starts editing from whatever getConfigSnapshot returns; the private constructor lets Reset
      // supply a default draft instead.
      this(parent, MinecraftDementia.getConfigSnapshot());
   }

   private DementiaConfigScreen(class_437 parent, DementiaConfig draft) {
      super(class_2561.method_43471("screen.minecraftdementia.config"));
      this.parent = parent;
      this.draft = draft;
   }

   protected void method_25426() {
      // Content is at most 310 wide, keeps 10 pixels of margin per side on narrow windows and is
      // centred; for a 400-wide window contentWidth is 310 and left is 45.
      int contentWidth = Math.min(MAX_CONTENT_WIDTH, this.field_22789 - 20);
      int left = (this.field_22789 - contentWidth) / 2;
      int buttonY = this.field_22790 - 28;
      // Eight option rows stacked above the bottom button row, spaced between 20 and 24 pixels
      int rowStep = Math.min(24, Math.max(20, (buttonY - 30) / 8));
      // For a 240-high window buttonY is 212 and rowStep is min(24, max(20, 182 / 8 = 22)) = 22,
      // so rows start at 212 - 176 = 36, below the title drawn at y 15.
      int firstRowY = buttonY - rowStep * 8;
      this.method_37063(class_4185.method_46430(this.defaultPlayersMessage(), button -> {
         // Flips the draft flag, then relabels the same button, because its message was fixed when
         // the button was built.
         this.draft.everyoneAffectedByDefault = !this.draft.everyoneAffectedByDefault;
         button.method_25355(this.defaultPlayersMessage());
      }).method_46434(left, firstRowY, contentWidth, 20).method_46431());
      this.addChance(left, firstRowY + rowStep, contentWidth, "option.minecraftdementia.mined_block_restore", this.draft.minedBlockRestoreChance, value -> this.draft.minedBlockRestoreChance = (float)value);
      this.addChance(left, firstRowY + rowStep * 2, contentWidth, "option.minecraftdementia.placed_block_undo", this.draft.placedBlockUndoChance, value -> this.draft.placedBlockUndoChance = (float)value);
      this.addChance(left, firstRowY + rowStep * 3, contentWidth, "option.minecraftdementia.inventory_stack_move", this.draft.inventoryStackMoveChance, value -> this.draft.inventoryStackMoveChance = (float)value);
      this.addChance(left, firstRowY + rowStep * 4, contentWidth, "option.minecraftdementia.container_item_return", this.draft.containerItemReturnChance, value -> this.draft.containerItemReturnChance = (float)value);
      this.addChance(left, firstRowY + rowStep * 5, contentWidth, "option.minecraftdementia.advancement_forget", this.draft.advancementForgetChance, value -> this.draft.advancementForgetChance = (float)value);
      this.addChance(left, firstRowY + rowStep * 6, contentWidth, "option.minecraftdementia.random_block_self_mine", this.draft.randomBlockSelfMineChance, value -> this.draft.randomBlockSelfMineChance = (float)value);
      this.addChance(left, firstRowY + rowStep * 7, contentWidth, "option.minecraftdementia.killed_mob_respawn", this.draft.killedMobRespawnBehindChance, value -> this.draft.killedMobRespawnBehindChance = (float)value);
      int gap = 5;
      // Three equal buttons share the width with two 5-pixel gaps; with contentWidth 310 each is
      // 100 wide, placed at left, left + 105 and left + 210.
      int buttonWidth = (contentWidth - gap * 2) / 3;
      // Reset applies nothing: it opens a new screen on the same parent with a default draft,
      // drops this draft's edits, and still needs Save there.
      this.method_37063(class_4185.method_46430(class_2561.method_43471("controls.reset"), button -> showScreen(new DementiaConfigScreen(this.parent, new DementiaConfig()))).method_46434(left, buttonY, buttonWidth, 20).method_46431());
      this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.cancel"), button -> this.method_25419()).method_46434(left + buttonWidth + gap, buttonY, buttonWidth, 20).method_46431());
      this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.minecraftdementia.save"), button -> {
         // Applies the draft first, then leaves to the parent the same way Cancel does.
         MinecraftDementia.applyConfig(this.draft);
         this.method_25419();
      }).method_46434(left + (buttonWidth + gap) * 2, buttonY, buttonWidth, 20).method_46431());
   }

   /**
    * Each slider starts at the draft's current value and gets a setter lambda that casts the
    * slider's double back to the float field.
    */
   private void addChance(int x, int y, int width, String translationKey, double value, DoubleConsumer setter) {
      this.method_37063(new ChanceSlider(x, y, width, class_2561.method_43471(translationKey), value, setter));
   }

   private class_2561 defaultPlayersMessage() {
      String valueKey = this.draft.everyoneAffectedByDefault ? "value.minecraftdementia.true" : "value.minecraftdementia.false";
      // The label reads as the option text, then ': ', then the translated true or false value.
      return class_2561.method_43471("option.minecraftdementia.everyone_affected_by_default").method_27693(": ").method_10852(class_2561.method_43471(valueKey));
   }

   /**
    * Both Cancel and Save end here; this method only shows the parent and applies no config
    * itself.
    */
   public void method_25419() {
      showScreen(this.parent);
   }

   private static void showScreen(class_437 screen) {
      class_310.method_1551().method_1507(screen);
   }

   @Override
   public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
      super.method_25394(graphics, mouseX, mouseY, partialTick);
      // Draws the title after the superclass rendering, centred at half the width and 15 pixels
      // down.
      graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 15, -1);
   }

   /**
    * Holds its value in field_22753 as a fraction from 0 to 1, shows it as a percentage and passes
    * it to the setter in method_25344.
    */
   private static final class ChanceSlider extends class_357 {
      private final class_2561 label;
      private final DoubleConsumer setter;

      private ChanceSlider(int x, int y, int width, class_2561 label, double value, DoubleConsumer setter) {
         super(x, y, width, 20, class_2561.method_43473(), value);
         this.label = label;
         this.setter = setter;
         // super received empty text, so the constructor builds the label here from the starting
         // value.
         this.method_25346();
      }

      protected void method_25346() {
         // Locale.ROOT keeps a dot as the decimal separator; 0.25 displays as '25.0%' and 0.01 as
         // '1.0%'.
         this.method_25355(this.label.method_27661().method_27693(": ").method_27693(String.format(Locale.ROOT, "%.1f%%", this.field_22753 * 100.0)));
      }

      protected void method_25344() {
         // Passes the double through the setter, and the addChance callers cast it to float.
         this.setter.accept(this.field_22753);
      }
   }
}
