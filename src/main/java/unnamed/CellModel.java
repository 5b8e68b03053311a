package unnamed;

/**
 * Model of a table, row or cell: its container (children placed by the table layout), width,
 * maximum width and background.
 */
public class CellModel {

    private Container container = new Container(null);
    private int width;
    private int maxWidth;
    private int background = -1;

    public Container getContainer() {
        return this.container;
    }

    public int getWidth() {
        return this.width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void layout() {
        if (this.maxWidth > 0 && this.width > this.maxWidth) {
            this.width = this.maxWidth;
        }
        this.container.layout();
    }

    public int getBackground() {
        return this.background;
    }
}
