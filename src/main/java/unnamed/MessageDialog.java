package unnamed;

import javax.microedition.lcdui.Alert;

/**
 * Handle of a dialog shown by MainScreen: its id (passed back as commandId), its text, the
 * listener to report to, the Alert showing it and whether it was confirmed.
 */
public class MessageDialog {

    public int id;
    public String text;
    public Object listener;
    public Alert alert;
    public boolean confirmed;

    public MessageDialog(int id, String text, Object listener) {
        this.id = id;
        this.text = text;
        this.listener = listener;
    }
}
