/*
 * A rectangular drawable node positioned relative to its parent LayoutPanel. An optional anchor
 * recomputes x and y from the parent's size. Absolute positions are summed up the parent chain,
 * and paintAt draws the node shifted by offsetting x and y only for the duration of paint, which
 * subclasses override.
 */
import javax.microedition.lcdui.Graphics;

public class Layer {
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean visible = true;
    private int anchor = 0;
    LayoutPanel parent;
    public Layer previous;
    public Layer next;

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Re-anchors before asking the parent to lay out, so the parent sees the new position; with no
     * parent, only the size changes.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        applyAnchor();
        if (this.parent != null) {
            this.parent.layout();
        }
    }

    public final void setParent(LayoutPanel panel) {
        this.parent = panel;
        applyAnchor();
    }

    public final void setAnchor(int anchor) {
        this.anchor = anchor;
        applyAnchor();
    }

    /**
     * The low two bits set x: 1 puts it at 0, 2 centers it, and 3 right-aligns it. Bits 4 and 8 do
     * the same for y. For example, anchor 6 on a 176-wide parent puts a 100-wide layer at x = 38
     * and y = 0. A zero field leaves that coordinate as it was.
     */
    final void applyAnchor() {
        if (this.parent == null || this.anchor == 0) {
            return;
        }
        int horizontal;
        if ((horizontal = 3 & this.anchor) != 0) {
            switch (horizontal) {
                case 1:
                    this.x = 0;
                    break;
                case 2:
                    this.x = this.parent.width - this.width >> 1;
                    break;
                case 3:
                    this.x = this.parent.width - this.width;
                    break;
            }
        }
        int vertical;
        if ((vertical = 0xc & this.anchor) != 0) {
            switch (vertical) {
                case 4:
                    this.y = 0;
                    return;
                case 8:
                    this.y = this.parent.height - this.height >> 1;
                    return;
                case 12:
                    this.y = this.parent.height - this.height;
                    return;
            }
        }
    }

    public final int getAbsoluteX() {
        if (this.parent != null) {
            return this.parent.getAbsoluteX() + this.x;
        }
        return this.x;
    }

    public final int getAbsoluteY() {
        if (this.parent != null) {
            return this.parent.getAbsoluteY() + this.y;
        }
        return this.y;
    }

    public void paint(Graphics g) {
    }

    public final void paintAt(Graphics g, int offsetX, int offsetY) {
        this.x += offsetX;
        this.y += offsetY;
        paint(g);
        this.x -= offsetX;
        this.y -= offsetY;
    }
}
