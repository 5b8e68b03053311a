package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * A screen painted on MainScreen's canvas. The canvas calls paint and the key hooks of the
 * current screen.
 */
public abstract class DisplayScreen {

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
     * Height of the footer (soft-key bar) below the content; no footer is painted.
     */
    public int getFooterHeight() {
        return 0;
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
}
