/*
 * Base for tree entries, with a name, open and loaded flags, and a Dispatcher view that createView
 * builds when called.
 */
package unnamed;

public abstract class Node {

    public String name;
    public boolean open;
    public boolean loaded;
    public Dispatcher view;

    public final void createView() {
        view = new Dispatcher(this);
    }

    public Node(String name) {
        this.name = name;
    }
}
