/*
 * Round-trips a GameState through writeState and readState. Reflection first gives every
 * non-static field, array element and nested MotionState its own value. The comparison then shows
 * a field that one method leaves out, or that the two methods handle in a different order. The
 * byte count left over shows anything written but never read.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;

public class GameStateTest {
    /**
     * The counter is shared across all nesting, so no two leaves get the same int or String.
     */
    private int next;

    /** The save: every field of GameState and of its MotionStates is written and read back. */
    @Test
    public void everyFieldSurvivesWriteAndRead() throws Exception {
        GameState saved = new GameState();
        fill(saved);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        saved.writeState(new DataOutputStream(bytes));
        GameState read = new GameState();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        read.readState(in);
        // Zero bytes left means readState consumed exactly what writeState produced.
        assertEquals(0, in.available());
        assertSame(saved, read, "GameState");
    }

    /** Gives every field, array element and nested MotionState a value of its own. */
    private void fill(Object target) throws Exception {
        for (Field f : target.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            f.set(target, value(f.getType(), f.get(target)));
        }
    }

    private Object value(Class<?> type, Object old) throws Exception {
        next++;
        if (type == int.class) return next;
        // Booleans follow the parity of next's set bits: 1 and 2 give true, 3 gives false, so
        // neighbouring fields differ.
        if (type == boolean.class) return Integer.bitCount(next) % 2 == 1;
        if (type == String.class) return "s" + next;
        if (type.isArray()) {
            // Arrays are filled in place at the length that GameState's constructor gave them, so
            // every array field must already exist.
            for (int i = 0; i < Array.getLength(old); i++) Array.set(old, i, value(type.getComponentType(), Array.get(old, i)));
            return old;
        }
        // Any other object, such as a MotionState, is filled field by field, recursively.
        fill(old);
        return old;
    }

    /**
     * Compares arrays element by element and GameState and MotionState field by field, and names
     * the failing path, for example GameState.players[0].position[1].
     */
    private static void assertSame(Object expected, Object actual, String where) throws Exception {
        if (expected.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(expected); i++) assertSame(Array.get(expected, i), Array.get(actual, i), where + "[" + i + "]");
        } else if (expected instanceof GameState || expected instanceof MotionState) {
            for (Field f : expected.getClass().getDeclaredFields()) {
                f.setAccessible(true);
                assertSame(f.get(expected), f.get(actual), where + "." + f.getName());
            }
        } else {
            assertEquals(where, expected, actual);
        }
    }
}
