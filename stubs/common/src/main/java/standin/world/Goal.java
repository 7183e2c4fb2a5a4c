// Stand-in host: an advancement of the stand-in game: its id, whether it has a display, and its criteria by name
// with the trigger each one listens to.
package standin.world;

import java.util.Map;

public record Goal(String id, boolean shown, Map<String, String> criteria) {
}
