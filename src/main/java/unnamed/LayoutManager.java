/*
 * Positions a Container's children and returns their measurements as an int array.
 */
package unnamed;

public interface LayoutManager {

    public abstract void layoutChildren(Container container);

    public abstract int[] measureChildren(Container container);
}
