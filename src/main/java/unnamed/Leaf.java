/*
 * A Node subtype that adds nothing beyond the shared name, flags and view.
 */
package unnamed;

public final class Leaf extends Node {

    public Leaf(String name) {
        super(name);
    }
}
