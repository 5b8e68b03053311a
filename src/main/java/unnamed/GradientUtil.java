package unnamed;

/**
 * Vertical colour gradients, one colour per row.
 */
public class GradientUtil {

    public static int[] createGradient(int fromRgb, int toRgb, int steps) {
        int[] rows = new int[steps];
        int r1 = fromRgb >> 16 & 0xFF;
        int g1 = fromRgb >> 8 & 0xFF;
        int b1 = fromRgb & 0xFF;
        int r2 = toRgb >> 16 & 0xFF;
        int g2 = toRgb >> 8 & 0xFF;
        int b2 = toRgb & 0xFF;
        for (int i = 0; i < steps; i++) {
            int d = steps > 1 ? steps - 1 : 1;
            int r = r1 + (r2 - r1) * i / d;
            int g = g1 + (g2 - g1) * i / d;
            int b = b1 + (b2 - b1) * i / d;
            rows[i] = r << 16 | g << 8 | b;
        }
        return rows;
    }

    /**
     * Fills rows y to y + rows.length - 1 with the gradient; the left and right edge columns
     * take the base colour.
     */
    public static void drawGradient(Graphics2 g, int x, int y, int w, int baseColor, int[] rows) {
        for (int i = 0; i < rows.length; i++) {
            g.setColor(rows[i]);
            g.fillRect(x, y + i, w, 1);
        }
        g.setColor(baseColor);
        g.fillRect(x, y, 1, rows.length);
        g.fillRect(x + w - 1, y, 1, rows.length);
    }
}
