package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A layer showing one content container inside a border, e.g. the options of a select field.
 * Keys are reported to the listener, which may close it.
 */
public class PopupWindow extends Container {

    private Container content;
    private int border;
    private boolean modal;
    private PopupListener listener;

    public PopupWindow(Container content, int border, boolean titled) {
        super(null);
        this.content = content;
        this.border = border;
        add(content);
    }

    public void setListener(PopupListener listener) {
        this.listener = listener;
    }

    public void setModal(boolean modal) {
        this.modal = modal;
    }

    public void layout() {
        super.layout();
        this.content.layout();
        this.content.x = this.border;
        this.content.y = this.border;
        this.valid = true;
    }

    public void paint(Graphics g) {
        super.paint(g);
        g.setColor(0);
        for (int i = 0; i < this.border; i++) {
            g.drawRect(i, i, this.width - 1 - 2 * i, this.height - 1 - 2 * i);
        }
    }

    public void keyPressed(int key) {
        if (this.listener != null) {
            this.listener.onPopupKey(key, this);
        }
        super.keyPressed(key);
    }
}
