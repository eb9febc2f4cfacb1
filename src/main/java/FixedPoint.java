/**
 * Signed 16.16 fixed-point math, where 65536 is 1.0: products and quotients pass through a long so
 * the 32.32 intermediate keeps its bits, sqrt runs Newton steps that hypotenuse reuses, and
 * interpolate blends the ends of a table interval that it finds by binary search.
 */
public final class FixedPoint {
    public static final int integerPart(int value) {
        return value >> 16;
    }

    public static final int fractionPart(int value) {
        return value & 0xffff;
    }

    public static final int multiply(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    public static final int divide(int a, int b) {
        // Equals a * 65536 / b, truncated by long division; a zero b throws ArithmeticException.
        return (int) (((long) a << 32) / b >> 16);
    }

    public static final int sqrt(long value) {
        long x = value + 65536L >> 1;

        // From (value + 1.0) / 2 a step does little more than halve a guess far above the root, so
        // 18 steps are needed to reach it for every value that value << 16 keeps within a long.
        for (int i = 0; i < 18; i++) {
            x = x + (value << 16) / x >> 1;
        }

        return (int) x;
    }

    public static final int hypotenuse(int x, int y) {
        return sqrt((long) x * x + (long) y * y >> 16);
    }

    public static final int interpolate(int[] xs, int[] ys, int[] slopes, int n, int x) {
        int lo = 0;
        int hi = n - 1;

        while (hi - lo > 1) {
            int mid = hi + lo >> 1;
            if (xs[mid] > x) {
                hi = mid;
            } else {
                lo = mid;
            }
        }

        int span = xs[hi] - xs[lo];
        // For xs {0, 2.0} and x = 0.5 these weights come out as 0.75 and 0.25. The cubic terms
        // after them vanish at both knots, so x equal to xs[i] returns ys[i].
        int wHi = divide(xs[hi] - x, span);
        int wLo = divide(x - xs[lo], span);
        return multiply(wHi, ys[lo])
                + multiply(wLo, ys[hi])
                + multiply(multiply(multiply(multiply(wHi, wHi) - 65536, xs[hi] - x), slopes[lo])
                        + multiply(multiply(multiply(wLo, wLo) - 65536, x - xs[lo]), slopes[hi]),
                        multiply(span, 10923));
    }
}
