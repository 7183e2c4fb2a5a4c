// Stand-in for Minecraft's Advancement (intermediary names): its display (empty for hidden ones) and its criteria.
package net.minecraft;

import java.util.Map;
import java.util.Optional;

public record class_161(Optional<String> comp_1913, Map<String, class_175<?>> comp_1915) {
}
