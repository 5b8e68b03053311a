/*
 * Describes one list entry: its name, an optional note, position and depth, and status strings
 * that start as "none".
 */
package unnamed;

public final class Item {

    public String name;
    public String note = "";
    public int position;
    public ChatMessage owner;
    public int depth;
    public boolean hasNote;
    public String presence = "none";
    public String subtitle = "none";
    public boolean online;
    public boolean selected;

    public Item() {
    }

    public Item(String name) {
        this.name = name;
    }

    /**
     * hasNote stays true once any note is set, even an empty or null one.
     */
    public final void setNote(String val) {
        hasNote = true;
        note = val;
    }

    public final String getBracketedName() {
        return "[" + name + "]";
    }

    /**
     * Compares names exactly, letter case included, unlike Folder.findItem; this item's name must
     * not be null.
     */
    public final boolean hasSameName(Item other) {
        return name.equals(other.name);
    }
}
