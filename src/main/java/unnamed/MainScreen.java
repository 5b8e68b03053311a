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
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import javay.microedition.lcdui.Canvas;
import javay.microedition.lcdui.MIDhack;

public final class MainScreen implements RequestListener, CommandListener {

    // ---------------------------------------------------------------- conversation record role
    public int kind;
    public String jid;
    public String name;
    public String thread;
    public boolean outgoing;

    public MainScreen(int kind, String jid, String name, String thread, boolean outgoing) {
        this.kind = kind;
        this.jid = jid;
        this.name = name;
        this.thread = thread;
        this.outgoing = outgoing;
    }

    // ---------------------------------------------------------------- UI core role
    private static MainScreen instance;
    private static Display display;
    private static Canvas canvas;
    static Vector screens = new Vector();
    private static boolean paused;
    public static boolean streamEstablished;

    private boolean started;
    private ChatState chatState;
    private ContactListScreen contactList;

    // text input and dialogs
    static final Command OK = new Command(ChatMessage.getString((short) 907), Command.OK, 1);
    static final Command CANCEL = new Command(ChatMessage.getString((short) 908), Command.CANCEL, 2);
    private TextBox input;
    private Alert inputAlert;
    private TextInputListener inputListener;
    private MessageDialog dialog;
    private Alert progress;
    private int progressId;

    public MainScreen(MIDhack midlet) {
        instance = this;
        display = Display.getDisplay(midlet);
        canvas = new Canvas();
    }

    public static MainScreen getInstance() {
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
        showScreen(new LoginScreen());
    }

    /** Pausing stops the repaints and the ad ticker; resuming restarts the ticker and repaints. */
    public final void setPaused(boolean p) {
        paused = p;
        if (p) {
            AdsController.started = false;
        } else {
            AdsController.attach(this);
            refreshDisplay();
        }
    }

