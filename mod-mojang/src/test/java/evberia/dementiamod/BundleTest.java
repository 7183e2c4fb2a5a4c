/*
 * Checks, for both neoforge and fabric, that a Minecraft version no variant fits makes the run
 * exit with 1 and log the initialization error naming the loader and version.
 */
package evberia.dementiamod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class BundleTest {
    @ParameterizedTest
    @ValueSource(strings = {"neoforge", "fabric"})
    void unknownVersionFailsWithTheBundlesMessage(String loader) throws Exception {
        Game game = Game.play(loader + " 9.9", null, "join Alex");
        assertEquals(1, game.exit);
        assertTrue(game.log.contains("error: Could not initialize Dementia on " + loader + " for Minecraft 9.9"), game.log);
    }
}
