/*
 * Keeps a field's current value, label and selection next to copies of the constructor's values,
 * so reset can put them back. Its size comes from the label, plus the value for a text field,
 * measured in the default font. paint draws a focus fill, a box for radio and checkbox, a bar for
 * a selected option or a frame, then the text. keyPressed sends FIRE to the listener together with
 * the field's command.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A form field. type: 1 text (edited in a FieldEditor), 2 radio, 3 checkbox, 4 option,
 * 6 submit, 7 reset, 8 select (popup), 9 no command. FIRE runs the field's command through its
 * listener; UP and DOWN give the focus back to the enclosing container.
 */
public class FormField extends Component {

    public byte type;
    public boolean selected;
    private String name;
    private String value;
    private String label;
    /**
     * The initial copies are set only in the constructor and read only by reset.
     */
    private String initialValue;
    private String initialLabel;
    private boolean initialSelected;
    private Command command;
    private ItemCommandListener listener;

    public FormField(byte type, String name, String value, String label, boolean selected) {
        this.type = type;
        this.name = name;
        this.value = value;
        this.label = label;
        this.selected = selected;
        this.initialValue = value;
        this.initialLabel = label;
        this.initialSelected = selected;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
        // A new label changes the preferred width, so the layout is invalidated; setValue does not
        // do this, so FieldEditor sets valid itself.
        this.valid = false;
    }

    public void reset() {
        this.value = this.initialValue;
        this.selected = this.initialSelected;
        setLabel(this.initialLabel);
        repaint();
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public void setCommandListener(ItemCommandListener listener) {
        this.listener = listener;
    }

    /**
     * A select field is one row high, so its size is always fixed.
     */
    public int[] getFixedSize() {
        if (this.fixedSize == null && this.type == 8) {
            // getPreferredSize builds a new array each time, so callers never share this array.
            return getPreferredSize();
        }
        return this.fixedSize;
    }

    public int[] getPreferredSize() {
        Font font = UiHelper.getFont(UiHelper.getDefaultFont());
        // Example: a font 12 px high gives h = 16. A label 30 px wide gives w = 34, and a radio or
        // checkbox adds h for its box, giving 50.
        int h = font.getHeight() + 4;
        int w = font.stringWidth(getText()) + 4;
        if (this.type == 2 || this.type == 3) {
            w += h;
        }
        return new int[]{w, h};
    }

    private String getText() {
        String text = this.label == null ? "" : this.label;
        if (this.type == 1 && this.value != null) {
            // Only a text field shows its value, after the label and a space. A null label counts
            // as "", so value "abc" gives " abc".
            text = text + " " + this.value;
        }
        return text;
    }

    public void paint(Graphics g) {
        Font font = UiHelper.getFont(UiHelper.getDefaultFont());
        if (this.focused) {
            // When focused, the field is filled with 0x336699 and the text is white (16777215);
            // otherwise the text is black (0).
            g.setColor(3368601);
            g.fillRect(0, 0, this.width, this.height);
        } else if (this.background != -1) {
            g.setColor(this.background);
            g.fillRect(0, 0, this.width, this.height);
        }
        int x = 2;
        g.setColor(this.focused ? 16777215 : 0);
        if (this.type == 2 || this.type == 3) {
            // The box is font height minus 4 px square and drawn from y = 4. The fill is inset 2
            // px so the outline stays visible, and the text starts after font height + 4 px.
            int box = font.getHeight() - 4;
            g.drawRect(x, 4, box, box);
            if (this.selected) {
                g.fillRect(x + 2, 6, box - 3, box - 3);
            }
            x += font.getHeight() + 4;
        } else if (this.type == 4 && this.selected) {
            // Only a selected option gets the 2 px bar. An unselected option falls through to the
            // frame below, and type 9 gets neither.
            g.fillRect(0, 0, 2, this.height);
        } else if (this.type != 9) {
            g.drawRect(0, 0, this.width - 1, this.height - 1);
        }
        g.setFont(font);
        g.drawString(getText(), x, 2, Graphics.TOP | Graphics.LEFT);
    }

    public boolean isFocusable() {
        // Type 9 fields are left out of Container's UP/DOWN focus walk.
        return this.type != 9;
    }

    public void keyPressed(int key) {
        int action = ContentScreen.getGameAction(key);
        if (action == Canvas.FIRE) {
            if (this.listener != null && this.command != null) {
                // FIRE does nothing unless both a listener and a command have been set.
                this.listener.onCommand(this.command, this);
            }
        } else if (action == Canvas.UP || action == Canvas.DOWN) {
            // This only clears the flag and repaints; it does not pick the next item.
            // Container.keyPressed then finds the next focusable item and focuses it.
            setFocused(false);
        }
    }
}
