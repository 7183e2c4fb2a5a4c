// Stand-in for Minecraft's Criterion (Mojang names): a criterion and the trigger it listens to.
package net.minecraft.advancements;

public record Criterion<T>(CriterionTrigger<T> trigger) {
}
