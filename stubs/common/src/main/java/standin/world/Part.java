// Stand-in host: a block state property of a two-part block (door half, bed part) and its values.
package standin.world;

import java.util.List;

public final class Part {
    private final String name;
    private final List<String> values;

    Part(String name, String... values) {
        this.name = name;
        this.values = List.of(values);
    }

    public String name() {
        return name;
    }

    public List<String> values() {
        return values;
    }
}
