/*
 * Drives one championship from end to end through the Phone harness: it presses keys and reads the
 * game's fields back by reflection. All three tests share one running MIDlet and its GameState.
 * The name-ascending order makes them a chain: a_ ends on screen 5 with the human in slot 0, b_
 * quits from there to screen 0, and c_ starts a new championship from the main menu. The helpers
 * startRun and finishRun wait for GameScreen and then force the athlete over the line, so each run
 * ends after well under a second of real time.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game runs through the methods in order of their names. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChampionshipTest {
    /** A new championship: the name by multi-tap, the nation, the computer athletes, the standings. */
    @Test
    public void a_newChampionship() throws Exception {
        // Phone.toMenu starts the MIDlet only once per JVM, so this canvas and state are the same
        // objects that the later tests use.
        Object canvas = Phone.toMenu();
        Object state = Phone.state();
        // From the main menu, two SELECTs open screen 6 in game mode 2, and the name entry there
        // begins with the default 1UP.
        Phone.press(Phone.SELECT, Phone.SELECT);
        assertEquals(6, Phone.screen());
        assertEquals(2, Phone.get(state, "gameMode"));
        Object entry = Phone.get(canvas, "screen");
        assertEquals("1UP", Phone.get(entry, "nameText"));
        // Multi-tap: pressing '2' twice quickly steps to its second letter, B, which replaces the
        // first character of the default name.
        Phone.press('2', '2');
        assertEquals("BUP", Phone.get(entry, "nameText"));
        // After '3' and RIGHT, the BACK removes a character rather than leaving the screen, which
        // leaves BP.
        Phone.press('3', Phone.RIGHT, Phone.BACK);
        assertEquals("BP", Phone.get(entry, "nameText"));
        Phone.press('4');
        // Waiting more than a second lets the tap on '4' time out as G, so '5' then starts a new
        // letter, J, instead of cycling '4'.
        Thread.sleep(1100);
        // FIRE confirms the name into slotNames[0] and moves on to screen 2.
        Phone.press('5', Phone.FIRE);
        assertEquals("BGJ", ((String[]) Phone.get(state, "slotNames"))[0]);
        assertEquals(2, Phone.screen());

        // Back to the name; emptied, the right soft key starts the entry again, and an empty name
        // is confirmed as 1UP.
        Phone.press(Phone.BACK, Phone.BACK, Phone.BACK, Phone.BACK);
        assertEquals("", Phone.get(entry, "nameText"));
        // With the name emptied, BACK brings BGJ back instead of leaving the entry.
        Phone.press(Phone.BACK);
        assertEquals("BGJ", Phone.get(entry, "nameText"));
        // Three BACKs delete the letters again, and FIRE on the empty name stores the default 1UP.
        Phone.press(Phone.BACK, Phone.BACK, Phone.BACK, Phone.FIRE);
        assertEquals("1UP", ((String[]) Phone.get(state, "slotNames"))[0]);

        // The array is read only once, so the checks below rely on the game changing slotNations
        // in place.
        int[] nations = (int[]) Phone.get(state, "slotNations");
        // RIGHT moves the human's nation from 0 to 1; the label shows string entry 57 and the
        // flag's frame follows the index.
        Phone.press(Phone.RIGHT);
        assertEquals(1, nations[0]);
        assertEquals(Phone.text(57), Phone.get(entry, "nationLabel.text"));
        assertEquals(1, Phone.get(entry, "nationFlag.frameIndex"));
        // Two LEFTs go 1, 0, 10, so the nation index wraps below 0 to 10.
        Phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals(10, nations[0]);
        // SELECT fills slots 1 to 3 with computer athletes: each takes a nation that no earlier
        // slot has, and a name that is string 67 plus that nation.
        Phone.press(Phone.SELECT);
        assertEquals(5, Phone.screen());
        String[] names = (String[]) Phone.get(state, "slotNames");
        for (int i = 1; i < 4; i++) {
            for (int j = 0; j < i; j++) assertNotEquals(nations[j], nations[i]);
            assertEquals(Phone.text(67 + nations[i]), names[i]);
        }
        assertEquals(1, Phone.get(canvas, "soundIndex"));
    }

    /** The menu during a championship: continue, instructions, options, quit. */
    @Test
    public void b_menuDuringChampionship() throws Exception {
        // Starts from screen 5, where a_ ended; BACK opens the in-game menu, screen 12, and its
        // first item returns to 5.
        Object state = Phone.state();
        Phone.press(Phone.BACK);
        assertEquals(12, Phone.screen());
        Phone.press(Phone.SELECT);
        assertEquals(5, Phone.screen());
        Phone.press(Phone.BACK, Phone.DOWN, Phone.SELECT);
        assertEquals(7, Phone.screen());
        Phone.press(Phone.BACK, Phone.BACK, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(9, Phone.screen());
        Phone.press(Phone.BACK);
        assertEquals(12, Phone.screen());
        // UP then SELECT in the menu reaches quit, which returns to screen 0, sets the mode to 0
        // and clears inChampionship.
        Phone.press(Phone.UP, Phone.SELECT);
        assertEquals(0, Phone.screen());
        assertEquals(0, Phone.get(state, "gameMode"));
        assertEquals(false, Phone.get(state, "inChampionship"));
    }

    /** Championship play: the run, results, standings and records, three events to the tables. */
    @Test
    public void c_threeEventsEndAtTheTables() throws Exception {
        Object canvas = Phone.canvas();
        Object state = Phone.state();
        // A new championship: SELECT twice opens the entry, FIRE keeps the name, and SELECT keeps
        // the nation.
        Phone.press(Phone.SELECT, Phone.SELECT, Phone.FIRE, Phone.SELECT);
        assertEquals(5, Phone.screen());
        // FIRE on screen 5 opens the instructions, screen 7, whose first line starts string 26;
        // the next FIRE starts the run.
        Phone.press(Phone.FIRE);
        assertEquals(7, Phone.screen());
        assertTrue(Phone.text(26).startsWith(((String[]) Phone.get(canvas, "screen.pagedText.lines"))[0]));
        Phone.press(Phone.FIRE);
        Object motion = startRun();

        // The menu during the run: the clock stops there and the run carries on after it.
        Thread.sleep(300);
        // The menu interrupts the run. Because runUnderWay is still set, the new GameScreen skips
        // the reset, so startRun returns the same MotionState. Its lastTime starts at -1, so the
        // 300 ms spent in the menu are never added.
        Phone.press(Phone.BACK);
        assertEquals(12, Phone.screen());
        int time = (Integer) Phone.get(motion, "time");
        Thread.sleep(300);
        Phone.press(Phone.SELECT);
        assertSame(motion, startRun());
        assertTrue((Integer) Phone.get(motion, "time") - time < 200);

        // After event 0, the human's time is in slotTimes[0][0], each computer time lies in 34000
        // to 63000, the event moves to 1, and screen 11 lists the time.
        int result = finishRun(motion);
        int[][] times = (int[][]) Phone.get(state, "slotTimes");
        assertEquals(result, times[0][0]);
        for (int i = 1; i < 4; i++) assertTrue(times[i][0] >= 34000 && times[i][0] <= 63000);
        assertEquals(1, Phone.get(state, "event"));
        assertEquals(11, Phone.screen());
        assertEquals(result, ((int[][]) Phone.get(state, "tableValues"))[0][0]);
        // Sound 4 plays on screen 11; waiting until soundState is 0 lets it end before FIRE moves
        // on to screens 4 and 5.
        assertEquals(4, Phone.get(canvas, "soundIndex"));
        Phone.waitUntil("the fanfare ends", () -> (Integer) Phone.get(canvas, "soundState") == 0);
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.screen());
        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.screen());
        // The human's total must equal the static mapTimeScore applied to 1, 0 and the run's time.
        assertEquals(Phone.call(canvas.getClass(), "mapTimeScore", 1, 0, result), ((int[]) Phone.get(state, "slotTotals"))[0]);

        // With the instructions switched off the next run starts at once.
        Phone.press(Phone.BACK, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(true, Phone.get(state, "skipInstructions"));
        Phone.press(Phone.BACK, Phone.BACK, Phone.FIRE);
        // Events 1 and 2: after each run, at most three FIREs step through the result screens back
        // to 5.
        for (int event = 1; event < 3; event++) {
            finishRun(startRun());
            assertEquals(event + 1, Phone.get(state, "event"));
            for (int i = 0; i < 3 && Phone.screen() != 5; i++) Phone.press(Phone.FIRE);
            assertEquals(5, Phone.screen());
            Phone.press(Phone.FIRE);
        }
        // The FIRE after the last event ends the championship: screen 11 shows, the mode drops to
        // 0, and table row 3 holds the human's total.
        assertEquals(11, Phone.screen());
        assertEquals(0, Phone.get(state, "gameMode"));
        assertEquals(((int[]) Phone.get(state, "slotTotals"))[0], ((int[][]) Phone.get(state, "tableValues"))[3][0]);
    }

    /** Waits for the run's pictures and returns the human player's motion. */
    static Object startRun() throws Exception {
        // progress reaches 100 only at the end of GameScreen.run, once the pictures have loaded,
        // so key presses before this point would be ignored.
        Phone.waitUntil("the run", () -> "GameScreen".equals(Phone.panel()) && (Integer) Phone.get(Phone.canvas(), "progress") == 100);
        // screen.motion.state is the MotionController's MotionState, the one kept in
        // state.players.
        return Phone.get(Phone.canvas(), "screen.motion.state");
    }

    /** Puts the athlete just short of the line at 40 s and pushes it over; returns the time. */
    static int finishRun(Object motion) throws Exception {
        // Putting the athlete 100 units short of the line at 40 s means the LEFT push carries it
        // over within the next pass, so the arrival falls between 40000 and 41000.
        Phone.set(motion, "time", 40000);
        ((int[]) Phone.get(motion, "position"))[0] = ((int[]) Phone.get(motion, "target"))[0] - 100;
        Phone.press(Phone.LEFT);
        Phone.waitUntil("the finish", () -> ((int[]) Phone.get(motion, "arrivalTime"))[0] != -1);
        int time = ((int[]) Phone.get(motion, "arrivalTime"))[0];
        assertTrue(time > 40000 && time < 41000);
        return time;
    }
}
