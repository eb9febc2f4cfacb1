/*
 * Fills table 0's names, opens the high score screen from the main menu and turns its pages with
 * left and right, checking the page label text. Up and down then scroll the visible name labels
 * over the ten rows.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TablesTest {
    /** The high score tables: four pages turned by left and right, rows scrolled by up and down. */
    @Test
    public void pagesTurnAndRowsScroll() throws Exception {
        Object canvas = Phone.toMenu();
        String[][] names = (String[][]) Phone.get(Phone.state(), "tableNames");
        for (int row = 0; row < 10; row++) names[0][row] = "P" + row;
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(11, Phone.screen());
        Object tables = Phone.get(canvas, "screen");
        // The screen opens on page 3.
        assertEquals(3, Phone.get(tables, "focusIndex"));
        assertEquals(Phone.text(6), Phone.get(tables, "pageLabel.text"));
        Phone.press(Phone.RIGHT);
        // Right from page 3 wraps to page 0; two lefts then go 3 and 2.
        assertEquals(0, Phone.get(tables, "focusIndex"));
        assertEquals(Phone.text(23), Phone.get(tables, "pageLabel.text"));
        Phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals(2, Phone.get(tables, "focusIndex"));
        // Two rights from page 2 wrap through 3 back to page 0, whose names were filled.
        Phone.press(Phone.RIGHT, Phone.RIGHT);

        Object[] shown = (Object[]) Phone.get(tables, "nameLabels");
        assertEquals("P0", Phone.get(shown[0], "text"));
        int rows = shown.length;
        for (int i = 1; i < rows; i++) {
            // Each visible row sits more than 8 pixels below the one above it.
            assertTrue((Integer) Phone.call(shown[i], "getAbsoluteY") > (Integer) Phone.call(shown[i - 1], "getAbsoluteY") + 8);
        }
        // Twelve downs exceed the ten rows, so the offset stops at 10 minus the visible rows,
        // keeping P9 in the last label.
        for (int i = 0; i < 12; i++) Phone.press(Phone.DOWN);
        assertEquals(10 - rows, Phone.get(tables, "scrollOffset"));
        assertEquals("P" + (10 - rows), Phone.get(shown[0], "text"));
        assertEquals("P9", Phone.get(shown[rows - 1], "text"));
        Phone.press(Phone.UP);
        assertEquals("P" + (9 - rows), Phone.get(shown[0], "text"));
        Phone.press(Phone.BACK);
        assertEquals(0, Phone.screen());
    }
}
