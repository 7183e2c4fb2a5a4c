// Stand-in for Minecraft's Advancement (Mojang names): its display (empty for hidden ones) and its criteria.
package net.minecraft.advancements;

import java.util.Map;
import java.util.Optional;

public record Advancement(Optional<String> display, Map<String, Criterion<?>> criteria) {
}
