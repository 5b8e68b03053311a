/*
 * Callback given a MessageDialog and the id of a command from it.
 */
package unnamed;

public interface DialogListener {

    public abstract void onDialogResult(MessageDialog dialog, int commandId);
}
