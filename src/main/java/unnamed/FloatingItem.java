package unnamed;

/**
 * A table cell item (a Component) that places itself, floating left or right in its cell.
 */
public interface FloatingItem {

    public abstract void position(int cellWidth, int x, int y, int maxItemHeight);
}