    /** Drops the UI's transient state: the open text input, dialog and progress. */
    public static void resetState() {
        if (instance != null) {
            instance.input = null;
            instance.inputListener = null;
            instance.dialog = null;
            instance.progress = null;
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
        showCanvas();
        refreshDisplay();
    }

    /** Going back from a dialog's answer closes the dialog; otherwise the top screen goes. */
    public final void showPrevious() {
        if (answeringDialog) {
            answeringDialog = false;
        } else if (screens.size() > 1) {
            screens.removeElementAt(screens.size() - 1);
        }
        showCanvas();
        refreshDisplay();
    }

    /**
     * Shows the canvas unless it or an alert is on the display: the alert returns to its screen by
     * itself, and a later setCurrent would replace it at once (the display's switch is deferred).
     */
    private static void showCanvas() {
        Displayable current = display.getCurrent();
        if (current != canvas && !(current instanceof Alert)) {
            display.setCurrent(canvas);
        }
    }

    /** The canvas repaints its whole screen on updateView: there is nothing to mark beforehand. */
    public static void redraw() {
    }

    public static void updateView() {
        refreshDisplay();
    }

    public static void refreshDisplay() {
        if (canvas != null && !paused) {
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
        inputAlert = null;
        display.setCurrent(input);
    }

    /** Back to the canvas; an alert shown over the input stays up and then returns to the canvas. */
    public final void closeTextInput() {
        input = null;
        inputListener = null;
        Displayable current = display.getCurrent();
        if (inputAlert != null) {
            // queued behind the alert's own switch, which hides the input first
            display.setCurrent(canvas);
            display.setCurrent(inputAlert);
            inputAlert = null;
        } else if (current instanceof Alert) {
            display.setCurrent((Alert) current, canvas);
        } else {
            display.setCurrent(canvas);
        }
        refreshDisplay();
    }

    public static void dismissInput() {
        if (instance != null && instance.input != null) {
            instance.closeTextInput();
        }
    }

    private boolean answeringDialog;

    public final void commandAction(Command c, Displayable d) {
        if (d == input && inputListener != null) {
            TextInputListener l = inputListener;
            if (c == OK) {
                l.submitText(input.getString());
            } else {
                l.onCancel(0);
            }
        } else if (dialog != null && d == dialog.screen) {
            MessageDialog md = dialog;
            dialog = null;
            md.confirmed = c == OK;
            if (md.field != null && md.field.size() > 0) {
                md.text = md.field.getString();
            }
            display.setCurrent(canvas);
            answeringDialog = true;
            md.listener.onDialogResult(md, md.id);
            answeringDialog = false;
        }
    }

    /**
     * An alert over the current screen, returning to it when dismissed (to the canvas once a text
     * input under it is closed). The alerts only inform: the kind and the listener are not reported
     * back, so an alert's kind never reaches DialogListener as a dialog id.
     */
    public final void showAlert(int kind, Object title, String text, Object listener) {
        showAlert(title == null ? null : title.toString(), text, AlertType.INFO, false);
    }

    private void showAlert(String title, String text, AlertType type, boolean timed) {
        Alert alert = new Alert(title, text, null, type);
        alert.setTimeout(timed ? 2000 : Alert.FOREVER);
        Displayable back = display.getCurrent();
        if (back != null && back == input) {
            // through the display's queue: the input is hidden (its key handling ends) and shown again after
            inputAlert = alert;
            display.setCurrent(alert);
            return;
        }
        if (back == null || back instanceof Alert) {
            back = canvas;
        }
        display.setCurrent(alert, back);
    }

    public final void showAlert(MessageElement msg) {
        showAlert(0, msg.getAttribute("from"), msg.getChildText("body"), null);
    }

    public final void showError(short id, boolean fatal) {
        showError(ChatMessage.getString(id), fatal, false);
    }

    public final void showError(String text, boolean a, boolean b) {
        showAlert(null, text, AlertType.ERROR, false);
    }

    /** A notice that closes itself after two seconds. */
    public final void showNotice(String text, boolean a, boolean b) {
        showAlert(null, text, AlertType.INFO, true);
    }

    /**
     * A dialog with OK and Cancel, and a text field when input is asked for; the answer reaches
     * listener.onDialogResult(dialog, id), where isConfirmed and getInputText read it.
     */
    public final MessageDialog showDialog(int id, String text, DialogListener listener, boolean withInput) {
        MessageDialog md = new MessageDialog(id, listener);
        Form form = new Form(null);
        form.append(text);
        if (withInput) {
            md.field = new TextField(null, null, 250, TextField.ANY);
            form.append(md.field);
        }
        form.addCommand(OK);
        form.addCommand(CANCEL);
        form.setCommandListener(this);
        md.screen = form;
        dialog = md;
        display.setCurrent(form);
        return md;
    }

    /** A progress alert until closeScreen(id) or the user dismisses it. */
    public final void showProgress(int id, Object a, Object b, String text, Object listener) {
        progress = new Alert(null, text, null, AlertType.INFO);
        progress.setTimeout(Alert.FOREVER);
        progressId = id;
        display.setCurrent(progress, canvas);
    }

    /** Closes the progress or dialog of that id when it is shown. */
    public final void closeScreen(short id) {
        Displayable current = display.getCurrent();
        if ((current == progress && progressId == id) || (dialog != null && current == dialog.screen && dialog.id == id)) {
            dialog = null;
            display.setCurrent(canvas);
        }
    }

    public static boolean isConfirmed(MessageDialog d) {
        return d.confirmed;
    }

    /** The text typed in the dialog, null when none was. */
    public static String getInputText(MessageDialog d) {
        return d.text;
    }

    /** Logs where memory ran out (the callers catch OutOfMemoryError and name their place). */
    public static void logError(String where) {
        System.err.println("OutOfMemoryError in " + where);
    }

    public static void dropNotification(String name) {
    }

    /** The current ad over the whole screen. */
    public static void showAdBanner() {
        ChatMessage ad = AdsController.getCurrentAd();
        if (AdsController.isValidAd(ad)) {
            instance.showNotice(ad.text, true, false);
        }
    }

    /**
     * The ad ticker's call while a screen that shows ads is on top: an ad is asked for the first
     * time, when the screen kind (chat or contact list) changed, and when the bar has slid out
     * for a new one; otherwise the screen is repainted.
     */
    public static void refreshAds() {
        boolean chat = getTopScreen() instanceof ChatState;
        if (!AdsController.refreshStarted || AdsController.refreshRequested || chat != AdsController.chatScreen) {
            AdsController.refreshStarted = true;
            AdsController.refreshRequested = false;
            AdsController.chatScreen = chat;
            ContentScreen.requestAds(instance, null);
        } else {
            refreshDisplay();
        }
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

    /** Opens the conversation with a contact (or a group chat) in the chat screen and shows it. */
    public final void openChat(Object item) {
        getChatView().addAndSelect(item);
        showScreen(chatState);
    }

    /** The chat screen's view of the conversations; the chat screen is made on first use. */
    private ChatView getChatView() {
        if (chatState == null) {
            chatState = new ChatState();
        }
        return chatState.chatView;
    }

    /** The contact list, shown once the roster has arrived. */
    public final void showContacts() {
        if (contactList == null) {
            contactList = new ContactListScreen(5);
        }
        showScreen(contactList);
    }

    /** Opens a group chat's conversation; it becomes the current group (ChatMessage.getCurrentGroup). */
    public final void openGroupChat(ContactGroup group) {
        ChatMessage.addGroup(group);
        openChat(group);
    }

    /** The screens of the current group chat: 8 its conversation, 7 the same with a message to write. */
    public final void showScreen(int id, int arg) {
        openGroupChat(ChatMessage.getCurrentGroup());
        if (id == 7) {
            chatState.write();
        }
    }

    // ---------------------------------------------------------------- RequestListener role
    private Vector languages;
    private String chosenLanguage;

    /**
     * The captcha of a registration: a form with it and the user name (text 901), password (902)
     * and captcha text (915) fields; OK sends the registration.
     */
    public final void onImage(Image image) {
        final TextField user = new TextField(ChatMessage.getString((short) 901), null, 64, TextField.ANY);
        final TextField pass = new TextField(ChatMessage.getString((short) 902), null, 64, TextField.PASSWORD);
        final TextField captcha = new TextField(ChatMessage.getString((short) 915), null, 16, TextField.ANY);
        Form form = new Form(null);
        form.append(image);
        form.append(user);
        form.append(pass);
        form.append(captcha);
        form.addCommand(OK);
        form.addCommand(CANCEL);
        form.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                display.setCurrent(canvas);
                if (c == OK) {
                    ContentScreen.requestRegistration(user.getString(), pass.getString(), null, captcha.getString(), instance);
                }
            }
        });
        display.setCurrent(form);
    }

