/*
 * Runs every JobsTest case on neoforge 1.21.1 and the neoforge and fabric 26 versions, all of
 * which Game plays with the mojang host class.
 */
package evberia.dementiamod;

import java.util.stream.Stream;

class MojangJobsTest extends JobsTest {
    @Override
    protected Stream<String> variants() {
        return Stream.of("neoforge 1.21.1", "neoforge 26.1", "neoforge 26.1.1", "neoforge 26.1.2", "neoforge 26.2", "neoforge 26.3",
                "fabric 26.1", "fabric 26.1.1", "fabric 26.1.2", "fabric 26.2", "fabric 26.3");
    }
}
