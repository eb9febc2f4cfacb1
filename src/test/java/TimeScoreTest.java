/*
 * Calls mapTimeScore through reflection to check that mode 0 turns scores into times and mode 1
 * turns times back into scores. It also checks formatTime's four display formats.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** GameCanvas.mapTimeScore and formatTime, the rules behind every time, total and table. */
public class TimeScoreTest {
    private static int map(int mode, int event, int value) throws Exception {
        return (Integer) Phone.call(GameCanvas.class, "mapTimeScore", mode, event, value);
    }

    @Test
    public void scoresBecomeTimesBetweenTheColumns() throws Exception {
        // Mode 0 clamps scores of 1400 and above to 34000 and 0 or below to 63000; between, 1300
        // gives 34500 and 1350 gives 34250.
        assertEquals(34000, map(0, 0, 1400));
        assertEquals(34000, map(0, 0, 5000));
        assertEquals(34500, map(0, 0, 1300));
        assertEquals(34250, map(0, 0, 1350));
        assertEquals(63000, map(0, 0, 0));
        assertEquals(63000, map(0, 0, -20));
        assertEquals(130000, map(0, 1, 250));
        // For events 0 to 2, a higher score never gives a longer time.
        for (int event = 0; event < 3; event++) {
            for (int score = 1; score <= 1400; score++) assertTrue(map(0, event, score) <= map(0, event, score - 1));
        }
    }

    @Test
    public void timesTurnBackIntoTheirScores() throws Exception {
        for (int event = 0; event < 3; event++) {
            // Mode 1 undoes mode 0 to within 1 for sampled scores.
            for (int score = 2; score < 1400; score += 7) assertEquals(score, map(1, event, map(0, event, score)), 1);
        }
        // Times at or under 34000 give the top score, 1400.
        assertEquals(1400, map(1, 0, 33000));
        assertEquals(1400, map(1, 0, 34000));
        assertEquals(1, map(1, 2, 150000));
        assertEquals(1, map(1, 2, 400000));
    }

    @Test
    public void formatTimeShowsMinutesSecondsAndFractions() {
        // Format 0 shows two decimals and formats 1 and 2 one, cut rather than rounded, so 179999
        // gives 2:59.9. A time of 0 shows "---", and format 3 prints the plain number.
        assertEquals("1:05.43", GameCanvas.formatTime(0, 65430));
        assertEquals("1:05.4", GameCanvas.formatTime(1, 65430));
        assertEquals("0:34.00", GameCanvas.formatTime(0, 34000));
        assertEquals("2:59.9", GameCanvas.formatTime(2, 179999));
        assertEquals("---", GameCanvas.formatTime(1, 0));
        assertEquals("1889", GameCanvas.formatTime(3, 1889));
    }
}
