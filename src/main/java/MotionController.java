/**
 * Simulates motion on two independent fixed-point axes held in a MotionState, which can be shared
 * with other code or persisted. advance applies acceleration to velocity and velocity to position
 * in steps of at most 50 time units, clamping velocity to each axis's minimum and maximum on every
 * step. When an axis reaches or passes its target, the step records the time, where both axes then
 * were, and the velocities. Target mode 1 stops an axis from rising past its target and mode 2
 * from falling below it. With default bounds of 0 and 0 every velocity clamps to 0, so setBounds
 * must come before any motion.
 */
public final class MotionController {

    private MotionState state;
    /**
     * Scratch positions for the current step: all axes are computed from the old positions before
     * any is committed.
     */
    private int[] current = new int[2];

    /**
     * A null state gets a fresh one; a state already marked initialized, for example from
     * readState, is kept as it is rather than zeroed.
     */
    public MotionController(MotionState state) {
        if (state == null) {
            this.state = new MotionState();
        } else {
            this.state = state;
        }
        if (!this.state.initialized) {
            this.state.time = 0;
            for (int axis = 0; axis < 2; axis++) {
                this.state.previousPosition[axis] = 0;
                this.state.position[axis] = 0;
                this.state.velocity[axis] = 0;
                this.state.acceleration[axis] = 0;
                this.state.target[axis] = 0;
                this.state.mode[axis] = 0;
                this.state.minimum[axis] = 0;
                this.state.maximum[axis] = 0;
                this.state.arrivalTime[axis] = 0;
                for (int other = 0; other < 2; other++) {
                    this.state.crossValues[axis][other] = 0;
                    this.state.savedVelocities[axis][other] = 0;
                }
            }
            this.state.initialized = true;
        }
    }

    public final void advance(int elapsed) {
        while (elapsed > 0) {
            // Long intervals are split into steps of at most 50, so 120 runs as 50, 50 and 20;
            // each step is multiplied by 66 before the fixed-point products.
            int step = elapsed < 50 ? elapsed : 50;
            int scaled = step * 66;
            for (int axis = 0; axis < 2; axis++) {
                this.state.velocity[axis] += FixedPoint.multiply(this.state.acceleration[axis], scaled);
                // Velocity is clamped on every step, so acceleration alone cannot push it past the
                // bounds.
                this.state.velocity[axis] = this.state.velocity[axis] <= this.state.minimum[axis] ? this.state.minimum[axis] : (this.state.velocity[axis] >= this.state.maximum[axis] ? this.state.maximum[axis] : this.state.velocity[axis]);
                this.current[axis] = this.state.position[axis] + FixedPoint.multiply(this.state.velocity[axis], scaled);
            }
            for (int axis = 0; axis < 2; axis++) {
                // Axes that did not move this step skip the target checks.
                if (this.current[axis] != this.state.position[axis]) {
                    int gap = this.state.target[axis] - this.current[axis];
                    int total = this.state.target[axis] - this.state.position[axis];
                    // the target is reached or crossed within this step: record when and where
                    if (total != 0 && (gap == 0 || ((gap ^ total) & 0x80000000) != 0)) {
                        // The part of the step at which the target was hit, assuming even speed:
                        // from 0 toward target 30, reaching 60 in a step of 50, arrival comes 30 *
                        // 50 / 60 = 25 units into the step. Differing sign bits of gap and total
                        // mean the target was passed.
                        int elapsedSteps = (this.state.target[axis] - this.state.position[axis]) * step / (this.current[axis] - this.state.position[axis]);
                        int scaledSteps = elapsedSteps * 66;
                        // Arrival time is the step's start time plus that part of the step.
                        this.state.arrivalTime[axis] = this.state.time + elapsedSteps;
                        this.state.savedVelocities[axis][0] = this.state.velocity[0];
                        this.state.savedVelocities[axis][1] = this.state.velocity[1];
                        this.state.crossValues[axis][axis] = this.state.target[axis];
                        for (int other = 0; other < 2; other++) {
                            if (axis != other) {
                                // The other axis's position at the arrival moment, taken from its
                                // position at the start of the step and its updated velocity.
                                this.state.crossValues[axis][other] = this.state.position[other] + FixedPoint.multiply(this.state.velocity[other], scaledSteps);
                            }
                        }
                    }
                    // The crossing record above uses the unclamped position; mode 1 then holds the
                    // axis at the target and drops only upward velocity, and mode 2 mirrors this
                    // for downward motion.
                    if (this.current[axis] > this.state.target[axis] && this.state.mode[axis] == 1) {
                        this.current[axis] = this.state.target[axis];
                        if (this.state.velocity[axis] > 0) {
                            this.state.velocity[axis] = 0;
                        }
                    } else if (this.current[axis] < this.state.target[axis] && this.state.mode[axis] == 2) {
                        this.current[axis] = this.state.target[axis];
                        if (this.state.velocity[axis] < 0) {
                            this.state.velocity[axis] = 0;
                        }
                    }
                }
            }
            for (int axis = 0; axis < 2; axis++) {
                // previousPosition keeps the start of the last step, so after advance it and
                // position differ by that final step only.
                this.state.previousPosition[axis] = this.state.position[axis];
                this.state.position[axis] = this.current[axis];
            }
            this.state.time += step;
            elapsed -= step;
        }
    }

