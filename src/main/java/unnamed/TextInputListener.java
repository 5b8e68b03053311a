/*
 * Receives the submitted text, or a cancel that carries the command id.
 */
package unnamed;

public interface TextInputListener {

    public abstract void submitText(String text);

    public abstract void onCancel(int commandId);
}
