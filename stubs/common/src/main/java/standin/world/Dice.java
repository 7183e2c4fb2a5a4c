// Stand-in host: a random source. Every source is reseeded by the start's "seed" action, and sources made after it
// start from that seed.
package standin.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Dice {
    private static final List<Dice> ALL = new ArrayList<>();
    private static Long seed;

    private final Random random;

    public Dice() {
        random = seed == null ? new Random() : new Random(seed);
        ALL.add(this);
    }

    public static void reseed(long newSeed) {
        seed = newSeed;
        for (Dice dice : ALL) {
            dice.random.setSeed(newSeed);
        }
    }

    public float nextFloat() {
        return random.nextFloat();
    }

    public int nextInt(int bound) {
        return random.nextInt(bound);
    }
}
