package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * Handle of a dialog shown by MainScreen: its id (reported as the commandId of
 * DialogListener.onDialogResult), the listener, the screen showing it, its text field (null for a
 * dialog without input) and, once answered, whether OK was chosen and the text typed.
 */
public class MessageDialog {

    public int id;
    public DialogListener listener;
    public Displayable screen;
    public TextField field;
    public boolean confirmed;
    public String text;

    public MessageDialog(int id, DialogListener listener) {
        this.id = id;
        this.listener = listener;
    }
}
