/*
 * Walks the options screen, screen 9: the rows stand one below another, difficulty cycles, sound
 * switches the music, the instructions setting toggles, and reset asks first and then clears and
 * saves the tables.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest {
    /** Options: difficulty, sound, instructions before a run, resetting the tables, back. */
    @Test
    public void optionsChangeTheGame() throws Exception {
        Object canvas = Phone.toMenu();
        Object state = Phone.state();
        Phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals(9, Phone.screen());
        Object options = Phone.get(canvas, "screen");
        int above = -1;
        // Each row's absolute y must be more than 8 pixels below the one above, so no two rows
        // overlap.
        for (String row : new String[] {"difficultyLabel", "soundLabel", "instructionsLabel", "resetLabel"}) {
            int y = (Integer) Phone.call(Phone.get(options, row), "getAbsoluteY");
            assertTrue(row + " stands below the row above", y > above + 8);
            above = y;
        }
        // Three SELECTs cycle the level through 2, 0 and 1, and the value label shows string 53
        // plus the level.
        for (int expected : new int[] {2, 0, 1}) {
            Phone.press(Phone.SELECT);
            assertEquals(expected, Phone.get(state, "difficultyLevel"));
            assertEquals(Phone.text(53 + expected), Phone.get(options, "difficultyValue.text"));
        }

        // Sound off stops the music and keeps it off in the menu; on lets it play again.
        Phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals(true, Phone.get(state, "soundOff"));
        assertNull(Phone.get(canvas, "sound"));
        Phone.press(Phone.BACK);
        assertEquals(0, Phone.screen());
        assertNull(Phone.get(canvas, "sound"));
        // Back in options, sound is turned on again, and the menu's music resumes with soundState
        // 1.
        Phone.press(Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT, Phone.BACK);
        assertEquals(false, Phone.get(state, "soundOff"));
        assertEquals(1, Phone.get(canvas, "soundState"));

        // The third row toggles skipInstructions each time it is selected.
        Phone.press(Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(true, Phone.get(state, "skipInstructions"));
        Phone.press(Phone.SELECT);
        assertEquals(false, Phone.get(state, "skipInstructions"));

        // Reset: No leaves the tables, Yes clears them and saves.
        int[][] ids = (int[][]) Phone.get(state, "tableValues");
        String[][] names = (String[][]) Phone.get(state, "tableNames");
        ids[1][0] = 70000;
        names[1][0] = "ANN";
        Phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals(true, Phone.get(options, "confirmingReset"));
        // The second SELECT answers the question with No, leaving the 70000.
        Phone.press(Phone.SELECT);
        assertEquals(false, Phone.get(options, "confirmingReset"));
        assertEquals(70000, ids[1][0]);
        Phone.call(canvas, "saveGame", false);
        // SELECT asks again, LEFT moves to Yes and SELECT clears row 1 to 0 and "---".
        Phone.press(Phone.SELECT, Phone.LEFT, Phone.SELECT);
        assertEquals(0, ids[1][0]);
        assertEquals("---", names[1][0]);
        ids[1][0] = 70000;
        Phone.call(canvas, "loadGame");
        assertEquals(0, ((int[][]) Phone.get(state, "tableValues"))[1][0]);

        Phone.press(Phone.BACK);
        assertEquals(0, Phone.screen());
    }
}
