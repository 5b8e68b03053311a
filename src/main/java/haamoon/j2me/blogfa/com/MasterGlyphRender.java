package haamoon.j2me.blogfa.com;

import javax.microedition.lcdui.Font;

/**
 * Measures a string as Graphics2.drawString draws it (no shaping is done there, so the font's
 * own width).
 */
public class MasterGlyphRender {

    public static int stringWidth(Font f, String s) {
        return f.stringWidth(s);
    }
}
