/*
 * Checks MotionController on its own MotionState: a fresh state is zeroed, advance moves in passes
 * of at most 50 ms, velocity is clamped to its bounds, and a crossing of the target is timed
 * within its pass.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** MotionController: the motion of a run. */
public class MotionControllerTest {
    /** Velocity 1.0 moves 66 units a millisecond. */
    private static MotionController moving(int target, int mode) {
        MotionController motion = new MotionController(new MotionState());
        motion.setBounds(0, -1000000, 1000000);
        motion.setVelocityValue(65536, 0);
        motion.setTarget(0, target, mode);
        motion.resetArrival();
        return motion;
    }

    @Test
    public void aFreshStateIsZeroedAndASavedOneKept() {
        // The first controller zeroes the fresh state, so 5 is lost; the second, given the same
        // state, keeps the 7 that was written afterwards.
        MotionState state = new MotionState();
        state.position[0] = 5;
        assertEquals(0, new MotionController(state).getValue(0));
        state.position[0] = 7;
        assertEquals(7, new MotionController(state).getValue(0));
    }

    @Test
    public void advanceMovesInPassesOfFiftyMilliseconds() {
        MotionController motion = moving(1000000, 0);
        motion.setAcceleration(65536, 0);
        // 120 ms run as passes of 50, 50 and 20 ms.
        motion.advance(120);
        // Each pass adds the acceleration first: 3300, then 3300 and 1320 to the velocity.
        int v1 = 65536 + 3300, v2 = v1 + 3300, v3 = v2 + 1320;
        // Each pass moves by its updated velocity as a 16.16 factor times that pass's 3300 or 1320
        // units.
        int expected = FixedPoint.multiply(v1, 3300) + FixedPoint.multiply(v2, 3300) + FixedPoint.multiply(v3, 1320);
        assertEquals(expected, motion.getValue(0));
        assertEquals(120, motion.getElapsed());
        // -1 means no arrival yet; the target of 1000000 is far away.
        assertEquals(-1, motion.getArrivalTime(0));
    }

    @Test
    public void velocityStaysWithinItsBounds() {
        MotionController motion = moving(1000000, 0);
        // With bounds 0 to 70000, 65536 + 50000 is clamped to 70000, a pass with a huge
        // deceleration stops at 0, and adding -5 stays at 0.
        motion.setBounds(0, 0, 70000);
        motion.addVelocity(0, 50000);
        assertEquals(70000, motion.getVelocity(0));
        motion.setAcceleration(-65536 * 100, 0);
        motion.advance(50);
        assertEquals(0, motion.getVelocity(0));
        motion.addVelocity(0, -5);
        assertEquals(0, motion.getVelocity(0));
    }

    @Test
    public void arrivalIsTimedWithinThePassAndModeOneStopsThere() {
        // At 3300 units a pass, the target 1650 is reached halfway through, 25 ms after 1000, so
        // the arrival is 1025; mode 1 then holds the target with velocity 0.
        MotionController motion = moving(1650, 1);
        motion.setTime(1000);
        motion.advance(50);
        assertEquals(1025, motion.getArrivalTime(0));
        assertEquals(1650, motion.getValue(0));
        assertEquals(0, motion.getVelocity(0));

        // Mode 0 does not stop, so the full pass reaches 3300 while the arrival is still timed at
        // 25.
        MotionController through = moving(1650, 0);
        through.setBounds(1, -1000000, 1000000);
        through.setVelocityValue(65536, -32768);
        through.advance(50);
        assertEquals(25, through.getArrivalTime(0));
        assertEquals(3300, through.getValue(0));
        // Where the other axis was at the arrival: half as fast, the other way, 25 ms in.
        assertArrayEquals(new int[] {1650, -825}, through.getCrossValues(0));
    }
}
