package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the form and layer widgets. x and y are relative to the parent; the size is set by
 * layout() or by the parent's layout manager.
 */
public abstract class Component {

    public int x;
    public int y;
    public int width;
    public int height;
    public Component parent;
    public boolean valid;
    public boolean visible = true;
    public boolean focused;
    public int background = -1;
    protected int[] fixedSize;
    protected int contentHeight;
    protected int verticalAlign;

    public abstract void paint(Graphics g);

    /**
     * Takes the fixed size, or else the preferred size.
     */
    public void layout() {
        int[] d = getFixedSize();
        if (d == null) {
            d = getPreferredSize();
        }
        this.width = d[0];
        this.height = d[1];
        this.valid = true;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getOuterWidth() {
        return this.width;
    }

    public int getOuterHeight() {
        return this.height;
    }

    /**
     * null when the size is not fixed.
     */
    public int[] getFixedSize() {
        return this.fixedSize;
    }

    /**
     * A fresh array each call.
     */
    public int[] getPreferredSize() {
        return new int[]{0, this.contentHeight};
    }

    public void setSize(int w, int h) {
        this.fixedSize = new int[]{w, h};
        this.width = w;
        this.height = h;
        this.valid = false;
    }

    public void setContentHeight(int h) {
        this.contentHeight = h;
    }

    /**
     * 16 = bottom, 32 = middle, else top.
     */
    public int getVerticalAlign() {
        return this.verticalAlign;
    }

    public void repaint() {
        ContentScreen.requestRepaint(true);
        MainScreen.refreshDisplay();
    }

    public boolean intersects(int cx, int cy, int cw, int ch) {
        return this.x < cx + cw && cx < this.x + this.width && this.y < cy + ch && cy < this.y + this.height;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
        repaint();
    }

    public void keyPressed(int key) {
    }

    public void keyReleased(int key) {
    }

    public boolean isFocusable() {
        return false;
    }
}
