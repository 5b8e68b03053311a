package unnamed;

import java.util.Vector;

/**
 * One link of a conversation: its absolute (unscrolled) bounds, the number of wrapped lines
 * holding it and the hit boxes ({x, y, w, h}) of its visible pieces.
 */
public class MessageRow {

    public int lineCount;
    public int x;
    public int y;
    public int width;
    public int height;
    public Vector hitBoxes;
    public boolean counted;

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
