/*
 * One class in the roles its callers give it: the application engine (static state, settings,
 * texts, roster, account, login and the connection callbacks of ServerConnectionController), a
 * chat line of ChatView (text or parts), an ad, an HTTP response of the HTTP client, and the
 * form session of ContentScreen.
 */
package unnamed;

import com.quabedor.Quabedor;
import com.quabedor.controller.datatypes.RosterItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class ChatMessage implements PacketListener, StatusListener {

    // ---------------------------------------------------------------- chat line / ad role
    public String text;
    public Vector parts;
    public int type;
    public boolean pending;
    public String image;
    public String action;
    public String reportUrl;

    public ChatMessage() {
    }

    public ChatMessage(String text, boolean outgoing, boolean flag) {
        this.text = text;
    }

    /** A header line; an outgoing one stays pending until its own-name label is localised again. */
    public ChatMessage(String text, boolean outgoing) {
        this.text = text;
        this.pending = outgoing;
    }

    public ChatMessage(Vector parts) {
        this.parts = parts;
        this.type = 2;
    }

    public final void addPart(Object part) {
        if (parts == null) {
            parts = new Vector();
        }
        parts.addElement(part);
    }

    public final String getPartText(int i) {
        ContentScreen part = (ContentScreen) parts.elementAt(i);
        return part.contentType == null ? "" : part.contentType;
    }

    /** Re-flows the text parts into lines of at most width pixels. */
    public final ChatMessage[] wrap(Font normal, Font link, int width) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; parts != null && i < parts.size(); i++) {
            sb.append(getPartText(i));
        }
        String[] lines = TextWrap.wrapText(sb.toString(), normal, width, width, true);
        ChatMessage[] out = new ChatMessage[lines.length];
        for (int i = 0; i < lines.length; i++) {
            out[i] = new ChatMessage(lines[i], false, false);
        }
        return out;
    }

    /**
     * Plain text, no link detection: the link prefixes are hidden strings. Control characters
     * other than line breaks are dropped, as ChatView marks its header, notice and ad lines with
     * them.
     */
    public static ChatMessage fromText(String text, int entryIndex) {
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= ' ' || c == '\n') {
                sb.append(c);
            }
        }
        return new ChatMessage(sb.toString(), false, false);
    }

    public static int getMaxHeight() {
        return 0;
    }

    public static Image loadIcon(ContentScreen part) {
        try {
            return Quabedor.loadImage("/icon" + part.previousChar + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    public static int getDefaultIconWidth() {
        return 12;
    }

    /** Delivery-state icons: 0 incoming, 1 sent, 2 on the server, 3 delivered. */
    public static int getFlag(int state) {
        return state;
    }

    // ---------------------------------------------------------------- palette role
    private static final int[] PALETTE = { 0x3366CC, 0xCC3333, 0x339933, 0x996633, 0x993399, 0x339999 };

    public ChatMessage(boolean a, boolean b, boolean c, boolean d) {
    }

    /** Header colours of a sender: the own name keeps the first colour, others by name. */
    public final int colorFor(int entryIndex, String name, boolean primary) {
        int base = PALETTE[((name == null ? 0 : name.hashCode()) & 0x7fffffff) % PALETTE.length];
        return primary ? base : (base | 0x808080);
    }

    /** The colours depend on the sender's name alone: selecting or resetting an entry changes nothing. */
    public final void select(int index) {
    }

    public final void reset() {
    }

    // ---------------------------------------------------------------- HTTP response role
    public int statusCode;
    public InputStream inputStream;
    Hashtable headers = new Hashtable();
    HttpConnection connection;

    public final String getHeader(String name) {
        return (String) headers.get(name.toLowerCase());
    }

    public final void close() {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
        if (this == engine) {
            ServerConnectionController scc = session();
            if (scc != null) {
                scc.resetConnection();
            }
        }
    }

    // ---------------------------------------------------------------- form session role
    public ChatMessage(boolean a, boolean b, boolean c, boolean d, boolean e) {
    }

    public final int getColor(String key) {
        return 0xEEEEEE;
    }

    // saves the answers of this session's forms (its own instance: a form's url is its action)
    private ContentScreen downloader;
    private int downloads;

    /** Sends a form through the HTTP client; the answer is saved as a download, a failure noticed. */
    public final void submit(String url, String method, Hashtable headers, byte[] body) {
        HttpRequest request = new HttpRequest();
        request.url = url;
        request.method = method;
        request.body = body;
        if (headers != null) {
            request.headers = headers;
        }
        request.expectHeader("Content-Disposition");
        request.expectHeader("Content-Length");
        if (downloader == null) {
            downloader = new ContentScreen();
        }
        request.listener = new HttpListener() {
            public void handleResponse(HttpRequest r, ChatMessage response) {
                // an error status is a failed download, not a file
                if (response.statusCode >= 400) {
                    response.close();
                    onError(null);
                } else {
                    downloader.downloadFile(new DownloadResponse(++downloads, r.url, response));
                }
            }

            public void onError(Throwable t) {
                Notifier.show(getString((short) 787), getString((short) 249));
            }
        };
        getHttpClient().send(request);
    }

    // ---------------------------------------------------------------- HTTP client role
    /** Runs each request on its own worker thread and reports to the request's listener. */
    public final void send(final HttpRequest request) {
        new Thread() {
            public void run() {
                execute(request);
            }
        }.start();
    }

    static void execute(HttpRequest request) {
        ChatMessage response = new ChatMessage();
        try {
            HttpConnection c = (HttpConnection) Connector.open(request.url);
            response.connection = c;
            boolean post = request.method != null && request.method.toUpperCase().equals("POST");
            c.setRequestMethod(post ? HttpConnection.POST : HttpConnection.GET);
            java.util.Enumeration keys = request.headers.keys();
            while (keys.hasMoreElements()) {
                String k = (String) keys.nextElement();
                c.setRequestProperty(k, (String) request.headers.get(k));
            }
            if (post && request.body != null) {
                OutputStream os = c.openOutputStream();
                os.write(request.body);
                os.close();
            }
            response.statusCode = c.getResponseCode();
            for (int i = 0; i < request.expectedHeaders.size(); i++) {
                String name = (String) request.expectedHeaders.elementAt(i);
                String value = c.getHeaderField(name);
                if (value != null) {
                    response.headers.put(name.toLowerCase(), value);
                }
            }
            try {
                response.inputStream = c.openInputStream();
            } catch (IOException e) {
                // MicroEmulator's connection has no body stream for an error status: an empty one
                if (response.statusCode < 400) {
                    throw e;
                }
                response.inputStream = new java.io.ByteArrayInputStream(new byte[0]);
            }
        } catch (Throwable t) {
            response.close();
            if (request.listener != null) {
                request.listener.onError(t);
            }
            return;
        }
        if (request.listener != null) {
            request.listener.handleResponse(request, response);
        } else {
            response.close();
        }
    }

    // ---------------------------------------------------------------- engine role
    private static ChatMessage engine;
    private static Account account;
    private static String password;
    private static String boundJid;
    public int chatFont;
    public String networkId = "";
    private static boolean digestEnabled;
    private static NetworkInfo networkInfo;
    private static Vector contacts = new Vector();
    private static Vector groups = new Vector();
    private static Vector groupChats = new Vector();
    private static Vector history = new Vector();
    private static int selectedContact;
    private static int[] traffic = new int[2];
    private static Timer timer;
    // the last connectivity probe found a working transport (its mode is SCC's savedMode)
    static boolean modeChecked;

    public static void initialize() {
        engine = new ChatMessage();
        account = new Account();
    }

    public static ChatMessage getInstance() {
        return engine;
    }

    public static ChatMessage getSettings() {
        return engine;
    }

    public static ChatMessage getRoster() {
        return engine;
    }

    public static ChatMessage getScheduler() {
        return engine;
    }

    public static ChatMessage getHttpClient() {
        return engine;
    }

    public static ChatMessage getGroupManager() {
        return engine;
    }

    public static ChatMessage getSession() {
        return engine;
    }

    public static ChatMessage getManager() {
        return engine;
    }

    public static Account getAccount() {
        return account;
    }

    private static ServerConnectionController session() {
        return MainScreen.getInstance() == null ? null
                : ServerConnectionController.getInstance(MainScreen.getInstance(), engine);
    }

    /** The engine's end: its timer and the ad ticker stop. */
    public static void shutdown() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        AdsController.started = false;
    }

    public static void onPause() {
    }

    /** Releases the held resources: pending timers. */
    public final void release() {
        shutdown();
    }

    public static String getString(short id) {
        return Integer.toString(id);
    }

    public static String getString(short id, String arg) {
        return getString(id) + " " + arg;
    }

    public static String[] split(String s, char c) {
        Vector v = new Vector();
        int start = 0;
        int i;
        while ((i = s.indexOf(c, start)) != -1) {
            v.addElement(s.substring(start, i));
            start = i + 1;
        }
        v.addElement(s.substring(start));
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    /** No analytics runs in this build: there is nothing to turn off. */
    public static void disableFlurry() {
    }

    public static boolean useFullscreenInput() {
        return false;
    }

    public static String getDomain() {
        return "chat.example";
    }

    public static String serverDomain() {
        return getDomain();
    }

    public static String getAdDomain() {
        return getDomain();
    }

    /** The own bare JID: stanzas from the user's own resources are valid. */
    public static String localPrefix() {
        return getUserJid();
    }

    public static String getUserJid() {
        return account.username + "@" + getDomain();
    }

    public static String getOwnJid() {
        return boundJid != null ? boundJid : getUserJid();
    }

    /** The user's activity: nothing in this build waits on it (the keep-alive pinger keeps its own). */
    public static void updateActivity() {
    }

    public static void markActivity() {
        updateActivity();
    }

    public static NetworkInfo getNetworkInfo() {
        if (networkInfo == null) {
            networkInfo = new NetworkInfo(TextWrap.parseInt(getSetting("Quabedor-Network-Type"), 1),
                    TextWrap.parseInt(getSetting("Quabedor-Network-Subtype"), 0));
        }
        return networkInfo;
    }

    /** A JAD setting, or null when the MIDlet is not running (tests). */
    public static String getSetting(String key) {
        return Quabedor.getInstance() == null ? null : Quabedor.getInstance().getAppProperty(key);
    }

    public static Object getItem(short id) {
        return MainScreen.getTopScreen();
    }

    public static ContactGroup getCurrentGroup() {
        return groups.isEmpty() ? null : (ContactGroup) groups.elementAt(0);
    }

    public static void setSelectedContact(int index) {
        selectedContact = index;
    }

    public static void clearBuffers() {
        history.removeAllElements();
    }

    public static Object getCurrentState() {
        return new Integer(selectedContact);
    }

    public static void restoreState(Object state) {
        selectedContact = ((Integer) state).intValue();
    }

    public static void prepare() {
    }

    private static Vector transactionIds = new Vector();
    private static int transactionCode;

    /**
     * Sends an entry of TransactionManager; true when something went out. Code 3 holds
     * Object[]{discovered, newItems} of a phonebook-roster result: each new contact goes into the
     * roster under its (phonebook) name, one roster set each, and the answer to the last one clears
     * the entry (onResponse). Other codes and an empty list send nothing.
     */
    public static boolean dispatch(Object data, int code) {
        Vector items = code == 3 ? (Vector) ((Object[]) data)[1] : null;
        if (items == null || items.isEmpty()) {
            return false;
        }
        transactionCode = code;
        IqElement[] sets = new IqElement[items.size()];
        for (int i = 0; i < sets.length; i++) {
            RosterItem ri = (RosterItem) items.elementAt(i);
            XmlElement item = new XmlElement("item");
            item.setAttribute("jid", ri.getJid());
            item.setAttribute("name", ri.getName());
            XmlElement query = MainScreen.element("query", "jabber:iq:roster");
            query.addChild(item);
            sets[i] = MainScreen.createRequest("set", null, query);
            transactionIds.addElement(sets[i].getAttribute("id"));
        }
        for (int i = 0; i < sets.length; i++) {
            MainScreen.deliverElement(sets[i]);
        }
        return true;
    }

    /** An answer to a request of the entry in flight: the last one confirms and clears the entry. */
    private static boolean onTransactionAnswer(String id) {
        if (!transactionIds.removeElement(id)) {
            return false;
        }
        if (transactionIds.isEmpty()) {
            TransactionManager tm = TransactionManager.getInstance();
            tm.confirm(transactionCode);
            tm.tryClear();
        }
        return true;
    }

    /**
     * Publishes the account's avatar as the PHOTO of its vCard (XEP-0054): the pixels as a PNG,
     * base64. The vCard also carries the display name as NICKNAME, since a set replaces it whole.
     */
    public static void uploadAvatar() {
        XmlElement vcard = MainScreen.element("vCard", "vcard-temp");
        if (account.displayName.length() > 0) {
            XmlElement nick = new XmlElement("NICKNAME");
            nick.setText(account.displayName);
            vcard.addChild(nick);
        }
        if (account.avatar != null) {
            XmlElement photo = new XmlElement("PHOTO");
            XmlElement type = new XmlElement("TYPE");
            type.setText("image/png");
            XmlElement binval = new XmlElement("BINVAL");
            binval.setText(base64(encodePng(account.avatar)));
            photo.addChild(type);
            photo.addChild(binval);
            vcard.addChild(photo);
        }
        MainScreen.deliverElement(MainScreen.createRequest("set", null, vcard));
    }

    /** PNG of the image: 8-bit RGBA rows without filtering, deflated with jzlib. */
    static byte[] encodePng(Image img) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] rgb = new int[w];
        byte[] row = new byte[1 + 4 * w];
        java.io.ByteArrayOutputStream idat = new java.io.ByteArrayOutputStream();
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        try {
            com.jcraft.jzlib.ZOutputStream z = new com.jcraft.jzlib.ZOutputStream(idat, com.jcraft.jzlib.JZlib.Z_DEFAULT_COMPRESSION);
            for (int y = 0; y < h; y++) {
                img.getRGB(rgb, 0, w, 0, y, w, 1);
                for (int x = 0; x < w; x++) {
                    row[1 + 4 * x] = (byte) (rgb[x] >> 16);
                    row[2 + 4 * x] = (byte) (rgb[x] >> 8);
                    row[3 + 4 * x] = (byte) rgb[x];
                    row[4 + 4 * x] = (byte) (rgb[x] >>> 24);
                }
                z.write(row, 0, row.length);
            }
            z.close();
            java.io.DataOutputStream out = new java.io.DataOutputStream(png);
            out.write(new byte[] { (byte) 137, 'P', 'N', 'G', 13, 10, 26, 10 });
            java.io.ByteArrayOutputStream ihdr = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream hd = new java.io.DataOutputStream(ihdr);
            hd.writeInt(w);
            hd.writeInt(h);
            hd.write(new byte[] { 8, 6, 0, 0, 0 });
            writeChunk(out, "IHDR", ihdr.toByteArray());
            writeChunk(out, "IDAT", idat.toByteArray());
            writeChunk(out, "IEND", new byte[0]);
        } catch (IOException e) {
        }
        return png.toByteArray();
    }

    private static void writeChunk(java.io.DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes();
        com.jcraft.jzlib.CRC32 crc = new com.jcraft.jzlib.CRC32();
        crc.update(t, 0, t.length);
        crc.update(data, 0, data.length);
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    public final void onSecurityError() {
        MainScreen.getInstance().showError((short) 0, true);
    }

    /** The group manager's listener: told (dialog 3) once a group chat it asked for is created. */
    static Object groupListener;

    public final void setListener(Object l) {
        groupListener = l;
    }

    /** Before another group chat is joined: no group chat is the current one any more. */
    public static void resetGroupState() {
        groups.removeAllElements();
    }

    public static void addGroup(ContactGroup group) {
        if (findGroupByName(group.name) == null) {
            groups.addElement(group);
        }
    }

    public static Object findGroupByName(String name) {
        for (int i = 0; i < groups.size(); i++) {
            if (((ContactGroup) groups.elementAt(i)).name.equals(name)) {
                return groups.elementAt(i);
            }
        }
        return null;
    }

    public static Object findGroupChat(String jid) {
        for (int i = 0; i < groupChats.size(); i++) {
            if (((RosterItem) groupChats.elementAt(i)).getJid().equals(jid)) {
                return groupChats.elementAt(i);
            }
        }
        return null;
    }

    public static void addGroupChat(RosterItem item) {
        groupChats.addElement(item);
    }

    public static Vector getContacts() {
        return contacts;
    }

    /** The contact of a bare or full JID, or null. */
    public static ContactRef findContact(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        String bare = (slash == -1 ? jid : jid.substring(0, slash)).toLowerCase();
        for (int i = 0; i < contacts.size(); i++) {
            ContactRef ref = (ContactRef) contacts.elementAt(i);
            if (ref.jid.toLowerCase().equals(bare)) {
                return ref;
            }
        }
        return null;
    }

    public static ContactRef getOwnContact() {
        return new ContactRef(getUserJid(), account.username, null);
    }

    /**
     * Merges roster items into the contacts: subscription remove drops one, others add or rename
     * (an item carries its whole state). A name saved by saveContact goes before the roster name.
     */
    public final void setContacts(ContactRef[] refs) {
        for (int i = 0; i < refs.length; i++) {
            ContactRef ref = refs[i];
            ContactRef known = findContact(ref.jid);
            String saved = (String) savedNames().get(ref.jid.toLowerCase());
            if (saved != null) {
                ref.name = saved;
            }
            if ("remove".equals(ref.subscription)) {
                if (known != null) {
                    contacts.removeElement(known);
                }
            } else if (known == null) {
                contacts.addElement(ref);
            } else {
                known.name = ref.name;
                if (known.rosterItem != null) {
                    known.rosterItem.nickname = ref.name;
                }
                known.groups = ref.groups;
                known.subscription = ref.subscription;
            }
        }
        MainScreen.refreshView();
    }

    public final void schedule(final short event, int delay, final ServerConnectionController handler) {
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(new TimerTask() {
            public void run() {
                handler.handleEvent(event);
            }
        }, delay);
    }

    /** The phonebook entries kept in the record store "phonebook": name, number (jid) and guid. */
    public static ContactRef[] loadPhonebook() {
        ContactRef[] entries = new ContactRef[0];
        byte[] rec = readRecord("phonebook");
        if (rec != null) {
            try {
                java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(rec));
                entries = new ContactRef[in.readInt()];
                for (int i = 0; i < entries.length; i++) {
                    entries[i] = new ContactRef(in.readUTF(), in.readUTF(), null);
                    entries[i].guid = in.readInt();
                }
            } catch (IOException e) {
                entries = new ContactRef[0];
            }
        }
        return entries;
    }

    public static void savePhonebook(ContactRef[] entries) {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        try {
            out.writeInt(entries.length);
            for (int i = 0; i < entries.length; i++) {
                out.writeUTF(entries[i].jid == null ? "" : entries[i].jid);
                out.writeUTF(entries[i].name == null ? "" : entries[i].name);
                out.writeInt(entries[i].guid);
            }
        } catch (IOException e) {
        }
        writeRecord("phonebook", bytes.toByteArray());
    }

    private static Hashtable savedNames;

    /** The contact names saved by saveContact (record store "contacts"), by lower-case jid. */
    private static Hashtable savedNames() {
        if (savedNames == null) {
            savedNames = new Hashtable();
            byte[] rec = readRecord("contacts");
            if (rec != null) {
                try {
                    java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(rec));
                    for (int n = in.readInt(); n > 0; n--) {
                        savedNames.put(in.readUTF(), in.readUTF());
                    }
                } catch (IOException e) {
                }
            }
        }
        return savedNames;
    }

    /** Keeps the contact's shown name (its roster item's, with the phonebook name first) in RMS. */
    public static void saveContact(ContactRef ref) {
        Hashtable names = savedNames();
        names.put(ref.jid.toLowerCase(), ref.rosterItem != null ? ref.rosterItem.getName() : ref.getName());
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        try {
            out.writeInt(names.size());
            for (java.util.Enumeration e = names.keys(); e.hasMoreElements();) {
                String jid = (String) e.nextElement();
                out.writeUTF(jid);
                out.writeUTF((String) names.get(jid));
            }
        } catch (IOException e) {
        }
        writeRecord("contacts", bytes.toByteArray());
    }

    /** The single record of a record store, or null when it has none. */
    private static byte[] readRecord(String store) {
        try {
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(store, true);
            try {
                return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (javax.microedition.rms.RecordStoreException e) {
            return null;
        }
    }

    private static void writeRecord(String store, byte[] data) {
        try {
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(store, true);
            try {
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (javax.microedition.rms.RecordStoreException e) {
        }
    }

    /** Reloads the account from the vCard the server keeps for it (onResponse: nickname, photo). */
    public final void refresh(String jid) {
        MainScreen.deliverElement(MainScreen.createRequest("get", jid, MainScreen.element("vCard", "vcard-temp")));
    }

    /** The account's display name and avatar from its vCard. */
    private static void loadAccount(XmlElement vcard) {
        XmlElement nick = vcard.getChild("NICKNAME");
        if (nick != null && nick.getText() != null) {
            account.displayName = nick.getText();
        }
        XmlElement photo = vcard.getChild("PHOTO");
        XmlElement binval = photo == null ? null : photo.getChild("BINVAL");
        if (binval != null) {
            byte[] png = unbase64(binval.getText());
            account.avatar = Image.createImage(png, 0, png.length);
        }
        MainScreen.refreshView();
    }

    public static void addToHistory(int direction, MainScreen conversation, String text) {
        history.addElement(new Object[] { new Integer(direction), conversation, text });
    }

    public static void addMessage(int direction, MainScreen conversation, String text) {
        addToHistory(direction, conversation, text);
    }

    public static void onRosterMessage() {
    }

    public static void onSystemNotice() {
    }

    public static void onAlert() {
    }

    public static void onMessageReceived() {
    }

    // traffic counters: [sent, received]
    public static void startTiming() {
        updateActivity();
    }

    public static void addSentBytes(int n) {
        traffic[0] += n;
    }

    public static void addReceivedBytes(int n) {
        traffic[1] += n;
    }

    public static int[] getTraffic() {
        return traffic;
    }

    public static int[] getTrafficCounters() {
        ServerConnectionController scc = session();
        return scc == null ? null : scc.getTraffic();
    }

    public static void resetTrafficCounters() {
        if (MainScreen.getConnectionHandler() != null) {
            MainScreen.getConnectionHandler().resetTraffic();
        }
    }

    public static void enableCompression() {
        MainScreen.getConnectionHandler().startCompression();
    }

    public static InputStream getCompressedStream() {
        return session().getInputStream();
    }

    public static boolean isDigestEnabled() {
        return digestEnabled;
    }

    public static void enableDigest() {
        digestEnabled = true;
    }

    // ---------------------------------------------------------------- presence
    /** Presence types: 2 available, 3 unavailable, 5 subscribe (answered with subscribed). */
    public static void handlePresence(PresenceElement p, int type) {
        String from = p.getAttribute("from");
        ContactRef ref = findContact(from);
        if (type == 5) {
            PresenceElement answer = new PresenceElement();
            answer.setPresenceType(7);
            answer.setAttribute("to", from);
            MainScreen.deliverElement(answer);
            return;
        }
        if (ref == null) {
            return;
        }
        if (type == 2) {
            String show = p.getShow();
            ref.status = show == null || show.length() == 0 || show.equals("chat") ? ContactRef.ONLINE : ContactRef.AWAY;
        } else if (type == 3) {
            ref.status = ContactRef.OFFLINE;
        }
        MainScreen.refreshView();
    }

    // ---------------------------------------------------------------- login (connection callbacks)
    private static int loginStage;

    /** Starts the session for the user name and password given on the login screen. */
    public static void login(String user, String pass) {
        account.username = user;
        account.domain = getDomain();
        account.jid = user + "@" + account.domain;
        password = pass;
        loginStage = 0;
        ServerConnectionController scc = session();
        scc.setPacketListener(engine);
        scc.setStatusListener(engine);
        // a new session: what an earlier one left (an open stream, a running manager and its hold
        // on the session's listener) is cleared first
        scc.resetConnection();
        scc.setListener(scc);
        scc.flushPending();
    }

    public final void onReconnect() {
        loginStage = 0;
    }

    /**
     * The connectivity probe (ServerConnectionController.startKeepAlive) ended. When a transport
     * worked, applyModeChange has saved its mode, which resolveMode restores once for a type-4 network.
     */
    public final void onModeChange(boolean worked) {
        modeChecked = worked;
    }

    /** The initial connect gave up after its rounds. */
    public final void onConnectGaveUp() {
        MainScreen.getInstance().showError(ChatMessage.getString((short) 1), true, false);
    }

    /** An initial connect attempt is starting. */
    public final void onConnectAttempt() {
        loginStage = 0;
    }

    /** A probe connect attempt is starting. */
    public final void onProbeAttempt() {
    }

    /** Transport up and features received: authenticate, or bind once authenticated. */
    public final void onSessionReset() {
        if (loginStage == 0) {
            loginStage = 1;
            XmlElement auth = MainScreen.element("auth", "urn:ietf:params:xml:ns:xmpp-sasl");
            if (digestEnabled) {
                auth.setAttribute("mechanism", "DIGEST-MD5");
            } else {
                auth.setAttribute("mechanism", "PLAIN");
                auth.setText(base64(("\0" + account.username + "\0" + password).getBytes()));
            }
            MainScreen.deliverElement(auth);
        } else if (loginStage == 2) {
            loginStage = 3;
            XmlElement bind = MainScreen.element("bind", "urn:ietf:params:xml:ns:xmpp-bind");
            XmlElement resource = new XmlElement("resource");
            resource.setText(ServerConnectionController.clientId);
            bind.addChild(resource);
            MainScreen.deliverElement(MainScreen.createRequest("set", null, bind));
        }
    }

    public final void onReady() {
    }

    public final void onStateReset() {
    }

    public final void onConnectError() {
        MainScreen.getInstance().showError((short) 0, true);
    }

    /** SASL challenge, success and failure. */
    public final void onPacket(XmlElement pkt) {
        if ("challenge".equals(pkt.name)) {
            XmlElement response = MainScreen.element("response", "urn:ietf:params:xml:ns:xmpp-sasl");
            response.setText(digestResponse(pkt.getText(), account.username, password, Long.toString(System.currentTimeMillis(), 36)));
            MainScreen.deliverElement(response);
        } else if ("success".equals(pkt.name)) {
            loginStage = 2;
            ServerConnectionController scc = session();
            scc.startTcpStream();
            scc.startHttpStream();
        } else if ("failure".equals(pkt.name) && loginStage == 1) {
            loginStage = 0;
            session().resetConnection();
            MainScreen.getInstance().showScreen(new LoginScreen());
            MainScreen.getInstance().showError(ChatMessage.getString((short) 2), true, false);
        }
    }

    public final void onIq(IqElement iq, int type) {
    }

    /** Results of bind, session and roster requests sent by MainScreen.createRequest. */
    static boolean onResponse(IqElement iq, int type, String request) {
        if (onTransactionAnswer(iq.getAttribute("id"))) {
            return true;
        }
        if (type != 3) {
            return false;
        }
        if ("bind".equals(request)) {
            XmlElement bind = iq.getChild("bind");
            XmlElement jid = bind == null ? null : bind.getChild("jid");
            if (jid != null) {
                boundJid = jid.getText();
            }
            MainScreen.deliverElement(MainScreen.createRequest("set", null,
                    MainScreen.element("session", "urn:ietf:params:xml:ns:xmpp-session")));
        } else if ("session".equals(request)) {
            MainScreen.deliverElement(MainScreen.createRequest("get", null,
                    MainScreen.element("query", "jabber:iq:roster")));
        } else if ("query".equals(request)) {
            engine.setContacts(MainScreen.parseRoster(iq));
            MainScreen.deliverElement(new PresenceElement());
            MainScreen.streamEstablished = true;
            ServerConnectionController scc = session();
            scc.flushQueue();
            if (scc.getConnectionMode() == 1) {
                scc.resumeTcp();
            }
            MainScreen.getInstance().showContacts();
            // logged in once the contact list is up
            loginStage = 4;
        } else if ("vCard".equals(request)) {
            if (iq.getChild("vCard") != null) {
                loadAccount(iq.getChild("vCard"));
            }
        } else {
            return false;
        }
        return true;
    }

    public static boolean isLoggedIn() {
        return loginStage == 4;
    }

    public final void onStatus(int kind) {
        MainScreen.refreshView();
    }

    // ---------------------------------------------------------------- SASL DIGEST-MD5 (RFC 2831)
    /** The response to a challenge; the second challenge (rspauth) gets an empty response. */
    static String digestResponse(String challenge, String user, String pass, String cnonce) {
        Hashtable c = new Hashtable();
        String[] pairs = split(new String(unbase64(challenge)), ',');
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq != -1) {
                String v = pairs[i].substring(eq + 1);
                c.put(pairs[i].substring(0, eq).trim(), v.startsWith("\"") ? v.substring(1, v.length() - 1) : v);
            }
        }
        if (c.get("nonce") == null) {
            return "";
        }
        String realm = c.get("realm") == null ? getDomain() : (String) c.get("realm");
        String uri = "xmpp/" + getDomain();
        String r = "username=\"" + user + "\",realm=\"" + realm + "\",nonce=\"" + c.get("nonce") + "\",cnonce=\""
                + cnonce + "\",nc=00000001,qop=auth,digest-uri=\"" + uri + "\",response="
                + digest(user, realm, pass, (String) c.get("nonce"), cnonce, uri) + ",charset=utf-8";
        return base64(r.getBytes());
    }

    static String digest(String user, String realm, String pass, String nonce, String cnonce, String uri) {
        byte[] h = md5((user + ":" + realm + ":" + pass).getBytes());
        byte[] tail = (":" + nonce + ":" + cnonce).getBytes();
        byte[] a1 = new byte[h.length + tail.length];
        System.arraycopy(h, 0, a1, 0, h.length);
        System.arraycopy(tail, 0, a1, h.length, tail.length);
        String ha2 = hex(md5(("AUTHENTICATE:" + uri).getBytes()));
        return hex(md5((hex(md5(a1)) + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2).getBytes()));
    }

    /** MIDP has no digest API: the JVM's MD5. */
    private static byte[] md5(byte[] data) {
        try {
            return java.security.MessageDigest.getInstance("MD5").digest(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new RuntimeException(e.toString());
        }
    }

    private static String hex(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            sb.append(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1));
        }
        return sb.toString();
    }

    private static final String B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    static String base64(byte[] data) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 0xff) << 16 | (i + 1 < data.length ? (data[i + 1] & 0xff) << 8 : 0)
                    | (i + 2 < data.length ? data[i + 2] & 0xff : 0);
            for (int k = 0; k < 4; k++) {
                sb.append(i + k - 1 < data.length ? B64.charAt((n >> (18 - 6 * k)) & 63) : '=');
            }
        }
        return sb.toString();
    }

    static byte[] unbase64(String s) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int n = 0, bits = 0;
        for (int i = 0; s != null && i < s.length(); i++) {
            int v = B64.indexOf(s.charAt(i));
            if (v < 0) {
                continue;
            }
            n = n << 6 | v;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out.write((n >> bits) & 0xff);
            }
        }
        return out.toByteArray();
    }
}
