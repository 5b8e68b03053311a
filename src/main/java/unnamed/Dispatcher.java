package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One class for several roles: the view of a tree node, the handler of the latest-version reply,
 * the tracker of delivery receipts (getInstance) and the page view told its table height.
 */
public class Dispatcher implements XmlHandler {

    private static Dispatcher instance;

    private String currentTag;
    private Hashtable pending = new Hashtable();

    /** A tree node's view: nothing of the node is shown yet, so it keeps nothing. */
    public Dispatcher(Node node) {
    }

    /**
     * Reads the latest-version reply: the text of "version" goes to ContentScreen.latestVersion
     * and the text of "url" to ContentScreen.updateUrl.
     */
    public Dispatcher(ContentScreen screen) {
    }

    private Dispatcher() {
    }

    public static Dispatcher getInstance() {
        if (instance == null) {
            instance = new Dispatcher();
        }
        return instance;
    }

    public void onStartTag(String name, Hashtable attributes) {
        currentTag = name;
    }

    public void onEndTag(String name) {
        currentTag = null;
    }

    public void onText(String text) {
        if ("version".equals(currentTag)) {
            ContentScreen.latestVersion = text.trim();
        } else if ("url".equals(currentTag)) {
            ContentScreen.updateUrl = text.trim();
        }
    }

    public void onParseError() {
    }

    /**
     * Remembers an outgoing message by its id until its receipts arrive.
     */
    public void dispatch(String msgId, ChatMessage headerLine, ChatView view) {
        pending.put(msgId, headerLine);
    }

    public void onSentToServer(String id) {
        if (id != null) {
            ChatMessage headerLine = (ChatMessage) pending.get(id);
            if (headerLine != null) {
                setFlag(headerLine, ChatMessage.getFlag(2));
                MainScreen.redraw();
                MainScreen.updateView();
            }
        }
    }

    /**
     * The message is delivered: the last flag is set and the id is forgotten.
     */
    public void onDelivered(String id) {
        if (id != null) {
            ChatMessage headerLine = (ChatMessage) pending.remove(id);
            if (headerLine != null) {
                setFlag(headerLine, ChatMessage.getFlag(3));
                MainScreen.redraw();
                MainScreen.updateView();
            }
        }
    }

    /**
     * The flag part of a header line is the part with charCount 4; its previousChar is the icon.
     */
    private static void setFlag(ChatMessage headerLine, int icon) {
        Vector parts = headerLine.parts;
        if (parts != null) {
            for (int i = 0; i < parts.size(); i++) {
                ContentScreen part = (ContentScreen) parts.elementAt(i);
                if (part.charCount == 4) {
                    part.previousChar = icon;
                }
            }
        }
    }

    /** The page view's table height: no page view scrolls by it yet. */
    public void updateHeight(int height) {
    }
}
