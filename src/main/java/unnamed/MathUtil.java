/*
 * Small integer helpers: a bounded random pick from one shared generator, absolute value,
 * clamping, and the larger or smaller of two ints.
 */
package unnamed;

import java.util.Random;

final class MathUtil {
    private static final Random random = new Random();

    /**
     * Returns a random value in low..high-1.
     */
    public static int randomRange(int low, int high) {
        // Masking the sign bit keeps the remainder non-negative, so low 2, high 5 gives 2 + r % 3,
        // which is 2..4; high must differ from low.
        return low + (random.nextInt() & 0x7FFFFFFF) % (high - low);
    }

    public static int abs(int n) {
        return n < 0 ? -n : n;
    }

    public static int clamp(int n, int low, int high) {
        return n < low ? low : (n > high ? high : n);
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }
}
