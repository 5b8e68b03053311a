/*
 * The program's hub, one class in several roles as its callers use it: the UI core (display,
 * canvas, screen stack, dialogs and text input), the RequestListener of the web services, the
 * protocol helper that builds and recognises XMPP stanzas for ServerConnectionController, and a
 * conversation record (kind, jid, name, thread, outgoing) kept in the chat history.
 */
package unnamed;

import com.quabedor.Quabedor;
import com.quabedor.controller.datatypes.RosterItem;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import javay.microedition.lcdui.Canvas;
import javay.microedition.lcdui.MIDhack;

public final class MainScreen implements RequestListener, CommandListener {

    // ---------------------------------------------------------------- conversation record role
    public int kind;
    public String jid;
    public String name;
    public String thread;
    public boolean outgoing;
    public long time;

    public MainScreen(int kind, String jid, String name, String thread, boolean outgoing) {
        this.kind = kind;
        this.jid = jid;
        this.name = name;
        this.thread = thread;
        this.outgoing = outgoing;
        this.time = System.currentTimeMillis();
    }

    // ---------------------------------------------------------------- UI core role
    private static MainScreen instance;
    private static Display display;
    private static Canvas canvas;
    private static Vector screens = new Vector();
    private static boolean paused;
    private static boolean dirty;
    public static boolean streamEstablished;

    private MIDhack midlet;
    private boolean started;
    private ChatState chatState;
    private ContactListScreen contactList;

    // text input and dialogs
    private static final Command OK = new Command("OK", Command.OK, 1);
    private static final Command CANCEL = new Command("Cancel", Command.CANCEL, 2);
    private TextBox input;
    private TextInputListener inputListener;
    private MessageDialog dialog;

    public MainScreen(MIDhack midlet) {
        this.midlet = midlet;
        instance = this;
        display = Display.getDisplay(midlet);
        canvas = new Canvas();
    }

    public static MainScreen getInstance() {
        return instance;
    }

    public static MainScreen getScreenInstance() {
        return instance;
    }

    public static MainScreen ensureReady() {
        return instance;
    }

    public static void setup() {
        screens.removeAllElements();
        streamEstablished = false;
    }

