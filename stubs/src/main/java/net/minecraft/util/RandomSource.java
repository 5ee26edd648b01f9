// Stand-in for the host class net.minecraft.util.RandomSource.
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers. */
public interface RandomSource {
    static RandomSource create() {
        Random r = new Random();
        return new RandomSource() {
            @Override public float nextFloat() { return r.nextFloat(); }
            @Override public int nextInt(int bound) { return r.nextInt(bound); }
        };
    }

    float nextFloat();

    int nextInt(int bound);
}
