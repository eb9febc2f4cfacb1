/*
 * Checks FixedPoint's 16.16 arithmetic against exact values, with small deltas where square roots
 * and the spline round.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** FixedPoint: 16.16 arithmetic. */
public class FixedPointTest {
    /**
     * 1.0 in 16.16 fixed point.
     */
    private static final int ONE = 65536;

    @Test
    public void multiplyAndDivideKeepTheScale() {
        assertEquals(6 * ONE, FixedPoint.multiply(2 * ONE, 3 * ONE));
        // The signs must survive the scaling: -1.5 × 2 = -3 and -1 / 4 = -0.25.
        assertEquals(-3 * ONE, FixedPoint.multiply(-3 * ONE / 2, 2 * ONE));
        assertEquals(3 * ONE / 2, FixedPoint.divide(6 * ONE, 4 * ONE));
        assertEquals(-ONE / 4, FixedPoint.divide(-ONE, 4 * ONE));
        // 5 * ONE + 100 splits into the integer part 5 and the low 16 bits, 100.
        assertEquals(5, FixedPoint.integerPart(5 * ONE + 100));
        assertEquals(100, FixedPoint.fractionPart(5 * ONE + 100));
    }

    @Test
    public void rootsAndHypotenuse() {
        assertEquals(2 * ONE, FixedPoint.sqrt(4 * ONE), 2);
        assertEquals(ONE / 2, FixedPoint.sqrt(ONE / 4), 2);
        assertEquals(5 * ONE, FixedPoint.hypotenuse(3 * ONE, 4 * ONE), 4);
        // Distances of a few hundred pixels: 300 and 300 are 424.26 apart.
        assertEquals(424.26 * ONE, FixedPoint.hypotenuse(300 * ONE, 300 * ONE), ONE / 50);
    }

    @Test
    public void interpolateFollowsTheSpline() {
        // Three knots at x 0, 1 and 2. The argument 3 is the knot count; the last argument is the
        // x to evaluate.
        int[] xs = {0, ONE, 2 * ONE};
        // y = x * x, whose second derivative is 2 everywhere.
        int[] ys = {0, ONE, 4 * ONE};
        // With these second derivatives the spline reproduces the parabola, so x = 1.5 gives 2.25.
        int[] second = {2 * ONE, 2 * ONE, 2 * ONE};
        assertEquals(ONE, FixedPoint.interpolate(xs, ys, second, 3, ONE), 4);
        assertEquals(ONE / 4, FixedPoint.interpolate(xs, ys, second, 3, ONE / 2), 8);
        assertEquals(9 * ONE / 4, FixedPoint.interpolate(xs, ys, second, 3, 3 * ONE / 2), 8);
        // Without curvature it is a straight line between the points.
        assertEquals(5 * ONE / 2, FixedPoint.interpolate(xs, ys, new int[3], 3, 3 * ONE / 2), 4);
    }
}
