/*
 * Word-wraps a string to the panel width using the host's small font, splits the lines into pages,
 * and shows one page at a time as TextLabel children inside a container that is rebuilt for each
 * page. setText needs the panel size already set, because it takes its wrap width and page height
 * from it. It wraps, paginates and then shows page 0, and nextPage and prevPage move within range.
 * Alignments 0 and 1 shrink the panel's height to fit the text. Alignment 2 pages the text and
 * adds an arrow column.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class PagedText extends LayoutPanel {
    private LayoutPanel pageContainer;
    private int currentPage;
    private int pageCount;
    private int lineCount;
    private int textWidth;
    private int color;
    private int flags;
    private int alignment;
    /**
     * Holds at most 100 wrapped lines; lineStarts likewise holds at most 100 page starts.
     */
    private String[] lines = new String[100];
    /**
     * lineStarts[p] is the index of the first line shown on page p.
     */
    private int[] lineStarts = new int[100];

    public PagedText(GameCanvas host) {
        super(host);
    }

    public final void setText(String text, int alignment, int flags, int color) throws IOException {
        this.color = color;
        this.alignment = alignment;
        this.flags = flags;
        // Alignments 0 and 1 lose 4 pixels of margin; alignment 2 loses 13 to leave room for the
        // arrow column.
        this.textWidth = this.width;
        switch (this.alignment) {
            case 0:
            case 1:
                this.textWidth -= 4;
                break;
            case 2:
                this.textWidth -= 13;
        }
        this.lineCount = 0;
        String remaining = new String(text);
        // '$' forces a line break
        for (int dollar = remaining.indexOf('$'); this.host.smallFont.stringWidth(remaining) > this.textWidth || dollar != -1; dollar = remaining.indexOf('$')) {
            // breakAt is the longest prefix found to fit; candidate moves past the next space or
            // '$', whichever comes first, or to the end when neither remains. For "ab cd ef" where
            // "ab cd " fits but the whole does not, candidates run 3, 6, 8, breakAt ends at 6 and
            // the line is "ab cd". A prefix fits only if its trailing space fits too.
            int breakAt = 0;
            int candidate = 0;
            while (this.host.smallFont.substringWidth(remaining, 0, candidate) <= this.textWidth && (dollar == -1 || dollar >= breakAt)) {
                breakAt = candidate;
                int space;
                if ((space = remaining.indexOf(' ', breakAt)) == -1 && dollar == -1) {
                    candidate = remaining.length();
                    continue;
                }
                if (dollar >= 0 && (space == -1 || dollar < space)) {
                    candidate = dollar + 1;
                    continue;
                }
                candidate = space + 1;
            }
            // A first word wider than the line leaves breakAt at 0, so the word is taken whole and
            // overflows.
            if (breakAt == 0) {
                breakAt = candidate;
            }
            // breakAt - 1 drops the trailing space or '$' from the line; a word that ends the text
            // has none to drop.
            String line = remaining.substring(0, remaining.charAt(breakAt - 1) == ' ' || remaining.charAt(breakAt - 1) == '$' ? breakAt - 1 : breakAt);
            this.lines[this.lineCount] = line;
            ++this.lineCount;
            if (breakAt < remaining.length()) {
                remaining = remaining.substring(breakAt);
            } else {
                remaining = "";
            }
        }
        // The final piece fits and has no '$', so it becomes the last line.
        if (remaining.length() > 0) {
            this.lines[this.lineCount] = remaining;
            ++this.lineCount;
        }
        this.lineStarts[0] = 0;
        this.pageCount = 1;
        if (this.alignment == 2) {
            // The line height matches TextLabel's, font height plus 2 with a minimum of 14, and
            // the column's -3 spacing makes each line advance lineHeight - 3. A height of 80 with
            // lineHeight 14 gives 77 / 11 = 7 lines per page.
            int lineHeight = this.host.smallFont.getHeight() + 2;
            if (lineHeight < 14) {
                lineHeight = 14;
            }
            int linesPerPage = (this.height - 3) / (lineHeight - 3);
            while (this.lineCount - this.lineStarts[this.pageCount - 1] > linesPerPage) {
                this.lineStarts[this.pageCount] = this.lineStarts[this.pageCount - 1] + linesPerPage - 1;
                ++this.pageCount;
            }
        }
        // -1 makes showPage(0) rebuild even when page 0 was already current from an earlier call.
        this.currentPage = -1;
        this.showPage(0);
        if (this.alignment == 0 || this.alignment == 1) {
            // fitToChildren would also shrink the width, so the width is put back and only the
            // height follows the text.
            int savedWidth = this.width;
            this.fitToChildren();
            this.setSize(savedWidth, this.height);
        }
    }

    public final void showPage(int page) throws IOException {
        // Out-of-range pages and the page already shown are ignored.
        if (page >= 0 && page < this.pageCount && page != this.currentPage) {
            if (this.pageContainer != null) {
                this.removeChild(this.pageContainer);
                this.pageContainer = null;
            }
            // Each page gets a new horizontal container: the text column comes first, and the
            // arrow column follows when paging.
            this.pageContainer = new LayoutPanel(this.host);
            this.pageContainer.layoutMode = 2;
            this.pageContainer.setAnchor(10);
            this.pageContainer.setSize(this.width - 4, this.height);
            this.pageContainer.setSpacing(2);
            this.addFirst(this.pageContainer);
            LayoutPanel column = new LayoutPanel(this.host);
            column.layoutMode = 1;
            column.setAnchor(8);
            column.setSize(this.textWidth, this.height);
            // The -3 spacing overlaps the labels, matching the lineHeight - 3 step used in
            // pagination.
            column.setSpacing(-3);
            this.pageContainer.addLast(column);
            int line = this.lineStarts[page];
            int end;
            if (page == this.pageCount - 1) {
                end = this.lineCount;
            } else {
                end = this.lineStarts[page + 1] + 1;
            }
            for (; line < end; ++line) {
                TextLabel label = new TextLabel(this.host.smallFont, 0, 0, 0, this.color, 0, this.flags);
                label.setAnchor(this.alignment == 1 ? 2 : 1);
                column.addLast(label);
                label.setTextAndFit(this.lines[line]);
            }
            if (this.pageCount > 1 && this.alignment == 2) {
                LayoutPanel arrows = new LayoutPanel(this.host);
                arrows.setSize(this.pageContainer.width - this.textWidth, this.pageContainer.height - 4);
                arrows.setAnchor(8);
                this.pageContainer.addLast(arrows);
                // Both arrows come from one image cut into 7x5 cells: frame 0 appears only when
                // earlier pages exist, and frame 1 only when later pages exist.
                Image arrowImage = GameCanvas.loadImage(98, 6);
                if (page > 0) {
                    FrameAnimation upArrow = new FrameAnimation(arrowImage, 7, 5);
                    upArrow.setAnchor(6);
                    arrows.addFirst(upArrow);
                }
                if (page < this.pageCount - 1) {
                    FrameAnimation downArrow = new FrameAnimation(arrowImage, 7, 5);
                    downArrow.setFrameIndex(1);
                    downArrow.setAnchor(14);
                    arrows.addFirst(downArrow);
                }
            } else if (this.alignment == 0 || this.alignment == 1) {
                // Without paging, the column and container shrink to their content height while
                // keeping their set widths.
                column.fitToChildren();
                column.setSize(this.textWidth, column.height);
                this.pageContainer.fitToChildren();
                this.pageContainer.setSize(this.width - 4, this.pageContainer.height);
            }
            this.currentPage = page;
        }
    }

    public final void nextPage() throws IOException {
        if (this.currentPage < this.pageCount - 1) {
            this.showPage(this.currentPage + 1);
        }
    }

    public final void prevPage() throws IOException {
        if (this.currentPage > 0) {
            this.showPage(this.currentPage - 1);
        }
    }
}
