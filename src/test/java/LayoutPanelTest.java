/*
 * Checks LayoutPanel on plain Layers: anchors that follow the panel's size, stacking down or
 * across with spacing and a border, fitting the panel around its children, and the linked child
 * list.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** LayoutPanel and Layer: anchors, stacking, fitting and the child list. */
public class LayoutPanelTest {
    private static Layer layer(int width, int height) {
        Layer layer = new Layer();
        layer.setSize(width, height);
        return layer;
    }

    @Test
    public void anchorsPlaceChildrenAndFollowTheParentsSize() {
        // Built with a null host canvas; nothing tested here uses it.
        LayoutPanel panel = new LayoutPanel(null);
        panel.setSize(100, 60);
        Layer corner = layer(10, 6), centre = layer(20, 10), loose = layer(4, 4);
        // Anchor 15 puts the 10x6 child at (100-10, 60-6) = (90, 54); anchor 10 centres the 20x10
        // one at (40, 25); the unanchored child keeps (7, 9).
        corner.setAnchor(15);
        centre.setAnchor(10);
        loose.setPosition(7, 9);
        panel.addLast(corner);
        panel.addLast(centre);
        panel.addLast(loose);
        assertArrayEquals(new int[] {90, 54, 40, 25, 7, 9}, new int[] {corner.x, corner.y, centre.x, centre.y, loose.x, loose.y});
        // Resizing places them again: (50-10, 30-6) = (40, 24) and ((50-20)/2, (30-10)/2) = (15,
        // 10).
        panel.setSize(50, 30);
        assertArrayEquals(new int[] {40, 24, 15, 10}, new int[] {corner.x, corner.y, centre.x, centre.y});
    }

    @Test
    public void stacksDownOrAcrossWithSpacingAndBorder() {
        LayoutPanel column = new LayoutPanel(null);
        // Mode 1 stacks downward and border flag 2 starts at y 1. With spacing -3, each 14-high
        // layer begins 11 below the one before, and c, added first, comes first: 1, 12, 23.
        column.layoutMode = 1;
        column.borderFlags = 2;
        column.setSpacing(-3);
        Layer a = layer(10, 14), b = layer(10, 14), c = layer(10, 14);
        column.addLast(a);
        column.addLast(b);
        column.addFirst(c);
        assertArrayEquals(new int[] {1, 12, 23}, new int[] {c.y, a.y, b.y});

        LayoutPanel row = new LayoutPanel(null);
        // Mode 2 places children across: d at 0, then e at its width 5 plus spacing 2 = 7.
        row.layoutMode = 2;
        row.setSpacing(2);
        Layer d = layer(5, 7), e = layer(30, 14);
        row.addLast(d);
        row.addLast(e);
        assertArrayEquals(new int[] {0, 7}, new int[] {d.x, e.x});
    }

    @Test
    public void fitToChildrenShiftsAndSizes() {
        LayoutPanel box = new LayoutPanel(null);
        Layer flag = layer(24, 18);
        flag.setAnchor(10);
        box.addFirst(flag);
        // Anchor 10 centres the 24-wide flag on a zero-width box, at -24/2 = -12; fitToChildren
        // then sizes the box to 24x18 and shifts the flag to 0.
        assertEquals(-12, flag.x);
        box.fitToChildren();
        assertArrayEquals(new int[] {24, 18, 0, 0}, new int[] {box.width, box.height, flag.x, flag.y});

        // With border flags 2|4, the flag at (-5, 3) is shifted to (1, 1), and the box grows to
        // 27x21.
        box.borderFlags = 2 | 4;
        flag.setPosition(-5, 3);
        box.fitToChildren();
        assertArrayEquals(new int[] {1, 1, 27, 21}, new int[] {flag.x, flag.y, box.width, box.height});
    }

    @Test
    public void childListKeepsItsOrderThroughRemoval() {
        LayoutPanel panel = new LayoutPanel(null);
        Layer a = layer(1, 1), b = layer(1, 1), c = layer(1, 1);
        panel.addLast(a);
        panel.addLast(b);
        panel.addFirst(c);
        // Painting runs from the last child along next: b, a, c (c on top).
        assertSame(a, b.next);
        assertSame(c, a.next);
        // Removing a links b and c to each other and clears a.parent; clearChildren then leaves no
        // stale links on the rest.
        panel.removeChild(a);
        assertSame(c, b.next);
        assertSame(b, c.previous);
        assertNull(a.parent);
        panel.clearChildren();
        assertNull(c.previous);
        assertNull(b.next);
    }
}
