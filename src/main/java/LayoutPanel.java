/*
 * A Layer container that holds children in a doubly linked list, stacks them vertically or
 * horizontally, and paints an optional fill, border and shadow beneath them. Starting at
 * firstChild and following previous reaches lastChild; starting at lastChild and following next
 * goes back. Layout walks the first direction and painting the second, so the first child is
 * placed first but painted last, on top. Adding, removing, resizing and changing spacing each
 * rerun layout. Subclasses may override the empty tick, key and close hooks.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class LayoutPanel extends Layer {

    protected final GameCanvas host;
    private Layer firstChild;
    private Layer lastChild;
    /**
     * Mode 1 stacks children top to bottom, mode 2 left to right; any other value leaves children
     * where they are.
     */
    int layoutMode = 0;
    int spacing = 0;
    /**
     * Bit 1 fills the background, bit 2 draws a 1-pixel border that layout steps inside, and bit 4
     * reserves a 1-pixel shadow on the right and bottom edges.
     */
    int borderFlags = 0;
    int fillColor = 0;
    int borderColor = 0;
    int shadowColor = 0;

    public LayoutPanel(GameCanvas host) {
        this.host = host;
    }

    /**
     * Layout reruns only when the value actually changes.
     */
    public final void setSpacing(int spacing) {
        if (this.spacing != spacing) {
            this.spacing = spacing;
            this.layout();
        }
    }

    /**
     * The new child becomes the head, so layout places it first and drawChildren paints it last.
     */
    public final void addFirst(Layer child) {
        if (child == null) {
            return;
        }
        child.previous = this.firstChild;
        child.next = null;
        if (this.firstChild != null) {
            this.firstChild.next = child;
        }
        this.firstChild = child;
        if (this.lastChild == null) {
            this.lastChild = child;
        }
        child.setParent(this);
        this.layout();
    }

    /**
     * The new child becomes the tail, so layout places it last and drawChildren paints it first.
     */
    public final void addLast(Layer child) {
        if (child == null) {
            return;
        }
        child.next = this.lastChild;
        child.previous = null;
        if (this.lastChild != null) {
            this.lastChild.previous = child;
        }
        this.lastChild = child;
        if (this.firstChild == null) {
            this.firstChild = child;
        }
        child.setParent(this);
        this.layout();
    }

    /**
     * The child must already be in this list; its neighbours are joined to each other, and the
     * head or tail moves inward when the child was at an end.
     */
    public final void removeChild(Layer child) {
        if (child == null) {
            return;
        }
        if (this.firstChild == child) {
            this.firstChild = child.previous;
        }
        if (this.lastChild == child) {
            this.lastChild = child.next;
        }
        if (child.next != null) {
            child.next.previous = child.previous;
        }
        if (child.previous != null) {
            child.previous.next = child.next;
        }
        child.setParent(null);
        this.layout();
    }

    /**
     * Only unlinks the chain: children keep their parent reference and no layout runs.
     */
    public final void clearChildren() {
        while (this.firstChild != null) {
            Layer child = this.firstChild;
            this.firstChild = child.previous;
            child.next = null;
            child.previous = null;
        }
        this.lastChild = null;
    }

    /**
     * Children re-anchor against the new size before restacking, so anchored positions use the new
     * bounds.
     */
    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        for (Layer child = this.firstChild; child != null; child = child.previous) {
            child.applyAnchor();
        }
        this.layout();
    }

    public final void layout() {
        switch (this.layoutMode) {
            case 1: {
                int offsetY = 0;
                // A border takes the outermost pixel, so stacking starts at 1.
                if ((this.borderFlags & 2) != 0) {
                    ++offsetY;
                }
                for (Layer child = this.firstChild; child != null; child = child.previous) {
                    // Each child keeps its x, and the next y is this y plus its height plus
                    // spacing; heights 14 and 14 with spacing -3 give y = 0 and then 11.
                    child.setPosition(child.x, offsetY);
                    offsetY += child.height + this.spacing;
                }
                break;
            }
            case 2: {
                int offsetX = 0;
                if ((this.borderFlags & 2) != 0) {
                    ++offsetX;
                }
                for (Layer child = this.firstChild; child != null; child = child.previous) {
                    // The horizontal twin of mode 1: each child keeps its y, and x advances by
                    // width plus spacing.
                    child.setPosition(offsetX, child.y);
                    offsetX += child.width + this.spacing;
                }
                break;
            }
        }
    }

    /**
     * Moves children so the smallest x and y become 0, or 1 when bordered, then sizes the panel to
     * their bounding box. One pixel is added for a border and one for a shadow. With no children
     * the 5000 start values shift nothing and the size becomes 0, or 1 with a border. Children at
     * x 5 and 20 with widths 10 and 8 become 0 and 15, giving width 23.
     */
    public final void fitToChildren() {
        int minX = 5000;
        int minY = 5000;
        for (Layer child = this.firstChild; child != null; child = child.previous) {
            if (minX > child.x) {
                minX = child.x;
            }
            if (minY > child.y) {
                minY = child.y;
            }
        }
        if ((this.borderFlags & 2) != 0) {
            --minX;
            --minY;
        }
        if (minX != 0 || minY != 0) {
            for (Layer child = this.firstChild; child != null; child = child.previous) {
                child.x -= minX;
                child.y -= minY;
            }
        }
        int maxX = 0;
        int maxY = 0;
        for (Layer child = this.firstChild; child != null; child = child.previous) {
            maxX = Math.max(maxX, child.x + child.width);
            maxY = Math.max(maxY, child.y + child.height);
        }
        if ((this.borderFlags & 2) != 0) {
            ++maxX;
            ++maxY;
        }
        if ((this.borderFlags & 4) != 0) {
            ++maxX;
            ++maxY;
        }
        this.setSize(maxX, maxY);
        this.applyAnchor();
    }

    public void paint(Graphics graphics) {
        if ((this.borderFlags & 1) != 0) {
            graphics.setColor(this.fillColor);
            // With a shadow, the fill stops one pixel short on the right and bottom to leave room
            // for the shadow lines.
            if ((this.borderFlags & 4) != 0) {
                graphics.fillRect(this.x, this.y, this.width - 1, this.height - 1);
            } else {
                graphics.fillRect(this.x, this.y, this.width, this.height);
            }
        }
        if ((this.borderFlags & 2) != 0) {
            graphics.setColor(this.borderColor);
            if ((this.borderFlags & 4) != 0) {
                // drawRect covers width + 1 pixels, hence the -1, and the extra -1 when bit 4
                // reserves the shadow edge.
                graphics.drawRect(this.x, this.y, this.width - 2, this.height - 2);
            } else {
                graphics.drawRect(this.x, this.y, this.width - 1, this.height - 1);
            }
        }
        if ((this.borderFlags & 4) != 0) {
            graphics.setColor(this.shadowColor);
            // Both shadow lines start one pixel in from the top-left corner, giving an offset drop
            // shadow.
            graphics.drawLine(this.x + 1, this.y + this.height - 1, this.x + this.width - 1, this.y + this.height - 1);
            graphics.drawLine(this.x + this.width - 1, this.y + 1, this.x + this.width - 1, this.y + this.height - 1);
        }
        this.drawChildren(graphics);
    }

    public final void drawChildren(Graphics graphics) {
        // Children are painted relative to this panel's x and y, from lastChild back to
        // firstChild; hidden ones are skipped.
        for (Layer child = this.lastChild; child != null; child = child.next) {
            if (child.visible) {
                child.paintAt(graphics, this.x, this.y);
            }
        }
    }

    /**
     * Default no-op hooks for subclasses; the IOException lets overrides load resources.
     */
    public void onTick() throws IOException {}

    public void onKeyPressed(int digits, int actions) throws IOException {}

    public void onKeyReleased(int digits, int actions) throws IOException {}

    public void onClose() {}
}
