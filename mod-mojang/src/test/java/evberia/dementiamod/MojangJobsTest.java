package evberia.dementiamod;

import java.util.stream.Stream;

class MojangJobsTest extends JobsTest {
    @Override
    protected Stream<String> variants() {
        return Stream.of("neoforge 26.1");
    }
}
