package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wrapper over the lcdui Graphics the screens paint with.
 */
public class Graphics2 {

    /**
     * 0: LEFT goes to the previous conversation; 1: mirrored (right-to-left UI).
     */
    public static int keyLayout;
    private Graphics g;

    public Graphics2(Graphics g) {
        this.g = g;
    }

    /**
     * Sets (does not intersect) the clip.
     */
    public void clip(int x, int y, int w, int h) {
        this.g.setClip(x, y, w, h);
    }

    public void setClip(int x, int y, int w, int h) {
        this.g.setClip(x, y, w, h);
    }

    public int getClipY() {
        return this.g.getClipY();
    }

    public int getClipHeight() {
        return this.g.getClipHeight();
    }

    public void setColor(int rgb) {
        this.g.setColor(rgb);
    }

    public void fillRect(int x, int y, int w, int h) {
        this.g.fillRect(x, y, w, h);
    }

    public void setFont(Font font) {
        this.g.setFont(font);
    }

    public void drawString(String s, int x, int y, int anchor) {
        this.g.drawString(s, x, y, anchor);
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        this.g.drawImage(img, x, y, anchor);
    }
}
