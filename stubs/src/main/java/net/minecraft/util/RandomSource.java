// Stand-in for Minecraft's RandomSource (not the real interface): a seeded random number generator.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() { return create(new Random().nextLong()); }
    static RandomSource create(long seed) { return new Seeded(seed); }

    RandomSource fork();
    void setSeed(long seed);
    int nextInt();
    int nextInt(int bound);
    long nextLong();
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();
    double nextGaussian();

    /** java.util.Random's 48-bit generator; the same seed gives the same sequence. */
    final class Seeded implements RandomSource {
        /**
         * java.util.Random accepts calls from several threads at once, while Minecraft's seeded
         * source treats concurrent use as an error, so this stub lets such calls pass unnoticed.
         */
        private final Random random;

        Seeded(long seed) { random = new Random(seed); }

        @Override public RandomSource fork() { return new Seeded(random.nextLong()); }
        @Override public void setSeed(long seed) { random.setSeed(seed); }
        @Override public int nextInt() { return random.nextInt(); }
        @Override public int nextInt(int bound) { return random.nextInt(bound); }
        @Override public long nextLong() { return random.nextLong(); }
        @Override public boolean nextBoolean() { return random.nextBoolean(); }
        @Override public float nextFloat() { return random.nextFloat(); }
        @Override public double nextDouble() { return random.nextDouble(); }
        @Override public double nextGaussian() { return random.nextGaussian(); }
    }
}