    public final void onError(int code) {
        showNotice(ChatMessage.getString((short) code), true, false);
    }

    public final void onSuccess(int code) {
        showNotice(ChatMessage.getString((short) code), true, false);
    }

    /** The chosen language's pack arrived: that language is the selected one from now on. */
    public final void onData(byte[] data) {
        UiHelper.selectedId = chosenLanguage;
        showNotice(chosenLanguage, true, false);
    }

    /** The language list (String[4]{n, i, t, text}): choosing one asks for its pack. */
    public final void onList(Vector list) {
        languages = list;
        final List choice = new List(null, Choice.IMPLICIT);
        for (int i = 0; i < list.size(); i++) {
            choice.append(((String[]) list.elementAt(i))[3], null);
        }
        choice.addCommand(CANCEL);
        choice.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                display.setCurrent(canvas);
                if (c == List.SELECT_COMMAND && choice.getSelectedIndex() >= 0) {
                    chosenLanguage = ((String[]) languages.elementAt(choice.getSelectedIndex()))[1];
                    ContentScreen.requestUpdate(chosenLanguage, instance);
                }
            }
        });
        display.setCurrent(choice);
    }

    /** The ad for the screen kind asked for (the last good one when the new one is unavailable). */
    public final void onAdReceived(ChatMessage ad) {
        AdsController.setCurrentAd(ad);
        showAd(ad, 0);
    }

    /** The chat screen on top gets the current ad as its ad line; the screen is repainted. */
    public final void showAd(ChatMessage ad, int mode) {
        ChatMessage current = AdsController.getCurrentAd();
        if (getTopScreen() instanceof ChatState && AdsController.isValidAd(current)) {
            ((ChatState) getTopScreen()).showAd(current);
        }
        refreshDisplay();
    }

    public final void showNoUpdate() {
        showNotice(Quabedor.getVersion(), true, false);
    }

    /** With auto-upgrade enabled the update URL goes to the phone; otherwise (or when it can't) a notice. */
    public final void showUpdate(String version, String url) {
        if (!(Quabedor.isAutoUpgradeEnabled() && platformRequest(url))) {
            showNotice(version + " " + url, true, false);
        }
    }

    /** Hands a URL to the phone (the MIDlet's platformRequest); false where that is not supported or fails. */
    static boolean platformRequest(String url) {
        if (url == null || !Quabedor.isPlatformRequestSupported()) {
            return false;
        }
        try {
            Quabedor.getInstance().platformRequest(url);
            return true;
        } catch (Exception e) {
            return false;
        }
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
        return ChatMessage.onResponse(iq, type, (String) pendingIds.remove(iq.getAttribute("id")));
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

    /** The XEP-0144 roster-item exchange of a stanza (one of possibly several x children), or null. */
    private static XmlElement rosterExchange(XmlElement el) {
        Vector xs = el.getChildrenNamed("x");
        for (int i = 0; xs != null && i < xs.size(); i++) {
            if ("http://jabber.org/protocol/rosterx".equals(((XmlElement) xs.elementAt(i)).getAttribute("xmlns"))) {
                return (XmlElement) xs.elementAt(i);
            }
        }
        return null;
    }

    public static boolean isItemsUpdate(IqElement iq) {
        return rosterExchange(iq) != null;
    }

    public static Vector getUpdatedItems(IqElement iq) {
        return rosterExchange(iq).getChildrenNamed("item");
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

    /** The phonebook entries (guid, getName; hashCode is the local id), read from RMS on first use. */
    public static ContactRef[] getPhonebookEntries() {
        if (phonebook == null) {
            phonebook = ChatMessage.loadPhonebook();
        }
        return phonebook;
    }

    /** Drops the entries held for the sync: the next use reads the stored ones again. */
    public static void resetPhonebookSync() {
        phonebook = null;
    }

    /** Empties the stored phonebook. */
    public final void clearPhonebook() {
        phonebook = new ContactRef[0];
        ChatMessage.savePhonebook(phonebook);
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
        return rosterExchange(msg) != null;
    }

    public static Vector getRosterItems(MessageElement msg) {
        return rosterExchange(msg).getChildrenNamed("item");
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
        deliverMessage(msg);
    }

    /** A message written while the session is down waits in the session's queue until the next login. */
    private static void deliverMessage(XmlElement msg) {
        if (ChatMessage.isLoggedIn()) {
            deliverElement(msg);
        } else {
            session.enqueuePacket(msg);
        }
    }

    public static void sendGroupMessage(String[] jids, String text) {
        for (int i = 0; i < jids.length; i++) {
            sendChatMessage(jids[i], text);
        }
    }

    private static final String[] CHAT_STATES = { "active", "composing", "paused", "inactive", "gone" };
    private static String reservedId;

    /** The id that the next sendMessage gives its message, taken first by the line it shows (ChatState.addMessage). */
    public static String reserveMessageId() {
        reservedId = nextId();
        return reservedId;
    }

    /** A chat message with the chat state (11 active … 15 gone) and, if asked, a receipt request. */
    public static String sendMessage(RosterItem item, String text, int chatState, boolean receipt) {
        MessageElement msg = createMessage(item.getFullJid(), text, 2);
        if (reservedId != null) {
            msg.setAttribute("id", reservedId);
            reservedId = null;
        }
        msg.addChild(element(CHAT_STATES[chatState - 11], "http://jabber.org/protocol/chatstates"));
        if (receipt) {
            msg.addChild(element("request", "urn:xmpp:receipts"));
        }
        deliverMessage(msg);
        return msg.getAttribute("id");
    }

    /** The MUC room of a group chat id: the id as a JID node ('@' becomes '.') on conference.<domain>. */
    public static String getRoomJid(String id) {
        return id.replace('@', '.').toLowerCase() + "@conference." + ChatMessage.getDomain();
    }

    /** Mediated invitations (XEP-0045), sent through the room to each JID. */
    public static void inviteToGroup(String id, String[] jids) {
        for (int i = 0; i < jids.length; i++) {
            MessageElement msg = new MessageElement(getRoomJid(id), null);
            XmlElement x = element("x", "http://jabber.org/protocol/muc#user");
            XmlElement invite = new XmlElement("invite");
            invite.setAttribute("to", jids[i]);
            x.addChild(invite);
            msg.addChild(x);
            deliverElement(msg);
        }
    }

    /**
     * Enters the group chat's room with the own user name as nick, which creates the room; the
     * default configuration is accepted at once (prosody keeps a new room locked until then). The
     * progress of the join gives way to dialog 3 for the group manager's listener, which asks
     * whether to invite the group.
     */
    public static void createGroupChat(String id, String ownJid, boolean flag, Object arg) {
        String room = getRoomJid(id);
        PresenceElement p = new PresenceElement();
        p.setAttribute("to", room + "/" + ownJid.substring(0, ownJid.indexOf('@')));
        p.addChild(element("x", "http://jabber.org/protocol/muc"));
        deliverElement(p);
        IqElement iq = new IqElement();
        iq.setAttribute("type", "set");
        iq.setAttribute("to", room);
        iq.setAttribute("id", nextId());
        XmlElement query = element("query", "http://jabber.org/protocol/muc#owner");
        XmlElement form = element("x", "jabber:x:data");
        form.setAttribute("type", "submit");
        query.addChild(form);
        iq.addChild(query);
        deliverElement(iq);
        instance.closeScreen((short) 79);
        instance.showDialog(3, ChatMessage.getString((short) 273), (DialogListener) ChatMessage.groupListener, false);
    }

    /**
     * An incoming chat message or chat state. A body goes to the contact's conversation (added to
     * the chat view when new, marked unread). A typing contact gets a notice line in its open
     * conversation, which the next message or state removes.
     */
    public final void showMessage(RosterItem item, String body, String thread, int state) {
        ChatView view = getChatView();
        view.removeMessagesByPrefix(item, "STATE");
        if (body != null && body.length() > 0) {
            item.setUnread(true);
            view.appendText(item, item.getName(), body, thread);
        } else if (state == 12) {
            view.addMessageLines(item, "STATE", ChatMessage.getString((short) state, item.getName()));
        }
    }

    /** A member's message in a group chat conversation, under the member's name. */
    public final void showGroupMessage(Object group, RosterItem from, String body, String thread) {
        getChatView().appendText(group, from.getName(), body, thread);
    }

    /** A message of the room itself: a notice line in the group chat conversation. */
    public static void showGroupNotice(Object group, String body) {
        if (body.length() > 0) {
            getChatState().chatView.addMessageLines(group, "GROUP", body);
        }
    }

    public final void alert(int kind) {
        if (display != null && !paused) {
            display.vibrate(kind * 100);
        }
    }
}
