/*
 * A named tree node that keeps its child items in a vector, finds them by name and counts the
 * online ones.
 */
package unnamed;

import java.util.Vector;

public final class Folder extends Node {

    public Vector items = new Vector(5);

    public Folder(String name) {
        super(name);
    }

    /**
     * Compares lower-cased names on both sides and returns the first match, or null when none
     * matches; the name argument must not be null.
     */
    public final Item findItem(String name) {
        if (items != null) {
            for (int i = 0, count = items.size(); i < count; i++) {
                Item item = (Item) items.elementAt(i);
                if (item.name.toLowerCase().equals(name.toLowerCase())) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Null entries are skipped, and only items with online set are counted.
     */
    public final int countOnline() {
        int count = 0;
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                Item item = (Item) items.elementAt(i);
                if (item != null && item.online) {
                    count++;
                }
            }
            return count;
        }
        return 0;
    }
}
