/*
 * Fills the game state's slot times, totals and names by hand and calls recordRanking through
 * Phone.call to check ordering, ties, full tables and which slots are counted. It then reads the
 * table values, names and new-entry flags back from the state.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** GameCanvas.recordRanking: who enters the high score tables, and where. */
public class RankingTest {
    /**
     * The tests write into these arrays and then read recordRanking's results from them.
     */
    private Object canvas, state;
    private int[][] times, ids;
    private String[] names;

    /**
     * Each test starts a fresh game with cleared tables and two players, though names are set for
     * three slots.
     */
    @Before
    public void twoPlayersAndEmptyTables() throws Exception {
        canvas = Phone.start();
        state = Phone.state();
        Phone.call(canvas, "resetTable");
        Phone.set(state, "playerCount", 2);
        times = (int[][]) Phone.get(state, "slotTimes");
        ids = (int[][]) Phone.get(state, "tableValues");
        names = (String[]) Phone.get(state, "slotNames");
        names[0] = "ANN";
        names[1] = "BOB";
        names[2] = "CPU";
    }

    /**
     * In these tests the result is true when at least one player entered the table and false when
     * none did.
     */
    private boolean record(int table) throws Exception {
        return (Boolean) Phone.call(canvas, "recordRanking", table);
    }

    @Test
    public void fasterTimesRankFirstAndTiesGoBelow() throws Exception {
        times[0][1] = 80000;
        times[1][1] = 70000;
        // Slot 2 lies beyond playerCount 2, so its faster 60000 never enters: row 2 stays 0.
        times[2][1] = 60000;
        assertTrue(record(1));
        assertEquals(70000, ids[1][0]);
        assertEquals("BOB", ((String[][]) Phone.get(state, "tableNames"))[1][0]);
        assertEquals(80000, ids[1][1]);
        assertEquals(0, ids[1][2]);
        assertTrue(((boolean[][]) Phone.get(state, "tableNewEntries"))[1][1]);

        // ANN ties BOB's 70000 and goes below him, pushing 80000 to row 2; BOB's time of 0 is not
        // entered.
        times[0][1] = 70000;
        times[1][1] = 0;
        assertTrue(record(1));
        assertArrayEquals(new int[] {70000, 70000, 80000}, new int[] {ids[1][0], ids[1][1], ids[1][2]});
        assertEquals("ANN", ((String[][]) Phone.get(state, "tableNames"))[1][1]);
    }

    @Test
    public void aFullTablePushesOutItsLastRowOrDropsTheEntry() throws Exception {
        // Rows hold 40000 to 49000; 48500 lands in row 9 after 48000, pushing 49000 out, while
        // 49500 is slower than the new last row and is dropped.
        for (int row = 0; row < 10; row++) ids[0][row] = 40000 + row * 1000;
        times[0][0] = 48500;
        times[1][0] = 49500;
        assertTrue(record(0));
        assertEquals(48500, ids[0][9]);
        assertEquals(48000, ids[0][8]);
        times[0][0] = 50000;
        times[1][0] = 0;
        assertFalse(record(0));
        assertEquals(48500, ids[0][9]);
    }

    /**
     * Table 3 is filled from slotTotals rather than times and puts larger values first, so 3000
     * tops 2000.
     */
    @Test
    public void higherTotalsRankFirst() throws Exception {
        int[] totals = (int[]) Phone.get(state, "slotTotals");
        totals[0] = 2000;
        totals[1] = 3000;
        assertTrue(record(3));
        assertArrayEquals(new int[] {3000, 2000, 0}, new int[] {ids[3][0], ids[3][1], ids[3][2]});
    }
}