    /**
     * The sum is clamped, so a change beyond the bounds is cut off at the bound.
     */
    public final void addVelocity(int axis, int delta) {
        this.state.velocity[axis] += delta;
        this.state.velocity[axis] = this.state.velocity[axis] <= this.state.minimum[axis] ? this.state.minimum[axis] : (this.state.velocity[axis] >= this.state.maximum[axis] ? this.state.maximum[axis] : this.state.velocity[axis]);
    }

    public final int getElapsed() {
        return this.state.time;
    }

    public final int getValue(int axis) {
        return this.state.position[axis];
    }

    public final int getTarget(int axis) {
        return this.state.target[axis];
    }

    public final int getVelocity(int axis) {
        return this.state.velocity[axis];
    }

    public final int getMin(int axis) {
        return this.state.minimum[axis];
    }

    public final int getMax(int axis) {
        return this.state.maximum[axis];
    }

    public final int getArrivalTime(int axis) {
        return this.state.arrivalTime[axis];
    }

    /**
     * Returns a new array, so callers cannot change the stored values through it.
     */
    public final int[] getCrossValues(int axis) {
        int[] values = new int[2];
        for (int other = 0; other < 2; ++other) {
            values[other] = this.state.crossValues[axis][other];
        }
        return values;
    }

    final void setTarget(int axis, int target, int mode) {
        this.state.target[axis] = target;
        this.state.mode[axis] = mode;
    }

    final void setBounds(int axis, int minimum, int maximum) {
        this.state.minimum[axis] = minimum;
        this.state.maximum[axis] = maximum;
    }

    /**
     * Setting previousPosition too means no motion shows between the old and new positions.
     */
    final void setPosition(int x, int y) {
        this.state.position[0] = x;
        this.state.position[1] = y;
        this.state.previousPosition[0] = x;
        this.state.previousPosition[1] = y;
    }

    final void setVelocityValue(int x, int y) {
        this.state.velocity[0] = x;
        this.state.velocity[1] = y;
    }

    final void setAcceleration(int x, int y) {
        this.state.acceleration[0] = x;
        this.state.acceleration[1] = y;
    }

    final void setTime(int time) {
        this.state.time = time;
    }

    /**
     * -1 marks that no arrival has been recorded; the next crossing in advance overwrites it.
     */
    final void resetArrival() {
        this.state.arrivalTime[0] = -1;
        this.state.arrivalTime[1] = -1;
    }
}
