package unnamed;

import java.util.Vector;

/**
 * The chat screen: holds the ChatView of the open conversations and paints it. The static
 * members act on MainScreen's current chat state.
 */
public class ChatState extends DisplayScreen {

    /**
     * Link-row count snapshot.
     */
    public static int savedRowCount;
    public static boolean linkShown;
    public static boolean linkChosen;
    /**
     * Link rows dropped with old lines; rows below droppedRows + 1 cannot be selected.
     */
    public static int droppedRows;
    private static int firstIndex;

    public boolean hasLinks;
    public boolean canMoveUp;
    public boolean canMoveDown;
    public boolean inLinkMode;
    public int navMode;
    public int linkIndex;
    public ChatView chatView;

    public ChatState() {
        this.chatView = new ChatView(getScreenWidth(), getScreenHeight() - getTop() - getFooterHeight(), this);
    }

    /**
     * First selectable link row after switching conversations.
     */
    public static void setFirstIndex(int index) {
        firstIndex = index;
    }

    /**
     * True while link navigation owns UP and DOWN.
     */
    public static boolean isHidden() {
        return linkShown;
    }

    public static Object getCurrentItem() {
        return MainScreen.getChatState().chatView.getSelectedItem();
    }

    /**
     * Index of the highlighted link row (-1 = none).
     */
    public static int getActiveIndex() {
        return MainScreen.getChatState().chatView.getContainer().selectedIndex;
    }

    /**
     * An outgoing message typed in a prompt.
     */
    public static void addMessage(String text, int index) {
        MainScreen.getChatState().chatView.sendWithPing(text, null);
    }

    /**
     * The open group conversation of that name, or null.
     */
    public static Object findChat(String name) {
        Vector entries = MainScreen.getChatState().chatView.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            Object entry = entries.elementAt(i);
            if (entry instanceof ContactGroup && ((ContactGroup) entry).name.equals(name)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The open group conversation named by the text, or null.
     */
    public static Object parse(String text) {
        return findChat(text);
    }

    /**
     * Anchor link row (-1 = none).
     */
    public int getAnchor() {
        return -1;
    }

    public void showAd(ChatMessage ad) {
        this.chatView.addMessageLines(this.chatView.getSelectedItem(), "CHATADS", ad.text);
    }

    public void paint(Graphics2 g) {
        g.setColor(16777215);
        g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
        this.chatView.paintEntries(g);
    }

    public void keyPressed(int keyCode, int action) {
        this.chatView.handleKey(keyCode, action);
    }

    public void sizeChanged(int width, int height) {
        this.chatView.setViewHeight(height - getTop() - getFooterHeight());
    }
}
