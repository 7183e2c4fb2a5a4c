// Stand-in host: what the Minecraft stand-ins' text components share: a literal or a translation key, then the
// appended parts.
package standin.world;

import java.util.ArrayList;
import java.util.List;

public class Text {
    private final String literal;
    private final String key;
    private final List<Text> siblings = new ArrayList<>();

    /**
     * A null key makes a literal text.
     */
    protected Text(String literal, String key) {
        this.literal = literal;
        this.key = key;
    }

    /**
     * A copy with the same content and parts, that can be appended to on its own.
     */
    protected Text(Text original) {
        this(original.literal, original.key);
        siblings.addAll(original.siblings);
    }

    protected final void join(Text sibling) {
        siblings.add(sibling);
    }

    public String getString() {
        StringBuilder text = new StringBuilder(key == null ? literal : Lang.translate(key));
        for (Text sibling : siblings) {
            text.append(sibling.getString());
        }
        return text.toString();
    }
}
