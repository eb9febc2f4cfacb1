/*
 * Holds the two-axis motion record that MotionController reads and updates, and writes it to or
 * reads it from data streams. readState and writeState visit fields in the same order: time, then
 * for each axis its position, previous position, velocity, acceleration, target, mode, minimum,
 * maximum and arrival time, then the interleaved cross-value and saved-velocity pairs, and finally
 * the initialized flag. Changing one order without the other misreads saved data. Each int takes 4
 * bytes, so a record is 4 + 2 * (36 + 16) + 1 = 109 bytes.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class MotionState {

    int time;
    int[] position = new int[2];
    int[] previousPosition = new int[2];
    int[] velocity = new int[2];
    int[] acceleration = new int[2];
    int[] target = new int[2];
    /**
     * 1 stops the axis at its target from below and 2 from above; other values let it pass
     * through.
     */
    int[] mode = new int[2];
    int[] minimum = new int[2];
    int[] maximum = new int[2];
    int[] arrivalTime = new int[2];
    /**
     * Row axis holds both axes' positions at the moment that axis reached its target;
     * savedVelocities holds the velocities from that step.
     */
    int[][] crossValues = new int[2][2];
    int[][] savedVelocities = new int[2][2];
    /**
     * When true, MotionController's constructor keeps these values instead of zeroing them.
     */
    boolean initialized;

    public final void readState(DataInputStream input) throws IOException {
        this.time = input.readInt();
        for (int axis = 0; axis < 2; ++axis) {
            this.position[axis] = input.readInt();
            this.previousPosition[axis] = input.readInt();
            this.velocity[axis] = input.readInt();
            this.acceleration[axis] = input.readInt();
            this.target[axis] = input.readInt();
            this.mode[axis] = input.readInt();
            this.minimum[axis] = input.readInt();
            this.maximum[axis] = input.readInt();
            this.arrivalTime[axis] = input.readInt();
            for (int other = 0; other < 2; ++other) {
                // Cross values and saved velocities alternate within each pair, not as two
                // separate blocks.
                this.crossValues[axis][other] = input.readInt();
                this.savedVelocities[axis][other] = input.readInt();
            }
        }
        this.initialized = input.readBoolean();
    }

    public final void writeState(DataOutputStream output) throws IOException {
        output.writeInt(this.time);
        for (int axis = 0; axis < 2; ++axis) {
            output.writeInt(this.position[axis]);
            output.writeInt(this.previousPosition[axis]);
            output.writeInt(this.velocity[axis]);
            output.writeInt(this.acceleration[axis]);
            output.writeInt(this.target[axis]);
            output.writeInt(this.mode[axis]);
            output.writeInt(this.minimum[axis]);
            output.writeInt(this.maximum[axis]);
            output.writeInt(this.arrivalTime[axis]);
            for (int other = 0; other < 2; ++other) {
                output.writeInt(this.crossValues[axis][other]);
                output.writeInt(this.savedVelocities[axis][other]);
            }
        }
        output.writeBoolean(this.initialized);
    }
}