    /**
     * vendor, model and the comma-separated device Properties from the JAD's Device-* keys; never
     * null values.
     */
    public static Hashtable getDeviceInfo() {
        Hashtable info = new Hashtable();
        info.put("vendor", orEmpty(Quabedor.getDeviceBrand()));
        info.put("model", orEmpty(Quabedor.getDeviceModel()));
        info.put("Properties", orEmpty(Quabedor.getDeviceProperties()));
        return info;
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    public static int keyLsk, keyRsk, keyOk, keyUp, keyDown, keyLeft, keyRight;

    public static void loadDeviceProperties(Hashtable props) {
        keyLsk = Quabedor.getLskCode();
        keyRsk = Quabedor.getRskCode();
        keyOk = Quabedor.getOkCode();
        keyUp = Quabedor.getUpCode();
        keyDown = Quabedor.getDownCode();
        keyLeft = Quabedor.getLeftCode();
        keyRight = Quabedor.getRightCode();
    }

    public final boolean isStarted() {
        return started;
    }

    /** Shows the canvas with the ad bar attached and the login screen on it. */
    public final void start(short screenId, boolean flag) {
        started = true;
        paused = false;
        AdsController.barHeight = Math.max(16, UiHelper.getFont(UiHelper.getDefaultFont()).getHeight() + 4);
        AdsController.attach(this);
        display.setCurrent(canvas);
        showScreen(new LoginScreen());
    }

    public final void setPaused(boolean p) {
        paused = p;
        if (!p) {
            refreshDisplay();
        }
    }

    public static boolean isPaused() {
        return paused;
    }

    public static void resetState() {
        dirty = false;
        if (instance != null) {
            instance.input = null;
            instance.dialog = null;
        }
    }

    public static Display getDisplay() {
        return display;
    }

    public static Object getCanvas() {
        return canvas;
    }

    public static DisplayScreen getCurrentScreen() {
        if (display == null || display.getCurrent() != canvas) {
            return null;
        }
        return getTopScreen();
    }

    public static DisplayScreen getTopScreen() {
        return screens.isEmpty() ? null : (DisplayScreen) screens.lastElement();
    }

    /** Pushes a screen on the stack (moving it to the top if it is already there) and shows it. */
    public final void showScreen(DisplayScreen s) {
        screens.removeElement(s);
        screens.addElement(s);
        display.setCurrent(canvas);
        refreshDisplay();
    }

    public final void showPrevious() {
        if (screens.size() > 1) {
            screens.removeElementAt(screens.size() - 1);
        }
        display.setCurrent(canvas);
        refreshDisplay();
    }

    public static void redraw() {
        dirty = true;
    }

    public static void updateView() {
        refreshDisplay();
    }

    public static void refreshDisplay() {
        if (canvas != null && !paused) {
            dirty = false;
            canvas.repaint();
        }
    }

    public static void ensureLayout() {
        if (canvas != null && !paused) {
            canvas.serviceRepaints();
        }
    }

    public static ChatState getChatState() {
        return instance == null ? null : instance.chatState;
    }

    public static ChatState getChatStates() {
        return getChatState();
    }

    public static MainScreen getContentScreen() {
        return instance;
    }

    /** The connection managers' end of a connect cycle: the session is either up or given up. */
    public final void onFinished() {
        refreshDisplay();
    }

    public final void dispatchCommand(short id, boolean flag) {
        if (id == 7) {
            showNotice(ChatMessage.getString((short) 7), true, false);
        }
    }

    // text input: OK -> listener.submitText, Cancel -> listener.onCancel
    public final void showTextInput(String title, TextInputListener l, String prompt, String text, int maxLen,
            int constraints, boolean flag, Object a, Object b, boolean fullscreen) {
        input = new TextBox(title == null ? prompt : title, text, maxLen, constraints);
        input.addCommand(OK);
        input.addCommand(CANCEL);
        input.setCommandListener(this);
        inputListener = l;
        display.setCurrent(input);
    }

    public final void closeTextInput() {
        input = null;
        inputListener = null;
        display.setCurrent(canvas);
        refreshDisplay();
    }

    public static void dismissInput() {
        if (instance != null && instance.input != null && instance.display.getCurrent() == instance.input) {
            instance.closeTextInput();
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (d == input && inputListener != null) {
            TextInputListener l = inputListener;
            if (c == OK) {
                l.submitText(input.getString());
            } else {
                l.onCancel(0);
            }
        } else if (dialog != null && d == dialog.alert) {
            MessageDialog md = dialog;
            dialog = null;
            md.confirmed = c == OK;
            display.setCurrent(canvas);
            if (md.listener instanceof DialogListener) {
                ((DialogListener) md.listener).onDialogResult(md, md.id);
            }
        }
    }

    /** A modal alert; with a DialogListener its OK/Cancel reach onDialogResult with the dialog's id. */
    public final MessageDialog showAlert(int id, Object title, String text, Object listener) {
        MessageDialog md = new MessageDialog(id, text, listener);
        md.alert = new Alert(title == null ? null : title.toString(), text, null, AlertType.INFO);
        md.alert.setTimeout(Alert.FOREVER);
        if (listener instanceof DialogListener) {
            md.alert.addCommand(OK);
            md.alert.addCommand(CANCEL);
            md.alert.setCommandListener(this);
            dialog = md;
        }
        display.setCurrent(md.alert, canvas);
        return md;
    }

    public final void showAlert(MessageElement msg) {
        showAlert(0, msg.getAttribute("from"), msg.getChildText("body"), null);
    }

    public final void showError(short id, boolean fatal) {
        showAlert(0, null, ChatMessage.getString(id), null);
    }

    public final void showError(String text, boolean a, boolean b) {
        showAlert(0, null, text, null);
    }

    public final void showNotice(String text, boolean a, boolean b) {
        showAlert(0, null, text, null);
    }

    public final void showProgress(int id, Object a, Object b, String text, Object listener) {
        showAlert(id, null, text, null);
    }

    public final void closeScreen(short id) {
        if (display.getCurrent() != canvas) {
            display.setCurrent(canvas);
        }
    }

    public static boolean isConfirmed(MessageDialog d) {
        return d != null && d.confirmed;
    }

    public static String getInputText(MessageDialog d) {
        return d == null ? null : d.text;
    }

    public static void logError(String where) {
        System.err.println("OutOfMemoryError in " + where);
    }

    public static void logOutOfMemory(String where) {
        logError(where);
    }

    public static void reportOutOfMemory(String where) {
        logError(where);
    }

    public static void dropNotification(String name) {
    }

    public static void showAdBanner() {
        refreshDisplay();
    }

    public static void refreshAds() {
        ContentScreen.requestAds(instance, null);
    }

    public static void refreshView() {
        refreshDisplay();
    }

    // ---------------------------------------------------------------- screens of the session
    public final void closeChat(boolean flag) {
        if (chatState != null) {
            screens.removeElement(chatState);
        }
        refreshDisplay();
    }

    public final void openChat(Object item) {
        if (chatState == null) {
            chatState = new ChatState();
        }
        chatState.chatView.addAndSelect(item);
        showScreen(chatState);
    }

    /** The contact list, shown once the roster has arrived. */
    public final void showContacts() {
        if (contactList == null) {
            contactList = new ContactListScreen(5);
        }
        showScreen(contactList);
    }

    public final void openGroupChat(ContactGroup group) {
        openChat(group);
    }

    public final void showScreen(int id, int arg) {
        refreshDisplay();
    }

    // ---------------------------------------------------------------- RequestListener role
    public final void onImage(Image image) {
        refreshDisplay();
    }

    public final void onError(int code) {
        showNotice(ChatMessage.getString((short) code), true, false);
    }

    public final void onSuccess(int code) {
        showNotice(ChatMessage.getString((short) code), true, false);
    }

    public final void onData(byte[] data) {
        refreshDisplay();
    }

    public final void onList(Vector list) {
        refreshDisplay();
    }

    public final void onAdReceived(ChatMessage ad) {
        refreshDisplay();
    }

    public final void showAd(ChatMessage ad, int mode) {
        refreshDisplay();
    }

    public final void showNoUpdate() {
        showNotice(ChatMessage.getString((short) 0), true, false);
    }

    public final void showUpdate(String version, String url) {
        showNotice(version + " " + url, true, false);
    }

    // ---------------------------------------------------------------- protocol role
    private static ServerConnectionController session;
    private static ContentScreen tcp;
    private static BoshConnection bosh;
    private static Hashtable pendingIds = new Hashtable();
    private static int idCounter;

    public static void register(ServerConnectionController scc, ContentScreen tcpHandler, BoshConnection boshConnection) {
        session = scc;
        tcp = tcpHandler;
        bosh = boshConnection;
    }

    /** Mode 2 sends over BOSH, every other mode queues on the TCP handler's writer. */
    public static void deliverElement(XmlElement pkt) {
        if (session != null && session.getConnectionMode() == 2) {
            bosh.send(pkt);
        } else if (tcp != null) {
            tcp.enqueuePacket(pkt);
        }
    }

    public static ContentScreen getConnectionHandler() {
        return tcp;
    }

    public static boolean isUtf8Enabled() {
        return true;
    }

    public static boolean supportsUtf8() {
        return isUtf8Enabled();
    }

    public static String getStreamHeader() {
        return "<?xml version='1.0'?><stream:stream to='" + ChatMessage.serverDomain()
                + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";
    }

    public static String nextId() {
        return "q" + (++idCounter);
    }

    /** An IQ of the given type whose result is expected back through handleResponse. */
    public static IqElement createRequest(String type, String to, XmlElement child) {
        IqElement iq = new IqElement();
        iq.setAttribute("type", type);
        iq.setAttribute("to", to);
        String id = nextId();
        iq.setAttribute("id", id);
        if (child != null) {
            iq.addChild(child);
        }
        pendingIds.put(id, child == null ? "" : child.name);
        return iq;
    }

    public static XmlElement element(String name, String xmlns) {
        XmlElement e = new XmlElement(name);
        e.setAttribute("xmlns", xmlns);
        return e;
    }

    private static boolean hasChild(XmlElement el, String name, String xmlns) {
        XmlElement c = el.getChild(name);
        return c != null && xmlns.equals(c.getAttribute("xmlns"));
    }

    public static boolean isPendingResponse(IqElement iq) {
        String id = iq.getAttribute("id");
        return id != null && pendingIds.containsKey(id);
    }

    /** Results of the requests this class sent (bind, session, roster); the login goes on from each. */
    public final boolean handleResponse(IqElement iq, int type) {
        Object kindOf = pendingIds.remove(iq.getAttribute("id"));
        return ChatMessage.onResponse(iq, type, (String) kindOf);
    }

    public static boolean isPing(IqElement iq) {
        return hasChild(iq, "ping", "urn:xmpp:ping");
    }

    public static void sendPingResult(String from, String id) {
        deliverElement(createResultIq(from, id));
    }

    public static boolean isInfoQuery(IqElement iq) {
        return hasChild(iq, "query", "http://jabber.org/protocol/disco#info");
    }

    public static void sendInfoResult(String from, String id) {
        XmlElement iq = createResultIq(from, id);
        XmlElement query = element("query", "http://jabber.org/protocol/disco#info");
        XmlElement identity = new XmlElement("identity");
        identity.setAttribute("category", "client");
        identity.setAttribute("type", "phone");
        query.addChild(identity);
        for (int i = 0; i < ServerConnectionController.supportedFeatures.length; i++) {
            XmlElement f = new XmlElement("feature");
            f.setAttribute("var", ServerConnectionController.supportedFeatures[i]);
            query.addChild(f);
        }
        iq.addChild(query);
        deliverElement(iq);
    }

    private static XmlElement createResultIq(String to, String id) {
        IqElement iq = new IqElement();
        iq.setAttribute("type", "result");
        iq.setAttribute("to", to);
        iq.setAttribute("id", id);
        return iq;
    }

    public static XmlElement createResultIq(String id) {
        return createResultIq(null, id);
    }

    public static boolean isRosterQuery(IqElement iq) {
        return hasChild(iq, "query", "jabber:iq:roster");
    }

    /** The roster items of a jabber:iq:roster query as contacts (subscription in status: remove = 4). */
    public static ContactRef[] parseRoster(IqElement iq) {
        Vector items = iq.getChild("query").getChildrenNamed("item");
        if (items == null) {
            return new ContactRef[0];
        }
        ContactRef[] refs = new ContactRef[items.size()];
        for (int i = 0; i < refs.length; i++) {
            refs[i] = toContact((XmlElement) items.elementAt(i));
        }
        return refs;
    }

    private static ContactRef toContact(XmlElement item) {
        String[] groups = null;
        Vector g = item.getChildrenNamed("group");
        if (g != null) {
            groups = new String[g.size()];
            for (int k = 0; k < groups.length; k++) {
                groups[k] = ((XmlElement) g.elementAt(k)).getText();
            }
        }
        ContactRef ref = new ContactRef(item.getAttribute("jid"), item.getAttribute("name"), groups);
        ref.subscription = item.getAttribute("subscription");
        ref.action = item.getAttribute("action");
        return ref;
    }

    public static boolean isItemsUpdate(IqElement iq) {
        return hasChild(iq, "x", "http://jabber.org/protocol/rosterx");
    }

    public static Vector getUpdatedItems(IqElement iq) {
        return iq.getChild("x").getChildrenNamed("item");
    }

    /** The items whose action (add when absent) is the one asked for, or null when there are none. */
    public static ContactRef[] filterItems(Vector items, String action) {
        Vector out = new Vector();
        for (int i = 0; i < items.size(); i++) {
            ContactRef ref = toContact((XmlElement) items.elementAt(i));
            String a = ref.action == null ? "add" : ref.action;
            if (a.equals(action)) {
                out.addElement(ref);
            }
        }
        if (out.isEmpty()) {
            return null;
        }
        ContactRef[] refs = new ContactRef[out.size()];
        out.copyInto(refs);
        return refs;
    }

    /** Status 4 removes the contact; any other adds or renames it. */
    public static void updateContact(String jid, String name, int status, String[] groups) {
        ContactRef ref = new ContactRef(jid, name, groups);
        if (status == 4) {
            ref.subscription = "remove";
        }
        ChatMessage.getRoster().setContacts(new ContactRef[] { ref });
    }

    public static void postEvent(int event, String jid, String value, int arg) {
        refreshDisplay();
    }

    public final void handleRosterChange(int event, ContactRef src, ContactRef[] added) {
        for (int i = 0; i < added.length; i++) {
            updateContact(added[i].jid, added[i].name, 0, added[i].groups);
        }
    }

    // the maker's own extension elements: one element name, in namespace "urn:quabedor:" + name
    static final String EXT_GROUP = "group", EXT_PHONEBOOK = "pb", EXT_PHONEBOOK_ROSTER = "phonebookroster",
            EXT_NAME = "name-update", EXT_ACCOUNT = "account-update", EXT_NOTICE = "notice", EXT_ALERT = "alert",
            EXT_IGNORE = "ignore", EXT_SERVICE_ERROR = "service-error", EXT_INVITE = "invite";

    private static boolean hasExt(XmlElement el, String name) {
        return hasChild(el, name, "urn:quabedor:" + name);
    }

    public static boolean isGroupIq(IqElement iq) {
        return hasExt(iq, EXT_GROUP);
    }

    public static void handleGroupIq(IqElement iq, int type) {
        refreshDisplay();
    }

    public static boolean isPhonebookSync(IqElement iq) {
        return hasExt(iq, EXT_PHONEBOOK);
    }

    public static boolean isPhonebookRoster(IqElement iq) {
        return hasExt(iq, EXT_PHONEBOOK_ROSTER);
    }

    private static ContactRef[] phonebook;

    public static ContactRef[] getPhonebookEntries() {
        if (phonebook == null) {
            phonebook = ChatMessage.loadPhonebook();
        }
        return phonebook;
    }

    public static void resetPhonebookSync() {
        phonebook = null;
    }

    public final void clearPhonebook() {
        phonebook = new ContactRef[0];
    }

    /** The phonebook-roster query to the own JID that follows a phonebook sync. */
    public static IqElement createIq(String ownJid) {
        return createRequest("get", ownJid, element(EXT_PHONEBOOK_ROSTER, "urn:quabedor:" + EXT_PHONEBOOK_ROSTER));
    }

    public static boolean isNameUpdate(MessageElement msg) {
        return hasExt(msg, EXT_NAME);
    }

    public static String getUpdatedName(MessageElement msg) {
        return msg.getChild(EXT_NAME).getText();
    }

    public static boolean isAccountUpdate(MessageElement msg) {
        return hasExt(msg, EXT_ACCOUNT);
    }

    public static ChatMessage getAccountHandler() {
        return ChatMessage.getInstance();
    }

    public static boolean isRosterMessage(MessageElement msg) {
        return hasChild(msg, "x", "http://jabber.org/protocol/rosterx");
    }

    public static Vector getRosterItems(MessageElement msg) {
        return msg.getChild("x").getChildrenNamed("item");
    }

    public static boolean isGroupInvite(MessageElement msg) {
        return hasExt(msg, EXT_INVITE);
    }

    public static String getInviteJid(MessageElement msg) {
        return msg.getChild(EXT_INVITE).getAttribute("jid");
    }

    /** The group named by the group extension, else the room JID a groupchat comes from. */
    public static String getExtensionText(MessageElement msg) {
        XmlElement ext = msg.getChild(EXT_GROUP);
        if (ext == null) {
            ext = msg.getChild(EXT_INVITE);
        }
        if (ext != null && ext.getText() != null) {
            return ext.getText();
        }
        String from = msg.getAttribute("from");
        int slash = from == null ? -1 : from.indexOf('/');
        return slash == -1 ? from : from.substring(0, slash);
    }

    public static void addGroup(String name, String ownerJid, boolean flag, Object members) {
        ChatMessage.addGroup(new ContactGroup(name));
    }

    public static boolean isSystemNotice(MessageElement msg) {
        return hasExt(msg, EXT_NOTICE);
    }

    public static boolean isAlert(MessageElement msg) {
        return hasExt(msg, EXT_ALERT);
    }

    public static boolean isIgnored(MessageElement msg) {
        return hasExt(msg, EXT_IGNORE);
    }

    public static boolean isServiceError(MessageElement msg) {
        return hasExt(msg, EXT_SERVICE_ERROR);
    }

    public final void showSystemNotice(MessageElement msg) {
        showNotice(msg.getChildText("body"), true, false);
    }

    public final void showServiceError(String text) {
        showError(text, true, true);
    }

    public final void showGroupInvite(ChatMessageTransaction trans, RosterItem from) {
        showNotice(trans.group + " " + trans.jid, true, false);
    }

    /** XEP-0184 receipt for a chat message that carried an id. */
    public static void ackMessage(RosterItem item, String id) {
        MessageElement ack = new MessageElement(item.getFullJid(), null);
        ack.setAttribute("id", id);
        XmlElement received = element("received", "urn:xmpp:receipts");
        received.setAttribute("id", id);
        ack.addChild(received);
        deliverElement(ack);
    }

    /** Class: position of the error type among the stanza error types; condition: of the condition. */
    private static final String[] ERROR_TYPES = { "auth", "cancel", "continue", "modify", "wait" };
    private static final String[] ERROR_CONDITIONS = { "bad-request", "conflict", "feature-not-implemented",
        "forbidden", "item-not-found", "not-acceptable", "not-allowed", "recipient-unavailable",
        "service-unavailable" };

    public static int getErrorClass(XmlElement pkt) {
        XmlElement error = pkt.getChild("error");
        return error == null ? -1 : indexOf(ERROR_TYPES, error.getAttribute("type"));
    }

    public static int getErrorCondition(XmlElement pkt) {
        XmlElement error = pkt.getChild("error");
        if (error != null && error.children != null) {
            for (int i = 0; i < error.children.size(); i++) {
                int k = indexOf(ERROR_CONDITIONS, ((XmlElement) error.children.elementAt(i)).name);
                if (k != -1) {
                    return k;
                }
            }
        }
        return -1;
    }

    private static int indexOf(String[] list, String s) {
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(s)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isStreamFeatures(XmlElement pkt) {
        return "stream:features".equals(pkt.name);
    }

    private static String[] childTexts(XmlElement parent, String name) {
        if (parent == null) {
            return null;
        }
        Vector v = parent.getChildrenNamed(name);
        if (v == null) {
            return null;
        }
        String[] out = new String[v.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = ((XmlElement) v.elementAt(i)).getText();
        }
        return out;
    }

    public static String[] getMechanisms(XmlElement features) {
        return childTexts(features.getChild("mechanisms"), "mechanism");
    }

    public static String[] getCompressionMethods(XmlElement features) {
        return childTexts(features.getChild("compression"), "method");
    }

    public static XmlElement createCompressRequest(String method) {
        XmlElement compress = element("compress", "http://jabber.org/protocol/compress");
        XmlElement m = new XmlElement("method");
        m.setText(method);
        compress.addChild(m);
        return compress;
    }

    public static boolean isCompressionAck(XmlElement pkt) {
        return "compressed".equals(pkt.name);
    }

    /**
     * The restart after compression is already sent by ContentScreen.startCompression, so no second
     * header goes out here.
     */
    public static XmlElement createStreamRestart(XmlElement pkt) {
        return null;
    }

    /** The BOSH session-creation response: a body carrying the session id. */
    public static boolean isSessionStart(XmlElement pkt) {
        return "body".equals(pkt.name) && pkt.getAttribute("sid") != null;
    }

    // ---------------------------------------------------------------- outgoing messages
    public static MessageElement createMessage(String to, String text, int type) {
        MessageElement msg = new MessageElement(to, text);
        msg.setMessageType(type);
        msg.setAttribute("id", nextId());
        return msg;
    }

    public static void sendChatMessage(String jid, String text) {
        MessageElement msg = createMessage(jid, text, 2);
        msg.addChild(element("request", "urn:xmpp:receipts"));
        deliverElement(msg);
    }

    public static void sendGroupMessage(String[] jids, String text) {
        for (int i = 0; i < jids.length; i++) {
            sendChatMessage(jids[i], text);
        }
    }

    public static String sendMessage(RosterItem item, String text, int chatState, boolean receipt) {
        MessageElement msg = createMessage(item.getFullJid(), text, 2);
        if (receipt) {
            msg.addChild(element("request", "urn:xmpp:receipts"));
        }
        deliverElement(msg);
        return msg.getAttribute("id");
    }

    public static void inviteToGroup(String id, String[] jids) {
        for (int i = 0; i < jids.length; i++) {
            MessageElement msg = new MessageElement(id, null);
            XmlElement x = element("x", "jabber:x:conference");
            x.setAttribute("jid", id);
            msg.addChild(x);
            deliverElement(msg);
        }
    }

    public static void createGroupChat(String id, String ownJid, boolean flag, Object arg) {
        PresenceElement p = new PresenceElement();
        p.setAttribute("to", id + "/" + ownJid.substring(0, ownJid.indexOf('@')));
        p.addChild(element("x", "http://jabber.org/protocol/muc"));
        deliverElement(p);
    }

    public final void showMessage(RosterItem item, String body, String thread, int chatState) {
        refreshDisplay();
    }

    public final void showGroupMessage(Object group, RosterItem from, String body, String thread) {
        refreshDisplay();
    }

    public static void showGroupNotice(Object group, String body) {
        refreshDisplay();
    }

    public final void alert(int kind) {
        if (display != null && !paused) {
            display.vibrate(kind * 100);
        }
    }
}
