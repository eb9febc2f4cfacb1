/*
 * Checks the quit item of the main menu: the closing screen stays for at least 2 s, the MIDlet
 * ends, and a setting survives the save.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
    /** Exit: the closing text stays 2 s, then the game is saved and the MIDlet ends. */
    @Test
    public void exitShowsClosingTextSavesAndEnds() throws Exception {
        Object canvas = Phone.toMenu();
        // The difficulty is set directly, so reading 2 after the restart can only come from the
        // save written on exit.
        Phone.set(Phone.state(), "difficultyLevel", 2);
        Phone.press(Phone.UP, Phone.SELECT);
        assertEquals("SplashScreen", Phone.panel());
        assertEquals("2004 Northwind", Phone.get(Phone.get(canvas, "screen"), "lastChild.text"));
        long shown = System.currentTimeMillis();
        Phone.waitUntil("the MIDlet ends", () -> !Phone.running());
        // 1900 rather than 2000 allows 100 ms of slack in the timing.
        assertTrue(System.currentTimeMillis() - shown >= 1900);

        // restart keeps the in-memory record stores, so the new MIDlet loads what the old one
        // saved.
        Phone.restart();
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        Phone.waitUntil("the main menu", () -> Phone.screen() == 0);
        assertEquals(2, Phone.get(Phone.state(), "difficultyLevel"));
    }
}
