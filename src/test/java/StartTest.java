/*
 * Presses keys from launch through two splash stages and the title to screen 17. It checks that
 * leaving there ends the MIDlet with no record store, and that after a restart, going on to the
 * main menu creates the single store torino.dat.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
    /** The start: the splash pictures, the title and the main menu, which makes the save. */
    @Test
    public void keysPassSplashAndTitleToMenu() throws Exception {
        Object canvas = Phone.start();
        assertEquals("SplashScreen", Phone.panel());
        assertEquals(0, Phone.get(canvas, "screen.stage"));
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(2, Phone.get(canvas, "screen.stage"));
        Phone.press(Phone.FIRE);
        assertEquals(17, Phone.screen());
        Phone.press(Phone.BACK);
        Phone.waitUntil("the MIDlet ends", () -> !Phone.running());
        // No store exists yet because the main menu was never reached.
        assertNull(RecordStore.listRecordStores());

        Phone.restart();
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(17, Phone.screen());
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the main menu", () -> Phone.screen() == 0);
        assertArrayEquals(new String[] {"torino.dat"}, RecordStore.listRecordStores());
    }
}
