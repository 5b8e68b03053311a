package unnamed;

/**
 * A scrolling panel of rows owned by a screen. scrollPos is 0 at the top and negative when
 * scrolled down.
 */
public abstract class ListPanel {

    public int viewHeight;
    public int contentHeight;
    public int scrollPos;
    public int width;
    public int contentWidth;
    public int itemWidth;
    public int top;
    public DisplayScreen screen;
    public MainScreen mainScreen;
    private Container container;

    /**
     * rowHeight (ChatView passes 20) is not kept: the rows measure themselves.
     */
    public ListPanel(int scrollPos, int rowHeight, int width, int viewHeight, int contentWidth, int contentHeight, DisplayScreen screen) {
        this.scrollPos = scrollPos;
        this.width = width;
        this.viewHeight = viewHeight;
        this.contentWidth = contentWidth;
        this.contentHeight = contentHeight;
        this.screen = screen;
    }

    /**
     * Called once the width is set. The panel starts at the screen's content top.
     */
    public void init() {
        this.top = this.screen.getTop();
        this.scrollPos = 0;
        this.contentHeight = 0;
        this.itemWidth = this.width;
        this.mainScreen = MainScreen.getInstance();
        this.container = new Container(null);
    }

    /**
     * Keeps the selected row index (-1 = none).
     */
    public Container getContainer() {
        return this.container;
    }
}
