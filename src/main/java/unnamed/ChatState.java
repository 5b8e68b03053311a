package unnamed;

import com.quabedor.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;

/**
 * The chat screen: holds the ChatView of the open conversations and paints it. The static
 * members act on MainScreen's current chat state. Keys: LEFT/RIGHT switch conversations, UP/DOWN
 * scroll, FIRE or the left soft key writes a message (FIRE on the selected ad bar opens the ad),
 * the right soft key goes back to the contact list, '#' closes the conversation.
 */
public class ChatState extends DisplayScreen implements TextInputListener {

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
        this.chatView = new ChatView(getScreenWidth(), getScreenHeight() - getTop() - getFooterHeight() - AdsController.barHeight, this);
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
    public static boolean isLinkShown() {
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
     * An outgoing message typed in a prompt, shown with the id the following
     * MainScreen.sendMessage gives it, so that its receipts change the line's flag.
     */
    public static void addMessage(String text, int index) {
        MainScreen.getChatState().chatView.sendWithPing(text, MainScreen.reserveMessageId());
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
     * The open group conversation of a room JID (or a group name), or null.
     */
    public static Object findGroupConversation(String text) {
        Vector entries = MainScreen.getChatState().chatView.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            Object entry = entries.elementAt(i);
            if (entry instanceof ContactGroup && ((ContactGroup) entry).id != null
                    && MainScreen.getRoomJid(((ContactGroup) entry).id).equals(text.toLowerCase())) {
                return entry;
            }
        }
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
        if (this.chatView.handleKey(keyCode, action)) {
            return;
        }
        if (keyCode == MainScreen.keyRsk) {
            MainScreen.getInstance().closeChat(false);
        } else if (keyCode == Canvas.KEY_POUND) {
            this.chatView.removeSelected();
            if (this.chatView.getEntries().size() == 0) {
                MainScreen.getInstance().closeChat(true);
            }
        } else if (action == MainScreen.keyOk || keyCode == MainScreen.keyLsk) {
            // FIRE on the selected ad bar hands the ad's action to the phone
            ChatMessage ad = AdsController.getCurrentAd();
            if (!(action == MainScreen.keyOk && AdsController.active && ad != null && MainScreen.platformRequest(ad.action))) {
                write();
            }
        }
    }

    /**
     * Asks for a message to the selected conversation.
     */
    public void write() {
        Object item = this.chatView.getSelectedItem();
        String prompt;
        if (item instanceof RosterItem) {
            prompt = ChatMessage.getString((short) 426, ((RosterItem) item).getName());
        } else {
            prompt = ChatMessage.getString((short) 424, ((ContactGroup) item).name);
        }
        MainScreen.getInstance().showTextInput(null, this, prompt, null, 250, TextField.ANY, true, null, null, ChatMessage.useFullscreenInput());
    }

    /**
     * The typed message: shown, then sent to the contact, or to the room of a group chat. An
     * empty text sends nothing.
     */
    public void submitText(String text) {
        if (text != null && text.length() > 0) {
            Object item = this.chatView.getSelectedItem();
            addMessage(text, getActiveIndex());
            if (item instanceof RosterItem) {
                MainScreen.sendMessage((RosterItem) item, text, 11, true);
            } else {
                MainScreen.deliverElement(MainScreen.createMessage(MainScreen.getRoomJid(((ContactGroup) item).id), text, 3));
            }
        }
        MainScreen.getInstance().closeTextInput();
    }

    public void onCancel(int commandId) {
        MainScreen.getInstance().closeTextInput();
    }

    public void sizeChanged(int width, int height) {
        this.chatView.setViewHeight(height - getTop() - getFooterHeight() - AdsController.barHeight);
    }
}
