import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SaveTest {
    /** Leaving and coming back: pauseApp saves, and a restart offers the game under way. */
    @Test
    public void restartOffersTheGameUnderWay() throws Exception {
        Object canvas = Phone.toMenu();
        Phone.press(Phone.SELECT, Phone.SELECT, Phone.FIRE, Phone.SELECT);
        assertEquals(5, Phone.screen());
        MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
        Phone.set(Phone.state(), "inChampionship", false);
        Phone.call(canvas, "loadGame");
        assertEquals(true, Phone.get(Phone.state(), "inChampionship"));
        MIDletBridge.getMIDletAccess(Phone.midlet).startApp();

        // A championship between runs: Continue goes back to its standings.
        restart();
        Phone.press(Phone.SELECT);
        assertEquals(5, Phone.screen());

        // A run under way: Continue goes back to the run, where it was.
        Phone.press(Phone.FIRE, Phone.FIRE);
        Object motion = ChampionshipTest.startRun();
        Thread.sleep(300);
        int time = (Integer) Phone.get(motion, "time");
        restart();
        Phone.press(Phone.SELECT);
        assertTrue((Integer) Phone.get(ChampionshipTest.startRun(), "time") >= time);

        // New Game drops it for good.
        restart();
        Phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals(0, Phone.screen());
        assertEquals(false, Phone.get(Phone.state(), "runUnderWay"));
        MIDletBridge.getMIDletAccess(Phone.midlet).destroyApp(true);
        Phone.restart();
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(0, Phone.screen());
    }

    /** Ends the game as the phone does and starts it again to the saved-game screen. */
    private static void restart() throws Exception {
        MIDletBridge.getMIDletAccess(Phone.midlet).destroyApp(true);
        Phone.restart();
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(10, Phone.screen());
    }
}
