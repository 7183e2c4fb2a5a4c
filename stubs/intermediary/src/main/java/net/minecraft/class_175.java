// Stand-in for Minecraft's AdvancementCriterion (intermediary names): a criterion and the trigger it listens to.
package net.minecraft;

public record class_175<T>(class_179<T> comp_1923) {
}
