/*
 * Runs every JobsTest case on fabric 1.21.1 to 1.21.11, all of which Game plays with the
 * intermediary host class.
 */
package evberia.dementiamod;

import java.util.stream.Stream;

class IntermediaryJobsTest extends JobsTest {
    @Override
    protected Stream<String> variants() {
        return Stream.of("fabric 1.21.1", "fabric 1.21.2", "fabric 1.21.3", "fabric 1.21.4", "fabric 1.21.5", "fabric 1.21.6",
                "fabric 1.21.7", "fabric 1.21.8", "fabric 1.21.9", "fabric 1.21.10", "fabric 1.21.11");
    }
}
