package unnamed;

import com.quabedor.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the tab bar of the open conversations: one line high, the selected one named and
 * highlighted, arrows when there are others before or after it.
 */
public class ListRenderer {

    private int lineHeight;

    /** The bar spans the itemWidth that paint is given; screen and width are not needed. */
    public ListRenderer(DisplayScreen screen, int width, int lineHeight) {
        this.lineHeight = lineHeight;
    }

    public void setHeight(int lineHeight) {
        this.lineHeight = lineHeight;
    }

    public void paint(Graphics2 g, Vector entries, int selected, int itemWidth, int y, int x) {
        Font font = UiHelper.getFont(UiHelper.getDefaultFont());
        int h = this.lineHeight + 2;
        g.setColor(3368601);
        g.fillRect(x, y, itemWidth, h);
        g.setColor(16777215);
        g.setFont(font);
        if (selected >= 0 && selected < entries.size()) {
            String name = nameOf(entries.elementAt(selected));
            g.drawString(TextWrap.fitText(font, itemWidth - 20, name), x + itemWidth / 2, y + 1, Graphics.TOP | Graphics.HCENTER);
        }
        if (selected > 0) {
            g.drawString("<", x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        if (selected < entries.size() - 1) {
            g.drawString(">", x + itemWidth - 2, y + 1, Graphics.TOP | Graphics.RIGHT);
        }
    }

    private static String nameOf(Object entry) {
        if (entry instanceof RosterItem) {
            return ((RosterItem) entry).getName();
        }
        if (entry instanceof Item) {
            return ((Item) entry).name;
        }
        if (entry instanceof Node) {
            return ((Node) entry).name;
        }
        if (entry instanceof ContactGroup) {
            return ((ContactGroup) entry).name;
        }
        return String.valueOf(entry);
    }
}
