/*
 * Walks the main menu: the focus wraps between items 0 and 5 both ways, the first five items open
 * screens 19, 9, 7, 11 and 8, and each BACK returns to screen 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
    /** The main menu: the highlight moves and wraps, each item opens its screen, the music plays. */
    @Test
    public void itemsOpenTheirScreens() throws Exception {
        Object canvas = Phone.toMenu();
        // On the menu, sound 0 is playing with soundState 1.
        assertEquals(0, Phone.get(canvas, "soundIndex"));
        assertEquals(1, Phone.get(canvas, "soundState"));
        Object menu = Phone.get(canvas, "screen");
        Phone.press(Phone.UP);
        assertEquals(5, Phone.get(menu, "focusIndex"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.get(menu, "focusIndex"));

        int[] opens = {19, 9, 7, 11, 8};
        for (int item = 0; item < opens.length; item++) {
            // Pressing DOWN item times from the top only works if each return to screen 0 sets the
            // focus back to item 0.
            for (int i = 0; i < item; i++) Phone.press(Phone.DOWN);
            Phone.press(Phone.SELECT);
            assertEquals(opens[item], Phone.screen());
            Phone.press(Phone.BACK);
            assertEquals(0, Phone.screen());
        }
    }
}
