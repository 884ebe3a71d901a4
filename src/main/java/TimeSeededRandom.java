/*
 * A Random seeded from the clock, whose nextInt(n) spreads results evenly over 0..n-1. A power of
 * two takes the top bits; any other n draws again whenever the draw falls in the last, partial
 * block of n.
 */
import java.util.Random;

public final class TimeSeededRandom extends Random {

    public TimeSeededRandom() {
        super(System.currentTimeMillis());
    }

    public final int nextInt(int n) {
        if (n <= 0) {
            throw new IllegalArgumentException("n must be positive");
        }

        if ((n & -n) == n) // i.e., n is a power of 2
        {
            return (int) ((n * (long) next(31)) >> 31);
        }

        int bits;
        int val;

        do {
            val = (bits = next(31)) % n;
        } while (bits - val + (n - 1) < 0);

        return val;
    }
}
