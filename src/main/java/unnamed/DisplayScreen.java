package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A screen painted on MainScreen's canvas. The canvas calls paint and the key hooks of the
 * current screen. A screen with a soft-key bar sets footer and paints it with paintFooter; the
 * menu-like screens paint their rows with paintList.
 */
public abstract class DisplayScreen {

    /**
     * Whether the screen has a soft-key bar at the bottom.
     */
    protected boolean footer;

    public static int getScreenWidth() {
        return ((Displayable) MainScreen.getCanvas()).getWidth();
    }

    public static int getScreenHeight() {
        return ((Displayable) MainScreen.getCanvas()).getHeight();
    }

    /**
     * Y of the content area.
     */
    public int getTop() {
        return 0;
    }

    /**
     * Height of the footer (soft-key bar) below the content: one row, or 0 without a footer.
     */
    public int getFooterHeight() {
        return footer ? getRowHeight() : 0;
    }

    /**
     * A row of the UI font with 2 px above and below.
     */
    static int getRowHeight() {
        return UiHelper.getFont(UiHelper.getDefaultFont()).getHeight() + 4;
    }

    public abstract void paint(Graphics2 g);

    /**
     * Pressed and repeated keys, with the key's game action.
     */
    public void keyPressed(int keyCode, int action) {
    }

    public void keyReleased(int keyCode, int action) {
    }

    public void sizeChanged(int width, int height) {
    }

    /**
     * The soft-key bar: the left soft key's label on the left, the right one's on the right.
     */
    protected void paintFooter(Graphics2 g, String left, String right) {
        int h = getFooterHeight();
        int y = getScreenHeight() - h;
        g.setColor(0x333333);
        g.fillRect(0, y, getScreenWidth(), h);
        g.setColor(0xFFFFFF);
        g.setFont(UiHelper.getFont(UiHelper.getDefaultFont()));
        g.drawString(left, 2, y + 2, Graphics.TOP | Graphics.LEFT);
        g.drawString(right, getScreenWidth() - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Clears the screen and paints the rows from the content top down to bottom, the selected
     * one highlighted and scrolled into view. A row with a mark gets a square of that colour
     * before its text (marks null: no squares).
     */
    protected void paintList(Graphics2 g, String[] rows, int[] marks, int selected, int bottom) {
        Font font = UiHelper.getFont(UiHelper.getDefaultFont());
        int rowHeight = getRowHeight();
        int width = getScreenWidth();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, getScreenHeight());
        g.setFont(font);
        int visible = Math.max(1, (bottom - getTop()) / rowHeight);
        int first = Math.max(0, selected - visible + 1);
        int textX = marks == null ? 4 : 6 + font.getHeight();
        for (int i = first; i < rows.length && i < first + visible; i++) {
            int y = getTop() + (i - first) * rowHeight;
            if (i == selected) {
                g.setColor(0x3366CC);
                g.fillRect(0, y, width, rowHeight);
            }
            if (marks != null) {
                g.setColor(marks[i]);
                g.fillRect(4, y + 4, font.getHeight() - 4, font.getHeight() - 4);
            }
            g.setColor(i == selected ? 0xFFFFFF : 0x000000);
            g.drawString(rows[i], textX, y + 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The selection after UP or DOWN (the arrows' game actions of the device) in a list of count
     * rows; other keys keep it.
     */
    static int moveSelection(int selected, int count, int action) {
        if (action == MainScreen.keyUp && selected > 0) {
            return selected - 1;
        }
        if (action == MainScreen.keyDown && selected < count - 1) {
            return selected + 1;
        }
        return selected;
    }
}
