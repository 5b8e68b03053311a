/*
 * PopupWindow reports each pressed key here, with itself as source, before its own handling.
 */
package unnamed;

public interface PopupListener {

    public abstract void onPopupKey(int key, Component source);
}
