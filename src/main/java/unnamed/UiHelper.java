package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * Font, highlight and language helpers of the UI.
 */
public class UiHelper {

    /**
     * Set after a language change: pending outgoing headers are re-labelled once.
     */
    public static boolean needsRefresh;
    /**
     * Id of the selected language in the language list.
     */
    public static String selectedId = "";
    public static int syncSkipCount;
    private static Hashtable fonts = new Hashtable();
    private static final int[] SIZES = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};

    public static Font createFont(int face, int style, int size) {
        Integer key = new Integer(face << 16 | style << 8 | size);
        Font font = (Font) fonts.get(key);
        if (font == null) {
            font = Font.getFont(face, style, size);
            fonts.put(key, font);
        }
        return font;
    }

    /**
     * Index of the UI font: 0 small, 1 medium, 2 large.
     */
    public static int getDefaultFont() {
        return 0;
    }

    public static Font getFont(int index) {
        return createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, SIZES[index]);
    }

    public static Font getChatFont(int index) {
        return createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, SIZES[index]);
    }

    public static int getFontAscent(Font font) {
        return font.getBaselinePosition();
    }

    /**
     * A vertical gradient bar from c1 to c2.
     */
    public static void paintHighlight(Graphics2 g, int x, int y, int w, int h, int c1, int c2, boolean vertical) {
        GradientUtil.drawGradient(g, x, y, w, c1, GradientUtil.createGradient(c1, c2, h));
    }

    /**
     * The device locale, "en" when it has none.
     */
    public static String getLanguage() {
        String locale = System.getProperty("microedition.locale");
        if (locale == null) {
            return "en";
        }
        return locale;
    }

    public void onPlayerStopped() {
    }
}
