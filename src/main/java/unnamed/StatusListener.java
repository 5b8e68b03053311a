/*
 * A single callback that takes an int status kind.
 */
package unnamed;

public interface StatusListener {

    public abstract void onStatus(int kind);
}
