package unnamed;

/**
 * Integer math: the game keeps to int arithmetic, as on CLDC phones.
 */
public final class MathUtil {

    /**
     * Returns the integer square root of a non-negative value, rounded down.
     * Example: 50 gives 7, 49 gives 7, 48 gives 6.
     */
    public static int sqrt(int value) {
        // A negative value gives 0, since no trial square is at or below it.
        int root = 0;
        // Builds the root bit by bit; 46340 is the largest root whose square fits an int.
        for (int bit = 1 << 15; bit > 0; bit >>= 1) {
            int trial = root | bit;
            // The bound is tested first so trial * trial never overflows: 46341 squared is
            // 2147488281, past Integer.MAX_VALUE.
            if (trial <= 46340 && trial * trial <= value) {
                root = trial;
            }
        }
        return root;
    }
}
