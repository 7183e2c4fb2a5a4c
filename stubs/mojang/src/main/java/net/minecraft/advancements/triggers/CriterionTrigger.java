// Stand-in for Minecraft's CriterionTrigger of the 26.2 package (Mojang names).
package net.minecraft.advancements.triggers;

public interface CriterionTrigger<T> {
}
