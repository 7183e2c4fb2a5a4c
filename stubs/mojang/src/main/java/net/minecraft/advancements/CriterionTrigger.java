// Stand-in for Minecraft's CriterionTrigger (Mojang names). It extends the 26.2 package's type so both packages'
// CriteriaTriggers hold the same objects.
package net.minecraft.advancements;

public interface CriterionTrigger<T> extends net.minecraft.advancements.triggers.CriterionTrigger<T> {
}
