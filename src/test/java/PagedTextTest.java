/*
 * Checks PagedText's line breaking and paging in the game's small font. The object is built
 * through Phone, since the class belongs to the MIDlet's class loader.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** PagedText: lines broken at spaces and at '$', pages that share a line. */
public class PagedTextTest {
    private static final String TEXT = "one two three four five six seven eight nine ten eleven twelve$thirteen fourteen"
            + " fifteen sixteen seventeen eighteen nineteen twenty twenty-one twenty-two twenty-three";

    @Test
    public void linesFitAndPagesOverlapByOneLine() throws Exception {
        Object canvas = Phone.start();
        Object text = Phone.create("PagedText", canvas);
        // The box is 96x58; setText's arguments 2, 0, 0 are used as given.
        Phone.call(text, "setSize", 96, 58);
        Phone.call(text, "setText", TEXT, 2, 0, 0);
        String[] lines = (String[]) Phone.get(text, "lines");
        int count = (Integer) Phone.get(text, "lineCount");
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Each line must fit within 96 - 13 pixels, and joining the lines with single spaces
            // must give the text back with '$' as a space, so no word is lost or split.
            assertTrue(lines[i], (Integer) Phone.call(Phone.get(canvas, "smallFont"), "stringWidth", lines[i]) <= 96 - 13);
            joined.append(i > 0 ? " " : "").append(lines[i]);
        }
        assertEquals(TEXT.replace('$', ' '), joined.toString());
        // The '$' forces a break: one line ends in twelve and the next begins with thirteen.
        int forced = 0;
        while (!lines[forced].endsWith("twelve")) forced++;
        assertTrue(lines[forced + 1].startsWith("thirteen"));

        int perPage = (58 - 3) / (14 - 3);
        int pages = (Integer) Phone.get(text, "pageCount");
        int[] starts = (int[]) Phone.get(text, "lineStarts");
        assertTrue(pages > 1);
        for (int page = 1; page < pages; page++) assertEquals(page * (perPage - 1), starts[page]);
        assertTrue(count - starts[pages - 1] <= perPage);
        // Extra nextPage or prevPage calls stop at the last or first page instead of wrapping.
        for (int i = 0; i < pages + 1; i++) Phone.call(text, "nextPage");
        assertEquals(pages - 1, Phone.get(text, "currentPage"));
        for (int i = 0; i < pages + 1; i++) Phone.call(text, "prevPage");
        assertEquals(0, Phone.get(text, "currentPage"));
    }

    /** A '$' after the last space or at the very end, and a word wider than the line, end the text. */
    @Test(timeout = 30000)
    public void theLastBreakEndsTheText() throws Exception {
        Object text = Phone.create("PagedText", Phone.start());
        Phone.call(text, "setSize", 96, 58);
        // A '$' at the very end adds no empty line, and a word wider than the box stays whole on a
        // line of its own; the 30 s timeout turns a hang into a failure.
        assertLines(text, "one two$three$", "one two", "three");
        assertLines(text, "Unbreakablewordwiderthanitsline", "Unbreakablewordwiderthanitsline");
    }

    private static void assertLines(Object text, String value, String... expected) throws Exception {
        Phone.call(text, "setText", value, 2, 0, 0);
        assertEquals(expected.length, Phone.get(text, "lineCount"));
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], ((String[]) Phone.get(text, "lines"))[i]);
    }
}
