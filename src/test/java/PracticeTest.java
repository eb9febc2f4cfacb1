/*
 * Drives the game with key presses from the main menu into a practice run, then checks the
 * finished time on the result screen and the way keys lead back through the practice menu. The
 * state object is read directly to confirm the chosen game mode and event along the way.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PracticeTest {
    /** Practice: choose an event, the run shows its time until a key, then the practice menu. */
    @Test
    public void runShowsTimeAndReturnsToPracticeMenu() throws Exception {
        Object canvas = Phone.toMenu();
        Object state = Phone.state();
        Phone.press(Phone.SELECT, Phone.DOWN, Phone.SELECT);
        assertEquals(3, Phone.screen());
        assertEquals(1, Phone.get(state, "gameMode"));
        Phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals(12, Phone.screen());
        assertEquals(1, Phone.get(state, "event"));
        Phone.press(Phone.SELECT, Phone.FIRE);
        int time = ChampionshipTest.finishRun(ChampionshipTest.startRun());
        // The short pause lets the game leave the run before its panel and the runUnderWay flag
        // are read.
        Thread.sleep(100);
        assertEquals("GameScreen", Phone.panel());
        assertEquals(false, Phone.get(state, "runUnderWay"));
        Object timeLabel = Phone.get(canvas, "screen.timeLabel");
        // The label must equal formatTime in format 1 applied to the same time finishRun returned,
        // so the shown value and the run's time agree.
        assertEquals(Phone.call(canvas.getClass(), "formatTime", 1, time), Phone.get(timeLabel, "text"));
        Phone.press(Phone.FIRE);
        assertEquals(12, Phone.screen());
        Phone.press(Phone.UP, Phone.SELECT);
        assertEquals(3, Phone.screen());
        Phone.press(Phone.SELECT, Phone.BACK);
        assertEquals(3, Phone.screen());
    }
}
