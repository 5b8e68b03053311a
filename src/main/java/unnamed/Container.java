/*
 * Keeps its children in a Vector, sets each child's parent and marks itself for re-layout whenever
 * one is added or removed. paint fills the background, then paints each visible child that
 * overlaps the current clip, shifted to the child's origin and clipped to its bounds. keyPressed
 * walks nested containers depth-first to gather the focusable leaf components in order, then moves
 * the focus through the shared ContentScreen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A component holding others. With a layout manager, layout() places the children through it;
 * without one (table rows and cells), the children keep the bounds they were given.
 */
public class Container extends Component {

    public Vector children = new Vector();
    public LayoutManager layoutManager;
    /**
     * Stays -1 until setSelectedIndex is called.
     */
    public int selectedIndex = -1;

    public Container(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public void add(Component c) {
        this.children.addElement(c);
        c.parent = this;
        // Adding or removing a child makes the container invalid; only layout() sets valid back to
        // true.
        this.valid = false;
    }

    public void remove(Component c) {
        this.children.removeElement(c);
        c.parent = null;
        this.valid = false;
    }

    public void setBackground(int color) {
        this.background = color;
    }

    public void setLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    public void layout() {
        if (this.layoutManager != null) {
            this.layoutManager.layoutChildren(this);
        } else {
            super.layout();
        }
        // Set here as well because the layout-manager path never reaches Component.layout(), which
        // is what sets it otherwise.
        this.valid = true;
    }

    public void paint(Graphics g) {
        if (this.background != -1) {
            g.setColor(this.background);
            g.fillRect(0, 0, this.width, this.height);
        }
        // The incoming clip is saved because clipRect only narrows it; restoring it after each
        // child keeps one child's bounds from cutting off the children painted after it.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        for (int i = 0; i < this.children.size(); i++) {
            Component c = (Component) this.children.elementAt(i);
            // Child bounds and clip are both in this container's coordinates. Example: clip
            // (0,0,100,50) and a child at (10,60) sized 20x10 give 60 < 50 false, so that child is
            // skipped.
            if (c.visible && c.intersects(clipX, clipY, clipW, clipH)) {
                g.clipRect(c.x, c.y, c.width, c.height);
                // The translate lets the child paint from (0,0) in its own coordinates; the
                // reverse translate undoes it before the next child.
                g.translate(c.x, c.y);
                c.paint(g);
                g.translate(-c.x, -c.y);
                g.setClip(clipX, clipY, clipW, clipH);
            }
        }
    }

    /**
     * UP and DOWN move the focus to the previous or next focusable component inside.
     */
    public void keyPressed(int key) {
        int action = ContentScreen.getGameAction(key);
        if (action != Canvas.UP && action != Canvas.DOWN) {
            return;
        }
        Vector items = new Vector();
        collectFocusable(this, items);
        if (items.size() == 0) {
            return;
        }
        // the focused item may have given up its focus already (FormField on UP/DOWN)
        Component current = ContentScreen.getSharedScreen().getFocusedItem();
        // indexOf gives -1 when the current item is not in the list. Then UP picks 0 and DOWN
        // picks -1+1 = 0, so either key focuses the first item. With 3 items and index 2, DOWN
        // stays at 2.
        int index = items.indexOf(current);
        if (action == Canvas.UP) {
            index = index <= 0 ? 0 : index - 1;
        } else {
            index = index + 1 >= items.size() ? items.size() - 1 : index + 1;
        }
        Component next = (Component) items.elementAt(index);
        ContentScreen.getSharedScreen().setFocus(next);
        next.setFocused(true);
    }

    private static void collectFocusable(Container c, Vector items) {
        for (int i = 0; i < c.children.size(); i++) {
            Component child = (Component) c.children.elementAt(i);
            // Nested containers are searched whatever their own visible flag is, and are never
            // added themselves; only leaves are tested for visible and focusable.
            if (child instanceof Container) {
                collectFocusable((Container) child, items);
            } else if (child.visible && child.isFocusable()) {
                items.addElement(child);
            }
        }
    }
}
