import static org.junit.Assert.*;

import org.junit.Test;

public class TextScreensTest {
    /** Instructions and About: paged text whose arrows show where more pages lie; up and down turn. */
    @Test
    public void pagesTurnAndBackReturns() throws Exception {
        Object canvas = Phone.toMenu();
        for (int item : new int[] {2, 4}) {
            for (int i = 0; i < item; i++) Phone.press(Phone.DOWN);
            Phone.press(Phone.SELECT);
            Object text = Phone.get(canvas, "screen.pagedText");
            int pages = (Integer) Phone.get(text, "pageCount");
            assertTrue(pages > 1);
            assertEquals(1, arrows(text));
            Phone.press(Phone.DOWN);
            assertEquals(1, Phone.get(text, "currentPage"));
            assertEquals(pages > 2 ? 2 : 1, arrows(text));
            Phone.press(Phone.UP, Phone.UP);
            assertEquals(0, Phone.get(text, "currentPage"));
            Phone.press(Phone.BACK);
            assertEquals(0, Phone.screen());
        }
    }

    /** The arrows beside the page: the panel added after the column of lines holds them. */
    private static int arrows(Object text) {
        Object arrows = Phone.get(text, "pageContainer.lastChild");
        int count = 0;
        for (Object arrow = Phone.get(arrows, "firstChild"); arrow != null; arrow = Phone.get(arrow, "previous")) count++;
        return count;
    }
}
