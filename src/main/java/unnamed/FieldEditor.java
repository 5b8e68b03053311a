/*
 * Opens a full-screen TextBox holding the field's value, limited to 250 characters. OK writes the
 * text back with setValue and marks the field invalid so its size is recomputed at the next
 * layout; both commands put MainScreen's canvas back on the display and repaint the field.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Edits a text field's value. OK writes the value back; OK and Back return to the canvas.
 */
public class FieldEditor extends TextBox implements CommandListener {

    private FormField field;
    Command ok = new Command("OK", Command.OK, 1);
    private Command back = new Command("Back", Command.BACK, 2);

    public FieldEditor(String title, FormField field) {
        // MIDP's TextBox throws IllegalArgumentException when the initial text is longer than the
        // 250-character limit.
        super(title, field.getValue(), 250, TextField.ANY);
        this.field = field;
        addCommand(this.ok);
        addCommand(this.back);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == this.ok) {
            this.field.setValue(getString());
            this.field.valid = false;
        }
        MainScreen.getDisplay().setCurrent((Displayable) MainScreen.getCanvas());
        this.field.repaint();
    }
}
