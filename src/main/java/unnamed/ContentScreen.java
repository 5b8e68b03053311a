/*
 * Combines, on one class whose fields change meaning with the constructor used, a streaming XML
 * parser, the HTTP requests for registration, ads and updates, form submission, table and box
 * layout, z-ordered screen layers with painting and key routing, file downloads, chat message
 * sending and an XMPP packet sender. The request methods store url, method, body and type in
 * static fields. sendRequest passes them to the HTTP client with a new instance as callback, and
 * handleResponse branches on the static requestType. The children vector holds rows, cells, form
 * fields or the sender's packet queue, which is locked on itself and drained by run.
 */
package unnamed;

import com.quabedor.Quabedor;
import com.quabedor.controller.datatypes.RosterItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import javay.microedition.lcdui.Canvas;

import com.jcraft.jzlib.JZlib;

import javax.microedition.io.Connector;

public final class ContentScreen
        implements TextInputListener, PopupListener, Runnable, CommandListener, ItemCommandListener, DownloadListener,
        HttpListener, LayoutManager, DialogListener, XmlHandler, AdsCallback {
    /**
     * Parser: characters consumed since the last traffic report. Table: width as a percentage of
     * the shared model, where 0 and 100 leave the width unchanged. Row: the value 100 makes each
     * cell use its own percentage width.
     */
    public int charCount;
    /**
     * Parser: the character just read, -1 at end of stream. Box layout: 0 lays children in a row,
     * 1 in a column. Table cell: its width in percent of the table, used when its row's charCount
     * is 100.
     */
    public int currentChar;
    /**
     * Parser: the character read before currentChar. Table: the column count that divides the
     * width. On flagHolder it is a bit set read by hasFlag: 4 is set by startCompression, 1 by
     * setEnabled and 2 by setZlibSupported.
     */
    public int previousChar;
    public CellModel model;
    /**
     * Rows of a table, cells of a row, items of a cell, fields of a form, or, for the connection
     * sender, the queue of outgoing packets; in that last role every access is synchronized on
     * this vector and a waiting sender is woken by notify.
     */
    public Vector children;
    public String contentType;
    public StreamConnection streamConnection;
    /**
     * Model of the table being laid out; layoutTable reads its width and container and may change
     * its width.
     */
    public static CellModel sharedModel;
    public static Dispatcher dispatcher;
    /**
     * Number appended to the next group chat id; joinGroup increments it and the two-boolean
     * constructor resets it to 0.
     */
    public static short groupCounter;
    public static boolean versionRequested;
    public static ContentScreen primaryScreen;
    public static String latestVersion;
    public static String updateUrl;
    public static int openMode;
    public static int actionMode;
    /**
     * Z-index at which onCommand inserts option popups, one below maxZIndex.
     */
    public static final byte baseLevel;
    private static final char[] CDATA_START;
    private static final char[] CDATA_END;
    private static final char[] COMMENT_START;
    private static final char[] COMMENT_END;
    /**
     * The next five fields describe the one pending HTTP request. The request methods set them,
     * sendRequest reads them, and handleResponse reads requestType again when the answer arrives,
     * so starting a new request changes how a still-pending answer is handled.
     */
    private static String requestMethod;
    private static byte[] requestBody;
    private static String requestUrl;
    private static int requestType;
    private static boolean sessionIdRequired;
    /**
     * Session used for colors; the layer constructor creates one when none has been set with
     * setSession.
     */
    private static ChatMessage chatMessage;
    private static RequestListener listener;
    /**
     * List being parsed: listItems collects the string arrays of each item, currentItem is the
     * item under construction and hasSelected records that some item's id matched the selected id.
     */
    private static Vector listItems;
    private static String[] currentItem;
    private static boolean hasSelected;
    private static ContentScreen instance;
    private static ContactGroup chatGroup;
    private static ContactGroup pendingGroup;
    /**
     * Highest allowed z-index; insertLayer and removeLayerAt accept -3 up to this value.
     */
    private static byte maxZIndex;
    private static byte layerLimit;
    /**
     * Starts empty and is replaced by the Session-Id header of a successful init answer;
     * registration sends it as its s line.
     */
    private static String sessionId;
    private static RosterItem pendingItem;
    private static ContentScreen sharedScreen;
    /**
     * Set by requestRepaint; paint draws only while it is set and clears it first.
     */
    private static boolean pendingRepaint;
    private String method;
    private InputStreamReader reader;
    private XmlHandler handler;
    private Thread ioThread;
    private boolean running;
    private ContentScreen flagHolder;
    private ServerConnectionController streamOwner;
    private XmppStreamConnection socketHandler;
    private FileConnection fileConn;
    private String url;
    private boolean active;
    private Object target;
    private FormCommand defaultCommand;
    private ContactGroup group;
    private RosterItem rosterItem;
    private FormCommand command;
    /**
     * Which message submitText sends: 1 to pendingItem, 2 to the members of pendingGroup, 3 opens
     * a chat with pendingItem and sends there; any other value sends nothing.
     */
    private short state;
    private ChatMessage session;
    private Component focusedItem;
    /**
     * Layer slots indexed by z-index plus 3, so z -3 is slot 0; paint goes from slot 0 upward, so
     * later slots cover earlier ones.
     */
    private Component[] layers;
    private ItemCommandListener itemListener;
    private PopupWindow popup;
    /**
     * Counters taken from the chat session during parsing; slot 1 is compared with the 512
     * threshold and added to the received bytes.
     */
    private int[] trafficCounters;
    private MainScreen screen;
    private KeepAliveThread keepAlive;
    static {
        CDATA_START = new char[]{'[', 'C', 'D', 'A', 'T', 'A', '['};
        COMMENT_START = new char[]{'-', '-'};
        CDATA_END = new char[]{']', '>'};
        COMMENT_END = new char[]{'-', '>'};
        sessionId = "";
        openMode = Connector.READ_WRITE;
        layerLimit = 6 + 1;
        baseLevel = 6;
        maxZIndex = layerLimit;
    }

    /**
     * lastRow, lastCell and lastField all cast the last child; with an empty children vector
     * Vector.lastElement throws NoSuchElementException.
     */
    public ContentScreen lastRow() {
        return (ContentScreen) this.children.lastElement();
    }

    public ContentScreen lastCell() {
        return (ContentScreen) this.children.lastElement();
    }

    public FormField lastField() {
        return (FormField) this.children.lastElement();
    }

    public int childCount() {
        return this.children.size();
    }

    /**
     * Tells the keep-alive that traffic just happened, as run does after each send.
     */
    void resetKeepAlive() {
        this.keepAlive.markActivity();
    }

    void startKeepAlive() {
        this.keepAlive.startPinging();
    }

    /**
     * Stops the keep-alive thread without touching the connection.
     */
    void suspend() {
        this.keepAlive.terminate();
    }

    /**
     * Any key returns to the previous screen; the key code itself is not looked at.
     */
    public void handleKey(int keyCode) {
        this.screen.showPrevious();
    }


    /**
     * Sends the text entered after openTarget or promptGroupMessage, choosing the target by state,
     * then always dismisses the input, also when the text is null or empty and nothing is sent.
     */
    public void submitText(String text) {

        if ((text != null) && (text.length() > 0)) {
            if (this.state == 1) {
                RosterItem receiver = pendingItem;
                this.state = 1;
                ChatMessage.updateActivity();
                // The history entry is stored before sending, under a new MainScreen built from
                // the contact's bare jid and name, while the message itself goes to the full jid.
                ChatMessage.addToHistory(2, new MainScreen(0, receiver.getJid(), receiver.getName(), null, true), text);

                MainScreen.sendChatMessage(receiver.getFullJid(), text);

                String msg;
                // The confirmation text differs when the contact's status is 5 and it advertises
                // the feature notifiable-on.
                if ((receiver.getStatus() == 5) && (receiver.hasFeature("notifiable-on"))) {
                    msg = ChatMessage.getString((short) 731);
                } else {
                    msg = ChatMessage.getString((short) 425);
                }

                this.screen.showAlert(3, null, msg, this);
            } else if (this.state == 2) {
                String chatId = "group";

                ContactGroup group = pendingGroup;
                this.state = 2;
                ChatMessage.updateActivity();

                // Label of the history entry: a group already known by name gets a prefix plus its
                // name; several members get a generic label; a single member gets that contact's
                // name, and its jid replaces the chat id. The last branch reads member 0, so it
                // expects at least one member.
                Vector members = group.getMembers();
                String str;
                if (ChatMessage.findGroupByName(group.name) != null)
                    str = new StringBuffer().append(ChatMessage.getString((short) 260)).append(" ").append(group.name).toString();
                else if (members.size() > 1) {
                    str = ChatMessage.getString((short) 200);
                } else {
                    ContactRef ref = (ContactRef) members.elementAt(0);
                    str = ref.getName();
                    chatId = ref.jid;
                }

                ChatMessage.addToHistory(2, new MainScreen(0, chatId, str, null, true), text);

                // Each recipient address is the roster item's full jid when the member has one,
                // else the bare jid plus '/' and the resource RosterItem.getResource finds, or the
                // bare jid alone when none is found. For jid a@b with resource r the entry is
                // a@b/r.
                String[] jids = new String[members.size()];
                for (int i = 0; i < jids.length; i++) {
                    ContactRef ref = (ContactRef) members.elementAt(i);
                    if (ref.rosterItem == null) {
                        str = RosterItem.getResource(ref.jid);
                        jids[i] = new StringBuffer().append(ref.jid).append((str == null) ? "" : new StringBuffer().append("/").append(str).toString()).toString();
                    } else {
                        jids[i] = ref.rosterItem.getFullJid();
                    }
                }
                MainScreen.sendGroupMessage(jids, text);

                this.screen.showAlert(3, null, ChatMessage.getString((short) 425), this);
            } else if (this.state == 3) {

                RosterItem item = pendingItem;
                this.screen.openChat(item);

                ChatState.addMessage(text, ChatState.getActiveIndex());
                MainScreen.sendMessage(item, text, 11, true);
            }
        }

        MainScreen.dismissInput();
    }


    /**
     * Saves one HTTP download into the download folder and returns a result carrying the response
     * id. A file that cannot be opened or created only produces a failure notice; a failure while
     * copying closes the streams and rethrows the original throwable.
     */
    public DownloadResult downloadFile(DownloadResponse resp) {

        DownloadResult result = new DownloadResult(resp.getId());
        // The name is whatever follows the first '=' of Content-Disposition; if it holds a quote,
        // the first and last characters are dropped. For attachment; filename="d/x.txt" this gives
        // "d/x.txt", then d/x.txt, and baseFileName leaves x.txt.
        String fileName = resp.getHeader("Content-Disposition");
        if (fileName != null) {
            fileName = fileName.substring(fileName.indexOf("=") + 1, fileName.length());
            if (fileName.indexOf("\"") != -1) {
                fileName = fileName.substring(1, fileName.length() - 1);
            }
            fileName = baseFileName(fileName);
        }
        if (fileName == null) {
            // the last part of the url: a name holds no folders
            fileName = baseFileName(new StringBuffer().append(resp.getUrl()).append(" time ").append(System.currentTimeMillis()).toString());
        }


        boolean created = true;
        try {
            // The path is the cached download folder followed by the name; a file that already
            // exists is opened without being created again.
            this.fileConn = ((FileConnection) Connector.open(new StringBuffer().append(resolveDownloadDir()).append(fileName).toString(), openMode));
            // pause sleeps 5 ms; the calls space out the file-system steps.
            pause();
            pause();
            if (!this.fileConn.exists()) {
                pause();
                this.fileConn.create();
                pause();
                pause();
            }
        } catch (IOException exception) {
            created = false;
        } catch (Throwable tt) {
            created = false;
        }

        // Cancellation is checked only once the file exists, so a cancelled download leaves the
        // created or existing file in place and the result comes back marked cancelled.
        if (created) {
            if (resp.isCancelled()) {
                result.setCancelled(true);
                return result;
            }
            OutputStream out = null;
            try {
                int size;
                resp.open();
                // A missing or unparsable Content-Length becomes -1, which means copy until the
                // stream ends.
                String s = resp.getHeader("Content-Length");
                if (s == null) {
                    size = -1;
                } else {
                    try {
                        size = Integer.parseInt(s.trim());
                    } catch (NumberFormatException e) {
                        size = -1;
                    }
                }


                InputStream in = resp.getInputStream();
                out = this.fileConn.openDataOutputStream();

                int written = 0;
                byte[] buffer = new byte[2048];
                int i = 0;
                // The size check runs before each write, so the read that crosses the declared
                // size is still written whole and only the next read ends the copy: with size 3000
                // and 2048-byte reads, up to 4096 bytes are written.
                while ((i = in.read(buffer)) >= 0) {
                    if ((size != -1) && (written >= size)) {
                        break;
                    }
                    out.write(buffer, 0, i);
                    written += i;
                }
                out.flush();
                out.close();
                this.fileConn.close();
            } catch (Throwable t) {
                resp.close();
                try {
                    if (out != null) {
                        out.close();
                    }
                    this.fileConn.close();
                    this.fileConn = null;
                } catch (Throwable t1) {
                }
                throw rethrow(t);
            }
            // Normal end: response and file are closed separately, each ignoring its own errors.
            try {
                resp.close();
            } catch (Throwable t) {
            }
            try {
                this.fileConn.close();
                this.fileConn = null;
            } catch (Throwable t) {
            }


            // The success notice shows the folder cached in url by resolveDownloadDir, followed by
            // the file name.
            Notifier.show(ChatMessage.getString((short) 786), new StringBuffer().append(ChatMessage.getString((short) 788)).append("\n").append(this.url).append(fileName).toString());
        } else {
            Notifier.show(ChatMessage.getString((short) 787), ChatMessage.getString((short) 249));
        }
        return result;
    }

    /** Dotted versions compared part by part as numbers, so 1.10 is later than 1.9. */
    private static int compareVersions(String a, String b) {
        String[] pa = ChatMessage.split(a, '.');
        String[] pb = ChatMessage.split(b, '.');
        // Parts are split on '.', a missing part counts as "0" and each is parsed by
        // TextWrap.parseInt with 0 as fallback, so 1.2 equals 1.2.0; the first difference decides
        // the sign. For 1.9 against 1.10 the second parts give 9 - 10 = -1.
        for (int i = 0; i < pa.length || i < pb.length; i++) {
            int d = TextWrap.parseInt(i < pa.length ? pa[i] : "0", 0) - TextWrap.parseInt(i < pb.length ? pb[i] : "0", 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /**
     * Keeps the text after the last '/' or '\'; an empty rest, "." or ".." gives null. C:\d\x.txt
     * gives x.txt, and a name ending in '/' gives null.
     */
    private static String baseFileName(String name) {
        int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        name = name.substring(cut + 1);
        if ((name.length() == 0) || name.equals(".") || name.equals("..")) {
            return null;
        }
        return name;
    }

    /**
     * Finds the download folder once and caches it in url, so later calls return the cache. The
     * method is synchronized, so two callers cannot both run the lookup. It returns null when no
     * property or root is found; errors while opening or creating the folder are swallowed and the
     * path is still returned.
     */
    private synchronized String resolveDownloadDir() {
        if (this.url != null) {
            return this.url;
        }


        try {
            this.url = System.getProperty("fileconn.dir.memorycard");
            if (this.url == null) {
                this.url = System.getProperty("fileconn.dir.music");
            }
            if (this.url == null) {
                this.url = System.getProperty("fileconn.dir.videos");
            }
            if (this.url == null) {
                this.url = System.getProperty("fileconn.dir.photos");
            }
            if (this.url == null) {
                Enumeration e = FileSystemRegistry.listRoots();
                if ((e != null) && (e.hasMoreElements())) {
                    this.url = new StringBuffer().append("file:///").append((String) e.nextElement()).toString();
                }
            }


            if (this.url != null) {
                // A fixed subfolder is appended and created when missing; url already holds the
                // full path before the folder is opened, so a failing mkdir still leaves that path
                // cached.
                this.url = new StringBuffer().append(this.url).append("ChatGames/").toString();
                this.fileConn = ((FileConnection) Connector.open(this.url, openMode));

                pause();
                pause();
                pause();
                if (!this.fileConn.exists()) {
                    pause();
                    this.fileConn.mkdir();
                    pause();
                    pause();
                }
            }
        } catch (Throwable t) {
        } finally {
            // The folder connection is closed and cleared here on every path, so fileConn is free
            // again for downloadFile.
            if (this.fileConn != null) {
                try {
                    this.fileConn.close();
                    pause();
                    pause();
                    this.fileConn = null;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        return this.url;
    }

    /**
     * Submits the form through session.submit with the url, the method and, for POST, a body and a
     * content-type header; field is the field that triggered the submit.
     */
    public void submitForm(FormField field) {
        Vector fields = new Vector();
        byte[] data = null;
        Hashtable headers = null;
        // the query goes on a copy: the form's own url stays for the next submit
        String action = this.url;

        // A field is sent only when it has a name; types 2, 3 and 4 only when selected; types 6, 7
        // and 8 only when it is the triggering field, so of several buttons just the pressed one
        // is sent. A null value is sent as an empty string.
        for (int i = 0; i < this.children.size(); i++) {
            FormField f = (FormField) this.children.elementAt(i);
            String name = f.getName();

            if (name == null) {
                continue;
            }
            byte type = f.type;
            if (((type == 2) || (type == 3) || (type == 4)) && (!f.selected)) {
                continue;
            }
            if (((type == 6) || (type == 7) || (type == 8)) && (field != f)) {
                continue;
            }
            String value = f.getValue();
            if (value == null) {
                value = "";
            }
            fields.addElement(new String[]{name, value});
        }


        int i = 0;
        StringBuffer sb = new StringBuffer();


        // Pairs are URL-encoded and joined as name=value followed by '&'; the trailing '&' is
        // removed below. Fields q=a and r=b give q=a&r=b.
        while (i < fields.size()) {
            String[] f = (String[]) fields.elementAt(i++);

            sb.append(new StringBuffer().append(UrlEncoder.encode(f[0])).append("=").append(UrlEncoder.encode(f[1])).append("&").toString());
        }


        // With no fields, the url goes out unchanged and data and headers stay null, for POST as
        // well.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);

            String q = sb.toString();

            if (!this.method.equals("POST")) {
                if (action.indexOf("?") == -1) {
                    action = new StringBuffer().append(action).append("?").append(q).toString();
                } else {
                    action = new StringBuffer().append(action).append("&").append(q).toString();
                }
            } else {

                // The body uses the platform's default encoding through String.getBytes.
                data = q.getBytes();
                headers = new Hashtable();
                headers.put("content-type", this.contentType);


            }
        }

        this.session.submit(action, this.method, headers, data);
    }

    // Minimal streaming XML parser that reports tags and text to the handler.
    public void parse(InputStreamReader input, boolean ignoreUnknown) {
        // Modes: isElement after '<' until the tag is read; isMarkup inside a skipped <!
        // declaration; isComment inside a comment; isCDATA inside a CDATA section. With
        // ignoreUnknown false an unknown <! construct raises XmlParseException, which ends parsing
        // with handler.onParseError. Parsing stops at end of input or when stopParsing clears
        // active.
        this.reader = input;
        this.active = true;
        this.previousChar = -1;
        boolean isElement = false;
        boolean isMarkup = false;
        boolean isComment = false;
        boolean isCDATA = false;
        boolean read;

        try {
            // charCount starts at 1 for the character read here.
            this.charCount = 1;
            this.currentChar = this.reader.read();

            while ((this.active) && (this.currentChar != -1)) {
                read = true;

                // A '<' outside text modes only marks a tag; the shared read at the bottom
                // advances, and the next round collects the tag. For <a> the round after '<'
                // starts at 'a'.
                if ((this.currentChar == 60) && (!isElement) && (!isCDATA) && (!isComment)) {
                    isMarkup = false;
                    isElement = true;
                } else if ((this.currentChar == 33) && (this.previousChar == 60)) {
                    isElement = false;

                    if (matchChars(CDATA_START, false)) {
                        isCDATA = true;
                    } else if (matchChars(COMMENT_START, true)) {
                        isComment = true;
                    } else if (!ignoreUnknown) {
                        throw new XmlParseException();
                    } else {
                        isMarkup = true;
                    }
                } else if ((isComment) && (this.currentChar == 45) && (matchChars(COMMENT_END, false))) {
                    isComment = false;

                } else if ((this.currentChar == 62) && (isMarkup)) {
                    isMarkup = false;

                } else if (isMarkup) {
                    // skipped declaration content
                } else if (!isElement) {
                    // Text is collected up to the next '<', or past it inside CDATA, where '<' is
                    // plain text.
                    if (!isComment) {
                        StringBuffer text = new StringBuffer();

                        while ((this.active) && (this.currentChar != -1)) {
                            read = true;
                            if ((this.currentChar == 60) && (!isCDATA)) {
                                break;
                            }
                            // A ']' starts a check for ']]>' by reading up to two more characters.
                            // On a match CDATA ends, and outside CDATA it is a parse error.
                            // Otherwise the matched prefix is kept as text and read is cleared so
                            // the mismatched character is handled next: for a]b the text becomes
                            // a], then b.
                            if (this.currentChar == 93) {
                                boolean validClose = true;
                                int i = 0;

                                StringBuffer str = new StringBuffer();

                                str.append((char) this.currentChar);
                                do {
                                    this.previousChar = this.currentChar;
                                    this.currentChar = this.reader.read();
                                    this.charCount += 1;

                                    if (this.currentChar != CDATA_END[i]) {
                                        validClose = false;
                                    } else {
                                        str.append((char) this.currentChar);
                                    }

                                    i++;
                                }
                                while ((this.active) && (this.previousChar != -1) && (validClose) && (i < CDATA_END.length));

                                if (validClose) {
                                    if (!isCDATA) {
                                        throw new XmlParseException();
                                    }

                                    isCDATA = false;
                                } else {
                                    read = false;
                                    text.append(str.toString());
                                }
                            } else {
                                text.append((char) this.currentChar);
                            }
                            if (read) {
                                this.previousChar = this.currentChar;
                                this.currentChar = this.reader.read();
                                this.charCount += 1;
                            }
                        }

                        // Whitespace-only text produces no event. Named entities are replaced one
                        // kind after another by replaceEntity, with &lsaquo; and &rsaquo; also
                        // mapped to '<' and '>'.
                        if (text.toString().trim().compareTo("") != 0) {
                            String s = text.toString();
                            if (s.indexOf("&quot;") != -1) {
                                s = replaceEntity(s, "&quot;", '"');
                            }
                            if (s.indexOf("&apos;") != -1) {
                                s = replaceEntity(s, "&apos;", '\'');
                            }
                            if (s.indexOf("&lt;") != -1) {
                                s = replaceEntity(s, "&lt;", '<');
                            }
                            if (s.indexOf("&lsaquo;") != -1) {
                                s = replaceEntity(s, "&lsaquo;", '<');
                            }

                            if (s.indexOf("&gt;") != -1) {
                                s = replaceEntity(s, "&gt;", '>');
                            }
                            if (s.indexOf("&rsaquo;") != -1) {
                                s = replaceEntity(s, "&rsaquo;", '>');
                            }

                            // numeric character references (&#NNN;)
                            String code = null;
                            // Only decimal references are decoded: the digits between &# and ;
                            // become one char, so &#65; gives A. A reference that does not parse,
                            // such as &#x41;, is left and the search moves to the next &#.
                            // replaceEntity replaces every copy of the same reference at once.
                            int idx = s.indexOf("&#");
                            int end = s.indexOf(";", idx);
                            if ((idx != -1) && (end != -1) && (s.length() > 2)) {
                                while ((idx != -1) && (end != -1) && (idx < end)) {
                                    code = s.substring(idx + 2, end);
                                    try {
                                        int value = Integer.parseInt(code);
                                        s = replaceEntity(s, new StringBuffer().append("&#").append(code).append(";").toString(), (char) value);

                                        idx = s.indexOf("&#", idx + 1);
                                        if (idx != -1) {
                                            end = s.indexOf(";", idx);
                                        }
                                    } catch (Exception exx) {
                                        if (idx + 1 < s.length()) {
                                            idx = s.indexOf("&#", idx + 1);
                                        } else {
                                            break;
                                        }

                                    }
                                }

                            }


                            // &amp; last, so that an escaped entity stays as text
                            if (s.indexOf("&amp;") != -1) {
                                s = replaceEntity(s, "&amp;", '&');
                            }
                            this.handler.onText(s);
                        }
                        // The '<' that ended the text is not consumed, so the next round opens the
                        // tag; leaving text also ends CDATA.
                        read = false;
                        isCDATA = false;
                    }
                } else {
                    // Reads the tag up to '>', which is ignored only inside double quotes; the
                    // quotes are kept in the text. This loop does not update previousChar, and
                    // charCount is raised by the tag length afterwards.
                    StringBuffer tag = new StringBuffer();
                    boolean insideQuotes = false;

                    while ((this.active) && (((this.currentChar != 62) || (insideQuotes)) && (this.currentChar != -1))) {

                        if (34 == this.currentChar) {
                            if (insideQuotes) {
                                insideQuotes = false;
                            } else {
                                insideQuotes = true;
                            }
                        }

                        tag.append((char) this.currentChar);
                        this.currentChar = this.reader.read();
                    }

                    this.charCount += tag.length();


                    String tagText = tag.toString();
                    // This element switches the reader to an InputStreamReader over
                    // ChatMessage.getCompressedStream, so every later read of this parse comes
                    // from that stream.
                    if (tagText.equals("compressed xmlns=\"http://jabber.org/protocol/compress\"/")
                            || tagText.equals("compressed xmlns='http://jabber.org/protocol/compress'/")) {
                        ChatMessage.enableCompression();
                        this.reader = new InputStreamReader(ChatMessage.getCompressedStream(), "UTF-8");
                    }
                    // Tags starting with '?', such as the XML declaration, produce no events.
                    if (!tagText.startsWith("?")) {

                        int space = tagText.length();
                        int idx = 0;
                        boolean endNode = false;
                        Hashtable params = null;
                        boolean startNode = true;
                        // A leading '/' marks an end tag and is skipped; a trailing '/' marks an
                        // empty element and is cut from the name. The name ends at the first
                        // space: for a href="u"/ the name is a.
                        if (!tagText.startsWith("/")) {
                            if (tagText.endsWith("/")) {
                                endNode = true;
                                space--;
                            }
                        } else {
                            idx++;
                            startNode = false;
                        }

                        int tempIdx = tagText.indexOf(" ");
                        if (tempIdx != -1) {
                            space = tempIdx;
                        }
                        String name = tagText.substring(idx, space);

                        // Attributes: the first non-space character outside quotes starts a key,
                        // '=' outside quotes ends it, an opening quote of either kind starts the
                        // value, and only the same kind of quote closes it and stores the pair
                        // with an unescaped value. For id='7' t="x" the table holds id=7 and t=x;
                        // params stays null when there are no attributes.
                        if (space + 1 < tagText.length()) {
                            int valIdx = -1;
                            String s = tagText.substring(space + 1, tagText.length());
                            params = new Hashtable();
                            boolean inQuotes = false;
                            int keyIdx = 0;
                            int keyEnd = -1;
                            int quoteChar = -1;

                            for (int i = 0; i < s.length(); i++) {
                                char c = s.charAt(i);

                                switch (c) {
                                    case ' ':
                                        break;
                                    case '"':
                                    case '\'':
                                        if ((quoteChar == c) && (inQuotes)) {
                                            inQuotes = false;
                                            quoteChar = -1;
                                            params.put(s.substring(keyIdx, keyEnd), TextWrap.unescape(s.substring(valIdx, i)));
                                            keyIdx = -1;
                                        } else if (quoteChar == -1) {
                                            quoteChar = c;
                                            inQuotes = true;
                                            valIdx = i + 1;
                                        }
                                        break;
                                    case '=':
                                        if (!inQuotes) {
                                            keyEnd = i;
                                        }
                                        break;
                                    default:
                                        if ((!inQuotes) && (keyIdx == -1)) {
                                            keyIdx = i;
                                        }
                                        break;
                                }
                            }

                        }

                        // An empty element reports a start and then an end with the same name.
                        if (!endNode) {
                            if (startNode) {
                                this.handler.onStartTag(name, params);
                            } else {
                                this.handler.onEndTag(name);
                            }
                        } else {
                            this.handler.onStartTag(name, params);
                            this.handler.onEndTag(name);
                        }
                    }


                    isElement = false;
                }

                // Shared advance to the next character, skipped when a branch left the current
                // character to be handled in the next round.
                if (read) {
                    this.previousChar = this.currentChar;
                    this.currentChar = this.reader.read();
                    this.charCount += 1;
                }

                // Traffic is reported every 512 units: by slot 1 of the session counters when they
                // exist, else by charCount.
                this.trafficCounters = ChatMessage.getTrafficCounters();
                if (this.trafficCounters != null) {
                    if (this.trafficCounters[1] >= 512) {
                        reportTraffic();
                    }
                } else if (this.charCount >= 512) {
                    reportTraffic();
                }
            }
            // Reports whatever was counted since the last report once the loop ends.
            reportTraffic();
        } catch (OutOfMemoryError oomerr) {
            MainScreen.logError("XMLParser.parse()");
        } catch (XmlParseException e) {
            this.handler.onParseError();
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    /**
     * Handles every HTTP answer, branching on the static requestType left by the last request.
     * Nothing happens without a listener; exceptions go to onError and the response is always
     * closed.
     */
    public void handleResponse(HttpRequest request, ChatMessage response) {

        try {
            if (listener != null) {

                int status = response.statusCode;
                InputStream is = response.inputStream;

                // Registration answers arrive as 200, so the body is searched for the digits of
                // 403, 409, 400, 500 and 408 in that order and the first one found becomes the
                // status. A body containing 409 thus leads to onError(7) below.
                if ((status == HttpConnection.HTTP_OK) && (requestType == 3) && (request.method.equals(HttpConnection.POST))) {

                    status = HttpConnection.HTTP_OK;
                    StringBuffer sb = new StringBuffer();
                    byte[] buffer = new byte[255];
                    int count;
                    while ((count = is.read(buffer)) != -1) {
                        sb.append(new String(buffer, 0, count).trim());
                    }
                    String res = sb.toString();
                    if (res.indexOf(String.valueOf(HttpConnection.HTTP_FORBIDDEN)) != -1) {
                        status = HttpConnection.HTTP_FORBIDDEN;
                    } else if (res.indexOf(String.valueOf(HttpConnection.HTTP_CONFLICT)) != -1) {
                        status = HttpConnection.HTTP_CONFLICT;
                    } else if (res.indexOf(String.valueOf(HttpConnection.HTTP_BAD_REQUEST)) != -1) {
                        status = HttpConnection.HTTP_BAD_REQUEST;
                    } else if (res.indexOf(String.valueOf(HttpConnection.HTTP_INTERNAL_ERROR)) != -1) {
                        status = HttpConnection.HTTP_INTERNAL_ERROR;
                    } else if (res.indexOf(String.valueOf(HttpConnection.HTTP_CLIENT_TIMEOUT)) != -1) {
                        status = HttpConnection.HTTP_CLIENT_TIMEOUT;
                    }
                }
                // Types as set by the request methods: 1 init, 2 password SMS, 3 registration, 6
                // registration version list, 7 update data, 8 ads, 9 latest version check, 10 ad
                // report.
                switch (requestType) {
                    case 1:
                        switch (status) {
                            case HttpConnection.HTTP_OK:
                                // A successful init stores the Session-Id header for the
                                // registration body and passes the decoded image to the listener.
                                sessionId = response.getHeader("Session-Id");
                                listener.onImage(Image.createImage(is));
                                break;
                            case HttpConnection.HTTP_BAD_REQUEST:
                                listener.onError(2);
                                break;
                            case HttpConnection.HTTP_INTERNAL_ERROR:
                                listener.onError(2);
                                break;
                            default:
                                listener.onError(2);
                        }
                        break;
                    case 2:
                        switch (status) {
                            case HttpConnection.HTTP_OK: {
                                StringBuffer sb = new StringBuffer();
                                byte[] buffer = new byte[255];
                                int count;
                                while ((count = is.read(buffer)) != -1) {
                                    sb.append(new String(buffer, 0, count).trim());
                                }
                                String s = sb.toString();
                                // A 200 body that starts with neither <result> nor <error> reports
                                // nothing.
                                if (s.startsWith("<result>")) {
                                    listener.onSuccess(5);
                                } else if (s.startsWith("<error>")) {
                                    listener.onError(3);
                                }
                                break;
                            }
                            case HttpConnection.HTTP_BAD_REQUEST:
                                listener.onError(3);
                                break;
                            case HttpConnection.HTTP_INTERNAL_ERROR:
                                listener.onError(3);
                                break;
                            default:
                                listener.onError(3);
                        }
                        break;
                    case 3:
                        switch (status) {
                            case HttpConnection.HTTP_OK:
                                // Success marks the app as registered before the listener is told.
                                AppState.registered = true;
                                listener.onSuccess(6);
                                break;
                            case HttpConnection.HTTP_BAD_REQUEST:
                                listener.onError(10);
                                break;
                            case HttpConnection.HTTP_FORBIDDEN:
                                listener.onError(8);
                                break;
                            case HttpConnection.HTTP_CLIENT_TIMEOUT:
                                listener.onError(9);
                                break;
                            case HttpConnection.HTTP_CONFLICT:
                                listener.onError(7);
                                break;
                            case HttpConnection.HTTP_INTERNAL_ERROR:
                                listener.onError(1);
                                break;
                            default:
                                listener.onError(1);
                                break;
                        }
                        break;
                    case 6:
                        switch (status) {
                            case HttpConnection.HTTP_OK:
                                try {
                                    InputStreamReader reader = new InputStreamReader(is, "UTF-8");
                                    // The list is parsed by a new parser whose handler is this
                                    // class, so onStartTag, onEndTag and onText build the items
                                    // and onEndTag hands them to the listener.
                                    new ContentScreen(this).parse(reader);
                                    reader.close();
                                } catch (Exception ex) {
                                    listener.onError(11);
                                }
                                break;
                            case HttpConnection.HTTP_BAD_REQUEST:
                                listener.onError(11);
                                break;
                            case HttpConnection.HTTP_INTERNAL_ERROR:
                                listener.onError(11);
                                break;
                            default:
                                listener.onError(11);
                        }
                        break;
                    case 7:
                        switch (status) {
                            case HttpConnection.HTTP_OK: {
                                // Update data: two bytes of big-endian length, one checksum byte,
                                // then the data read one byte per call. The checksum is the XOR of
                                // all data bytes, and a mismatch shows error 20 instead of passing
                                // the data on. Length bytes 0x01 0x02 give 258.
                                int fileSize = is.read();
                                fileSize <<= 8;
                                fileSize |= (is.read() & 0xFF);
                                byte[] data = new byte[fileSize];
                                byte[] checksumBytes = new byte[1];
                                is.read(checksumBytes);
                                int offset = 0;
                                do {
                                    is.read(data, offset, 1);
                                } while (++offset < fileSize);

                                int len = data.length;
                                byte checksum = 0;
                                for (int i = 0; i < data.length; i++) {
                                    checksum ^= data[i];
                                }

                                if ((len != fileSize) || (checksumBytes[0] != checksum)) {
                                    MainScreen.getInstance().showError((short) 20, false);
                                } else if (listener != null) {
                                    listener.onData(data);
                                }
                                break;
                            }
                            case HttpConnection.HTTP_BAD_REQUEST:
                                listener.onError(12);
                                break;
                            case HttpConnection.HTTP_INTERNAL_ERROR:
                                listener.onError(12);
                                break;
                            default:
                                MainScreen.getInstance().showError((short) 20, false);
                        }
                        break;
                    case 8: {
                        switch (status) {
                            case HttpConnection.HTTP_OK:
                                break;
                            default:
                                // A failed ad request only marks AdsController.status; the body is
                                // still parsed.
                                AdsController.status = -52;
                        }

                        InputStreamReader reader = null;
                        try {
                            reader = new InputStreamReader(is, "UTF-8");
                            new ContentScreen(new AdsController(listener)).parse(reader);

                            // When the parsed ad is not valid, a pending banner is shown unless
                            // the app is busy, or else the ad bar when it is not shown yet; a
                            // valid ad's report url is requested as type 10.
                            ChatMessage message = AdsController.getCurrentAd();
                            if (!AdsController.isValidAd(message)) {
                                if ((AdsController.bannerPending) && (!AppState.busy)) {
                                    MainScreen.getInstance().closeScreen((short) 3);
                                    MainScreen.showAdBanner();
                                    AdsController.bannerPending = false;
                                } else if (!AdsController.barShown) {
                                    MainScreen.getInstance().showAd(AdsController.currentAd, 1);
                                }
                            } else {
                                startRequest(message.reportUrl, 10);
                            }
                        } catch (Throwable ex) {
                            if (reader != null) {
                                reader.close();
                            }
                            throw rethrow(ex);
                        }
                        reader.close();
                        break;
                    }
                    case 9:
                        switch (status) {
                            case HttpConnection.HTTP_OK: {
                                // latestVersion is reset before parsing, so an answer without a
                                // version compares against the empty string; the body is parsed by
                                // a Dispatcher handler and the static latestVersion and updateUrl
                                // are read afterwards.
                                latestVersion = "";
                                InputStreamReader reader = null;
                                try {
                                    reader = new InputStreamReader(is, "UTF-8");
                                    new ContentScreen(new Dispatcher(this)).parse(reader);
                                    // An equal or newer application version shows the no-update
                                    // notice; otherwise the update offer with the new version and
                                    // its url.
                                    if (compareVersions(Quabedor.getVersion(), latestVersion) >= 0)
                                        MainScreen.getInstance().showNoUpdate();
                                    else
                                        MainScreen.getInstance().showUpdate(latestVersion, updateUrl);
                                } catch (Throwable ex) {
                                    if (reader != null) {
                                        reader.close();
                                    }
                                    throw rethrow(ex);
                                }
                                reader.close();
                                break;
                            }
                            case HttpConnection.HTTP_BAD_REQUEST:
                                listener.onError(14);
                                break;
                            case HttpConnection.HTTP_INTERNAL_ERROR:
                                listener.onError(14);
                                break;
                            default:
                                listener.onError(14);
                        }
                        break;
                    case 10:
                        // The report answer itself is not read; the banner or ad bar is shown as
                        // for an invalid ad.
                        if ((AdsController.bannerPending) && (!AppState.busy)) {
                            MainScreen.showAdBanner();

                            AdsController.bannerPending = false;
                        } else {
                            if (!AdsController.barShown)
                                MainScreen.getInstance().showAd(AdsController.currentAd, 1);
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ex) {
            onError(ex);
        } finally {
            response.close();
        }
    }

    /**
     * Handles a command on a form field. Group commands act on the fields sharing the command's
     * group name; other commands act by field type: 1 opens an editor, 6 submits, 7 resets all
     * fields, 3 and 4 toggle, and 2 selects within its name like a radio button.
     */
    public void onCommand(Command oCommand, Component target) {
        FormField item = (FormField) target;
        if ((oCommand instanceof FormCommand)) {
            FormCommand command = (FormCommand) oCommand;
            if (command.isGroupCommand()) {
                String group = command.getGroup();
                if (group != null) {
                    // Type 8 opens a popup listing the other fields named like the group, at least
                    // 30 wide or as wide as the widest, and as tall as their heights summed,
                    // capped by the field height times the command's visible rows: height 20 and 4
                    // rows cap five 20-high options at 80.
                    if (item.type == 8) {
                        int rw = 30;
                        // ContentScreen(1) sets layout mode 1, so the options are stacked in a
                        // column.
                        Container lp = new Container(new ContentScreen(1));
                        int h = 0;

                        for (int i = 0; i < this.children.size(); i++) {
                            FormField f = (FormField) this.children.elementAt(i);
                            if ((f != item) && (group.equals(f.getName()))) {
                                int[] d = f.getPreferredSize();
                                h += d[1];
                                if (d[0] > rw) {
                                    rw = d[0];
                                }

                                lp.add(f);
                            }
                        }
                        this.popup = new PopupWindow(lp, 1, false);
                        this.popup.setListener(this);
                        lp.setBackground(chatMessage.getColor("bg.alt1.color"));
                        this.popup.setModal(true);

                        int vh = item.getFixedSize()[1] * command.getVisibleRows();
                        if (h > vh) {
                            h = vh;
                        }
                        this.popup.setSize(rw, h);

                        ContentScreen shared = getSharedScreen();
                        Component layer = this.popup;

                        // place the popup next to the field, kept inside the screen
                        int x = 0;
                        byte level = baseLevel;
                        int y = 0;
                        // Screen position of the field: its offsets summed up the parent chain.
                        for (Component c = item; c != null; c = c.parent) {
                            x += c.x;
                            y += c.y;
                        }
                        int fieldW = item.getWidth();
                        int fieldH = item.getHeight();
                        if (!layer.valid) {
                            layer.layout();
                        }
                        int screenW = shared.getCanvasWidth();
                        int screenH = shared.getCanvasHeight();
                        int popupW = layer.getWidth();
                        int popupH = layer.getHeight();
                        // Placement tries above the field, then below, then right, then left, then
                        // clamps into the screen. Above and below keep the field's x unless the
                        // popup runs off the right; then it is right-aligned with the field or, if
                        // that passes the left edge, shifted left by the overflow. Example: screen
                        // 240x320, field at 10,20 sized 100x20, popup 120x80; above fails (20 -
                        // 80), below fits (120 < 320), so y becomes 40 and x stays 10.
                        if (y - popupH <= 0) {
                            if (y + fieldH + popupH >= screenH) {
                                if (x + fieldW + popupW >= screenW) {
                                    if (x - popupW < 0) {
                                        if (x + popupW > screenW) {
                                            x += screenW - (x + popupW);
                                        }
                                        if (y + popupH > screenH) {
                                            y = screenH - popupH;
                                        }
                                        if (x < 0) {
                                            x = 0;
                                        }
                                        if (y < 0) {
                                            y = 0;
                                        }
                                    } else {
                                        x -= popupW;
                                        if (popupH < screenH) {
                                            if (y + popupH >= screenH) {
                                                y = screenH - popupH;
                                            }
                                        } else {
                                            y = 0;
                                        }
                                    }
                                } else {
                                    x += fieldW;
                                    if (popupH < screenH) {
                                        if (y + popupH >= screenH) {
                                            y = screenH - popupH;
                                        }
                                    } else {
                                        y = 0;
                                    }
                                }
                            } else {
                                y += fieldH;
                                if (popupW < screenW) {
                                    if (x + popupW >= screenW) {
                                        if (x + fieldW - popupW <= 0) {
                                            x += screenW - (x + popupW);
                                        } else {
                                            x = x + fieldW - popupW;
                                        }
                                    }
                                } else {
                                    x = 0;
                                }
                            }
                        } else {
                            y -= popupH;
                            if (popupW < screenW) {
                                if (x + popupW >= screenW) {
                                    if (x + fieldW - popupW <= 0) {
                                        x += screenW - (x + popupW);
                                    } else {
                                        x = x + fieldW - popupW;
                                    }
                                }
                            } else {
                                x = 0;
                            }
                        }
                        layer.x = x;
                        layer.y = y;
                        // Inserted at baseLevel on the shared screen, replacing any layer already
                        // at that level.
                        shared.insertLayer(layer, level);
                    } else if (item.type == 4) {
                        // Type 4 in a group toggles when the command allows several choices;
                        // otherwise it deselects every other field of the group, selects itself,
                        // closes the popup and copies its label onto the group's type-8 field.
                        if (command.isMultiple()) {

                            item.selected = (!item.selected);
                            item.repaint();
                        } else {
                            FormField select = null;
                            for (int i = 0; i < this.children.size(); i++) {
                                FormField f = (FormField) this.children.elementAt(i);
                                if ((group.equals(f.getName())) && (f != item)) {
                                    if (f.selected) {
                                        f.selected = false;
                                    }

                                    if (f.type == 8) {
                                        select = f;
                                    }
                                }
                            }


                            item.selected = true;

                            if (this.popup != null) {
                                getSharedScreen().removeLayer(this.popup);
                                this.popup = null;
                            }

                            if (select != null) {
                                select.setLabel(item.getLabel());
                                select.repaint();
                            }
                        }
                    }
                }

            } else if (item.type == 1) {
                // Type 1 opens a FieldEditor titled with the label, or with the name when the
                // label is null or empty.
                FieldEditor screen;
                String title = null;
                if ((item.getLabel() != null) && (item.getLabel().compareTo("") != 0)) {
                    title = item.getLabel();
                } else {
                    title = item.getName();
                }

                screen = new FieldEditor(title, item);
                MainScreen.getDisplay().setCurrent(screen);
            } else if (item.type == 6) {
                // Type 6 goes to another item listener when one was set, else submits this form
                // with the field as trigger.
                if ((this.itemListener != null) && (this.itemListener != this)) {
                    this.itemListener.onCommand(command, item);
                } else {
                    submitForm(item);
                }
            } else if (item.type == 7) {
                int i = 0;
                while (i < this.children.size()) {
                    FormField f = (FormField) this.children.elementAt(i++);
                    f.reset();
                }
            } else if ((item.type == 3) || (item.type == 4)) {
                item.selected = (!item.selected);
                item.repaint();
            } else if ((item.type == 2) && (!item.selected)) {
                String group = item.getName();
                if (group != null) {
                    for (int i = 0; i < this.children.size(); i++) {
                        FormField f = (FormField) this.children.elementAt(i);
                        if ((f.type == 2) && (group.equals(f.getName())) && (f.selected)) {
                            f.selected = false;
                            f.repaint();
                        }
                    }
                }

                item.selected = true;
                item.repaint();
            }
        }
    }

    /**
     * Lays out a table into the shared model's container: rows stacked top to bottom, cells placed
     * left to right in each row, and items flowing inside each cell, wrapping at its width. Any
     * exception stops the layout without a report.
     */
    public void layoutTable() {
        Container tableContainer = sharedModel.getContainer();
        int rowCount = this.children.size();
        int tableY = 0;
        int columns = this.previousChar;
        int tableHeight = 0;
        try {
            // charCount scales the width when it is neither 0 nor 100: 50 on a width of 200 sets
            // it to 100, while a value above 100 sets a maximum width instead.
            if ((this.charCount != 0) && (this.charCount != 100)) {
                if (this.charCount <= 100) {
                    sharedModel.setWidth(sharedModel.getWidth() * this.charCount / 100);
                } else {
                    sharedModel.setMaxWidth(sharedModel.getWidth() * this.charCount / 100);
                }
            }

            for (int row = 0; row < rowCount; row++) {
                int currentX = 0;
                ContentScreen tableRow = (ContentScreen) this.children.elementAt(row);

                Container rowContainer = tableRow.model.getContainer();
                tableContainer.add(rowContainer);
                rowContainer.setLocation(0, tableY);
                // Cells split the width evenly by column count: 240 wide and 3 columns gives 80. A
                // row whose charCount is 100 instead gives each cell its own percentage: a cell
                // with 25 gets 60.
                int cellWidth = sharedModel.getWidth() / columns;

                int rowHeight = 0;
                for (int cellIndex = 0; cellIndex < tableRow.children.size(); cellIndex++) {
                    int x = 0;
                    int itemHeight = 0;
                    ContentScreen cell = tableRow.getCell(cellIndex);

                    boolean fixed = true;
                    if (tableRow.charCount != 100) {
                        fixed = false;
                    }
                    if (fixed) {
                        cellWidth = (int) (sharedModel.getWidth() * (cell.currentChar / 100.0F));
                    }

                    Container cellContainer = cell.model.getContainer();
                    rowContainer.add(cellContainer);

                    int cellItemCount = cell.childCount();
                    int maxItemHeight = 0;

                    cellContainer.setLocation(currentX, 0);

                    int maxHeight = 0;
                    for (int i = 0; i < cellItemCount; i++) {
                        int offsetX = 0;
                        Component item = null;

                        Object object = cell.getItem(i);

                        // A FloatingItem positions itself from the cell width and the current
                        // flow; offsetX = -x makes its x 0 instead of the flow position, and it
                        // never forces a line break.
                        if ((object instanceof FloatingItem)) {
                            ((FloatingItem) object).position(cellWidth, x, itemHeight, maxItemHeight);

                            offsetX = -x;
                        }

                        if ((object instanceof Component)) {
                            item = (Component) object;
                        }

                        item.layout();

                        // An item that would reach the cell width starts a new line below the
                        // lowest bottom so far.
                        if (!(object instanceof FloatingItem) && (x + item.getOuterWidth() >= cellWidth)) {
                            itemHeight += maxHeight;
                            x = 0;
                        }


                        item.x = (x + offsetX);
                        item.y = itemHeight;

                        // maxHeight is the lowest bottom edge of the items so far; maxItemHeight
                        // keeps that bottom for a BlockItem and the item's top otherwise, and is
                        // passed on to floating items.
                        if (itemHeight + item.getOuterHeight() > maxHeight) {
                            maxHeight = itemHeight + item.getOuterHeight();
                            if ((item instanceof BlockItem)) {
                                maxItemHeight = maxHeight;
                            } else {
                                maxItemHeight = itemHeight;
                            }
                        }


                        rowHeight = Math.max(rowHeight, Math.max(maxHeight, itemHeight));

                        cellContainer.add(item);
                        item.background = cell.model.getBackground();

                        x += item.getOuterWidth();
                        // Filling the width exactly also starts a new line for the next item.
                        if (x >= cellWidth) {
                            itemHeight += maxHeight;
                            x = 0;
                        }

                        cellContainer.setContentHeight(Math.max(maxHeight, itemHeight));
                    }


                    cellContainer.setSize(cellWidth, rowHeight);

                    cell.model.setWidth(cellWidth);
                    cell.model.layout();


                    currentX += cellWidth;
                }


                // stretch every cell to the row height and apply vertical alignment
                for (int i = 0; i < tableRow.children.size(); i++) {
                    ContentScreen cell = tableRow.getCell(i);
                    Component cellContainer = cell.model.getContainer();
                    // dy is the gap between the row height and the cell's height before
                    // stretching; alignment 16 moves items down by all of it and 32 by half, so a
                    // 30-high cell in a 50-high row moves them by 20 or 10.
                    int dy = rowHeight - cellContainer.getHeight();
                    cellContainer.setContentHeight(rowHeight);

                    cellContainer.setSize(cellContainer.getFixedSize()[0], rowHeight);

                    int itemCount = cell.childCount();

                    int valign = cellContainer.getVerticalAlign();
                    for (int i2 = 0; i2 < itemCount; i2++) {
                        Object object = cell.getItem(i2);

                        Component item = null;
                        if ((object instanceof Component)) {
                            item = (Component) object;
                        }

                        switch (valign) {
                            case 16:
                                item.y += dy;

                                break;
                            case 32:
                                item.y += dy / 2;
                                break;
                            default:
                        }


                    }
                }


                rowContainer.setContentHeight(rowHeight);
                rowContainer.setSize(sharedModel.getWidth(), rowHeight);
                rowContainer.layout();

                tableHeight += rowHeight;
                tableY += rowHeight;
            }


            tableContainer.setContentHeight(tableHeight);
            tableContainer.setSize(sharedModel.getWidth(), tableHeight);
            tableContainer.layout();

            // The total table height goes to the dispatcher when one is set.
            if (dispatcher != null) {
                dispatcher.updateHeight(tableHeight);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Box layout chosen by currentChar: 0 places children in a row, 1 in a column, any other value
     * does nothing.
     */
    public void layoutChildren(Container lp) {
        switch (this.currentChar) {
            case 0: {
                // The container keeps its fixed size if it has one; otherwise it takes its
                // preferred size, enlarged to what measureChildren found.
                int[] measure = measureChildren(lp);
                int[] size = lp.getFixedSize();
                if (size == null) {
                    size = lp.getPreferredSize();

                    if (measure[0] > size[0]) {
                        size[0] = measure[0];
                    }

                    if (measure[1] > size[1]) {
                        size[1] = measure[1];
                    }
                }

                int totalWidth = 0;
                int rw = size[0];
                int rh = size[1];
                int maxItemHeight = 0;
                lp.width = rw;
                lp.height = rh;
                int flexible = 0;
                // Children without a fixed size count as flexible and are measured by their
                // preferred size.
                for (int i = 0; i < lp.children.size(); i++) {
                    Component f = (Component) lp.children.elementAt(i);
                    int[] d = f.getFixedSize();

                    if (d == null) {
                        d = f.getPreferredSize();
                        flexible++;
                    }

                    totalWidth += d[0];

                    int h = d[1];
                    if (h > maxItemHeight) {
                        maxItemHeight = h;
                    }

                }

                int extraWidth = 0;
                int scale = 0;
                // Spare width goes in equal parts to flexible children only, so with none flexible
                // it stays unused. Too much width scales fixed sizes in thousandths: fixed widths
                // 100 and 150 in 200 give scale 800, so 80 and 120, while flexible children keep
                // their preferred width.
                if (totalWidth <= rw) {
                    if (totalWidth < rw) {
                        if (flexible == 0) {
                            flexible = 1;
                        }
                        extraWidth = (rw - totalWidth) / flexible;
                    }
                } else {
                    scale = rw * 1000 / totalWidth;
                }

                // Every child gets the tallest child height, capped at the container height or
                // taking the full height when no child has one, and the row is centred vertically.
                if ((maxItemHeight > rh) || (maxItemHeight == 0)) {
                    maxItemHeight = rh;
                }

                int x = 0;
                int y = (rh - maxItemHeight) / 2;

                for (int i = 0; i < lp.children.size(); i++) {
                    Component f = (Component) lp.children.elementAt(i);
                    int[] d = f.getFixedSize();
                    if (d != null) {
                        int fw = d[0];
                        if (scale != 0) {
                            f.width = (fw * scale / 1000);
                        } else {
                            f.width = fw;
                        }

                    } else {
                        f.width = (extraWidth + f.getPreferredSize()[0]);
                    }

                    f.height = maxItemHeight;
                    f.x = x;
                    f.y = y;

                    x += f.width;
                }


                // The last child is widened to reach the right edge.
                if (lp.children.size() > 0) {
                    Component f = (Component) lp.children.elementAt(lp.children.size() - 1);
                    if (f.x + f.width < rw) {
                        f.width = (rw - f.x);
                        return;
                    }
                }
                break;
            }
            // Mirrors the row case with width and height swapped: heights share spare space or are
            // scaled, every width equals the widest child, capped and centred, and the last child
            // is stretched to the bottom.
            case 1: {
                int[] measure = measureChildren(lp);
                int[] size = lp.getFixedSize();
                if (size == null) {
                    size = lp.getPreferredSize();

                    if (measure[0] > size[0]) {
                        size[0] = measure[0];
                    }

                    if (measure[1] > size[1]) {
                        size[1] = measure[1];
                    }
                }

                int totalHeight = 0;
                int rw = size[0];
                int rh = size[1];

                lp.width = rw;
                lp.height = rh;

                int flexible = 0;
                int maxItemWidth = 0;

                for (int i = 0; i < lp.children.size(); i++) {
                    Component f = (Component) lp.children.elementAt(i);
                    int[] d = f.getFixedSize();

                    if (d == null) {
                        d = f.getPreferredSize();
                        flexible++;
                    }

                    totalHeight += d[1];

                    int w = d[0];
                    if (w > maxItemWidth) {
                        maxItemWidth = w;
                    }

                }

                int scale = 0;
                int extraHeight = 0;
                if (totalHeight <= rh) {
                    if (totalHeight < rh) {
                        if (flexible == 0) {
                            flexible = 1;
                        }
                        extraHeight = (rh - totalHeight) / flexible;
                    }
                } else {
                    scale = rh * 1000 / totalHeight;
                }

                if ((maxItemWidth > rw) || (maxItemWidth == 0)) {
                    maxItemWidth = rw;
                }

                int x = (rw - maxItemWidth) / 2;
                int y = 0;

                for (int i = 0; i < lp.children.size(); i++) {
                    Component f = (Component) lp.children.elementAt(i);
                    int[] d = f.getFixedSize();
                    if (d != null) {
                        int fh = d[1];
                        if (scale != 0) {
                            f.height = (fh * scale / 1000);
                        } else {
                            f.height = fh;
                        }

                    } else {
                        f.height = (extraHeight + f.getPreferredSize()[1]);
                    }


                    f.width = maxItemWidth;
                    f.x = x;
                    f.y = y;

                    y += f.height;
                }


                if (lp.children.size() > 0) {
                    Component f = (Component) lp.children.elementAt(lp.children.size() - 1);
                    if (f.y + f.height < rh) {
                        f.height = (rh - f.y);
                    }
                }
                break;
            }
            default:
                break;
        }


    }

    /**
     * Nested containers are laid out first by their own managers, then each child's fixed or
     * preferred size is read. A row returns the summed widths and tallest height, a column the
     * widest width and summed heights, other modes both sums: 30x10 and 50x20 give 80x20 in a row
     * and 50x30 in a column.
     */
    public int[] measureChildren(Container lp) {
        int[] d = null;
        int maxHeight = 0;
        int sumHeight = 0;
        int sumWidth = 0;
        int maxWidth = 0;


        for (int i = 0; i < lp.children.size(); i++) {
            Component f = (Component) lp.children.elementAt(i);

            if ((f instanceof Container)) {
                ((Container) f).layoutManager.layoutChildren((Container) f);
            }

            d = f.getFixedSize();
            if (d == null) {
                d = f.getPreferredSize();
            }


            int w = d[0];
            int h = d[1];

            if (w > maxWidth) {
                maxWidth = w;
            }
            if (h > maxHeight) {
                maxHeight = h;
            }
            sumWidth += w;
            sumHeight += h;
        }

        int rw;
        if (this.currentChar != 0) {
            if (this.currentChar == 1) {
                rw = maxWidth;
            } else {
                rw = sumWidth;
            }
        } else {
            sumHeight = maxHeight;
            rw = sumWidth;
        }

        return new int[]{rw, sumHeight};
    }

    /**
     * Draws only after requestRepaint; otherwise it asks for a display refresh and returns. The
     * flag is cleared first, so a request made during painting leads to another paint.
     */
    public void paint(Graphics g) {

        if (!pendingRepaint) {
            MainScreen.refreshDisplay();
            return;
        }

        pendingRepaint = false;
        getCanvasWidth();
        getCanvasHeight();


        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int tX = g.getTranslateX();
        int tY = g.getTranslateY();

        try {
            // The clip is filled with white (0xFFFFFF) before the layers are drawn.
            g.setColor(16777215);
            g.fillRect(clipX, clipY, clipW, clipH);


            // Layers are painted from slot 0 upward, so higher z-indexes cover lower ones; invalid
            // layers are laid out first. Each visible layer that meets the clip is drawn with the
            // clip narrowed to its bounds and the origin moved to its corner, and translation and
            // clip are restored to the saved values afterwards.
            for (int i = 0; i < this.layers.length; i++) {
                Component l = this.layers[i];
                if ((l != null) && (l.visible)) {
                    if (!l.valid) {
                        l.layout();
                    }
                    if (l.intersects(clipX, clipY, clipW, clipH)) {
                        g.clipRect(l.x, l.y, l.width, l.height);
                        g.translate(l.x, l.y);

                        l.paint(g);

                        g.translate(-g.getTranslateX() + tX, -g.getTranslateY() + tY);

                        g.setClip(clipX, clipY, clipW, clipH);
                    }


                    g.translate(-g.getTranslateX() + tX, -g.getTranslateY() + tY);

                    g.setClip(clipX, clipY, clipW, clipH);
                }
            }
        } catch (OutOfMemoryError oomerr) {
            // Out of memory asks for garbage collection; any other error abandons the frame.
            Runtime.getRuntime().gc();
        } catch (Throwable t) {
        }
    }

    /**
     * 'l' closes an item and appends it to the list; 'li' closes the list, hands it to the
     * listener and clears it.
     */
    public void onEndTag(String name) {
        if ((name != null) && (name.compareTo("") != 0)) {
            if (name.compareTo("l") == 0) {
                listItems.addElement(currentItem);
                currentItem = null;
            } else if (name.compareTo("li") == 0) {
                // the selected item is moved to the front of the list
                if (hasSelected) {
                    // Only the first item whose id equals the selected id moves; the rest keep
                    // their order, so A, B, C with B selected becomes B, A, C.
                    int selectedIndex = -1;

                    Vector newList = new Vector(listItems.size());
                    for (int i = 0; i < listItems.size(); i++) {
                        String[] s = (String[]) listItems.elementAt(i);
                        if (s[1].compareTo(UiHelper.selectedId) == 0) {
                            selectedIndex = i;
                            newList.addElement(s);
                            break;
                        }
                    }
                    if (selectedIndex != -1) {
                        listItems.removeElementAt(selectedIndex);
                    }
                    for (int i = 0; i < listItems.size(); i++) {
                        newList.addElement(listItems.elementAt(i));
                    }
                    listItems = newList;
                }
                listener.onList(listItems);
                listItems = null;
            }
        }
    }

    /**
     * 'l' starts an item of four strings: attribute n at 0, i at 1, t at 2, and the text at 3 from
     * onText; an id equal to the selected id sets hasSelected. 'li' with attributes starts the
     * list, sized by attribute c, or 1 when c is missing or not a number.
     */
    public void onStartTag(String name, Hashtable params) {
        if ((name != null) && (name.compareTo("") != 0)) {
            if (name.compareTo("l") == 0) {
                currentItem = new String[4];
                if ((params != null) && (params.size() > 0)) {
                    Object o = params.get("n");
                    if (o != null) {
                        currentItem[0] = o.toString();
                    }

                    o = params.get("i");
                    if (o != null) {
                        currentItem[1] = o.toString();
                        if (currentItem[1].compareTo(UiHelper.selectedId) == 0) {
                            hasSelected = true;
                        }

                    }

                    o = params.get("t");
                    if (o != null) {
                        currentItem[2] = o.toString();

                    }

                }

            } else if ((name.compareTo("li") == 0) && (params != null) && (params.size() > 0)) {
                int size;
                try {
                    Object o = params.get("c");
                    if (o != null) {
                        size = Integer.parseInt(o.toString());
                    } else {
                        size = 1;
                    }
                } catch (Exception exx) {
                    size = 1;
                }
                listItems = new Vector(size);
            }
        }
    }

    /**
     * Sender loop: while running and while this thread is still ioThread, so a thread replaced by
     * reconnect ends, it takes the first queued packet or waits up to 100 ms for the notify from
     * enqueuePacket. The packet is sent while the queue is locked, and each send marks keep-alive
     * activity.
     */
    public void run() {
        XmlElement packet = null;
        try {
            Thread current = Thread.currentThread();
            while ((this.running) && (current.equals(this.ioThread))) {

                synchronized (this.children) {
                    if (this.children.size() > 0) {
                        packet = (XmlElement) this.children.elementAt(0);
                        this.children.removeElementAt(0);
                    } else {
                        this.children.wait(100);
                    }


                    if (packet != null) {
                        this.socketHandler.sendElement(packet);
                        packet = null;

                        this.keepAlive.markActivity();
                    }
                }
            }
        } catch (OutOfMemoryError oome) {
            // Out of memory is only logged; the session is not marked disconnected.
            MainScreen.logError("TCPConnectionHandler.1");
        } catch (Throwable t1) {
            // the new session empties the queue: the packet goes into it afterwards
            this.streamOwner.getSession().setConnected(false);

            if (packet != null) {
                this.streamOwner.enqueuePacket(packet);
            }
        } finally {
            this.ioThread = null;
        }
    }


    /**
     * Stops the keep-alive and the sender, empties the queue and closes the stream; all flags are
     * cleared when compression was active. Each close is tried on its own, its errors are ignored,
     * and the stream's fields are nulled.
     */
    void disconnect() {
        this.keepAlive.terminate();

        if (this.flagHolder.hasFlag(4)) {
            this.flagHolder.previousChar = 0;
        }

        // Emptying and notifying wakes a sender waiting on the queue, and running false then ends
        // its loop.
        if (this.children != null) {
            synchronized (this.children) {
                this.children.removeAllElements();
                this.children.notify();
            }
        }
        this.running = false;

        if (this.socketHandler != null) {
            XmppStreamConnection sh = this.socketHandler;
            // before the closing tag: the server's answer to it must not count as a lost connection
            sh.disconnected = true;
            try {
                // The closing tag is sent first; dispatcher and parser are stopped afterwards in
                // finally whether or not the send worked.
                sh.send("</stream:stream>");
            } catch (IOException e) {
            } finally {
                if (sh.dispatcher != null) {
                    sh.dispatcher.stop();
                }

                if (sh.xmlParser != null) {
                    sh.xmlParser.active = false;
                }

                sh.disconnected = true;
                try {
                    if (sh.writer != null) {
                        sh.writer.close();
                    }
                } catch (Exception ex) {
                }
                try {
                    if (sh.output != null) {
                        sh.output.close();
                    }
                } catch (Exception ex) {
                }
                try {
                    if (sh.input != null) {
                        sh.input.close();
                    }
                } catch (Exception ex) {
                }
                try {
                    if (sh.socketConnection != null) {
                        ContentScreen connection = sh.socketConnection;
                        if (connection.streamConnection != null) {
                            connection.streamConnection.close();
                        }
                    }
                } catch (Exception ex) {
                }
                sh.xmlParser = null;
                sh.writer = null;
                sh.output = null;
                sh.input = null;
                sh.socketConnection = null;

            }
            this.socketHandler = null;
        }
    }

    /**
     * Replaces the connection: the old one is closed, flags are cleared when compression was
     * active, then a new queue, a new stream and a new sender thread are made. A SecurityException
     * is rethrown as a new one without the original message; other failures report a failed
     * connection.
     */
    void reconnect(String url, int port) {
        try {
            if (this.socketHandler != null) {
                disconnect();
            }

            if (this.flagHolder.hasFlag(4)) {
                this.flagHolder.previousChar = 0;
            }

            // the queue before the stream: the answer to its features may be queued before this returns
            this.children = new Vector();
            this.socketHandler = new XmppStreamConnection(url, port, this.streamOwner);
            this.running = true;

            this.ioThread = new Thread(this);
            this.ioThread.start();

        } catch (Throwable e) {
            if ((e instanceof SecurityException)) {
                throw new SecurityException();
            }
            this.streamOwner.getSession().onConnectionFailed();
        }
    }

    /**
     * Acts on the target set by setTarget, a roster item or a group. group and rosterItem keep
     * their values until clearTarget, and the rosterItem branches are tested first. For a group,
     * active tells whether it is the current group by name.
     */
    public void openTarget() {
        if ((this.target instanceof RosterItem)) {
            this.rosterItem = ((RosterItem) this.target);
            this.rosterItem.setTag(null);
        } else {
            this.group = ((ContactGroup) this.target);

            this.active = ChatMessage.getCurrentGroup() != null && this.group.name.equals(ChatMessage.getCurrentGroup().name);
        }

        // actionMode 1 opens a chat: the contact's chat, the current group's screen, an existing
        // group chat, or a newly joined group. actionMode 2 asks for a message: for a contact with
        // state 1 and pendingItem set, for the current group through screen 7, for any other group
        // through promptGroupMessage.
        switch (actionMode) {
            case 1:
                boolean exists = false;
                ChatState state = MainScreen.getChatState();


                if (this.rosterItem != null) {
                    this.screen.openChat(this.target);
                } else if (this.group != null) {
                    ContactGroup existingGroup = null;
                    if (state != null) {
                        existingGroup = (ContactGroup) ChatState.findChat(this.group.name);
                        if (existingGroup != null) {
                            exists = true;
                        }
                    }
                    if (!this.active) {
                        if (!exists) {
                            ChatMessage.resetGroupState();

                            joinGroup(this.group);
                        } else {
                            this.screen.openGroupChat(existingGroup);
                        }
                    } else {
                        this.screen.showScreen(8, this.currentChar);
                    }
                }
                break;
            case 2:
                if (this.rosterItem != null) {
                    RosterItem ri = this.rosterItem;
                    this.state = 1;
                    pendingItem = ri;

                    this.screen.showTextInput(null, this, ChatMessage.getString((short) 426, ri.getName()), null, 250, TextField.ANY, true, null, null, false);
                } else if (this.group != null) {
                    if (this.active) {
                        this.screen.showScreen(7, this.currentChar);
                    } else {
                        promptGroupMessage(this.group);
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * Command 3: when confirmed, the filtered members of pendingGroup are invited to chatGroup
     * after its chat is opened. Command 4 shows the dialog's input text, or a fallback text when
     * there is none.
     */
    public void onDialogResult(MessageDialog dialog, int commandId) {
        switch (commandId) {
            case 3:
                if (MainScreen.isConfirmed(dialog)) {
                    Vector items = TextWrap.filter(pendingGroup.getMembers(), true, null, true);
                    int size = items.size();
                    String[] jids = new String[size];
                    for (int i = 0; i < size; i++) {
                        jids[i] = ((ContactRef) items.elementAt(i)).jid;
                    }
                    this.screen.openGroupChat(chatGroup);
                    this.screen.showPrevious();

                    MainScreen.inviteToGroup(chatGroup.id, jids);
                }
                break;
            case 4:
                String message = MainScreen.getInputText(dialog);
                if (message == null) {
                    message = ChatMessage.getString((short) 226);
                }
                this.screen.showNotice(message, true, false);


                break;
            default:
                break;
        }
    }

    /**
     * Starts a group chat: remembers the group, listens to the group manager, shows progress and
     * creates chatGroup with id _groupchat_, the account jid, _, the counter and _. For account
     * u@h and counter 0 the id is _groupchat_u@h_0_, and the counter then becomes 1.
     */
    public void joinGroup(ContactGroup item) {
        pendingGroup = item;

        ChatMessage.getGroupManager().setListener(this);
        this.screen.showProgress(79, null, null, ChatMessage.getString((short) 273), this);

        chatGroup = new ContactGroup(item.name);
        StringBuffer id = new StringBuffer(50);
        id.append("_groupchat_");
        id.append(ChatMessage.getAccount().jid);
        id.append("_");
        id.append(groupCounter);
        id.append("_");
        chatGroup.setId(id.toString());

        MainScreen.createGroupChat(chatGroup.id, ChatMessage.getAccount().jid, true, null);
        groupCounter++;
    }


    public static void setSession(ChatMessage session) {
        chatMessage = session;

    }

    /**
     * Places a component at a z-index from -3 to maxZIndex, in slot z+3, so z 6 uses slot 9. The
     * component is detached from its container, laid out when invalid, replaces any layer at that
     * level, and focus is cleared.
     */
    private void insertLayer(Component f, int zIndex) {
        if ((zIndex < -3) || (zIndex > maxZIndex)) {
            throw new IllegalArgumentException(new StringBuffer().append("zindex must be between [-3,").append(maxZIndex).append("].").toString());
        }
        int z = zIndex + 3;

        if (f.parent != null) {
            if ((f.parent instanceof Container)) {
                ((Container) f.parent).remove(f);
            }

            f.parent = null;
        }
        if (!f.valid) {
            f.layout();
        }
        if (this.layers[z] != null) {
            removeLayerAt(zIndex);
        }
        this.layers[z] = f;
        setFocus(null);
        f.repaint();
    }

    /**
     * Clears a layer slot and returns what was there, or null for an empty slot. Focus is cleared
     * when the root of the focused item is that layer.
     */
    private Component removeLayerAt(int zIndex) {
        if ((zIndex < -3) || (zIndex > maxZIndex)) {
            throw new IllegalArgumentException(new StringBuffer().append("zindex must be between [-3,").append(maxZIndex).append("].").toString());
        }
        Component f = this.layers[(zIndex + 3)];
        if (f == null) {
            return null;
        }

        if (this.focusedItem != null) {
            Component iter = this.focusedItem;
            while (iter.parent != null) {
                iter = iter.parent;
            }
            if (iter == f) {
                setFocus(null);
            }
        }
        this.layers[(zIndex + 3)] = null;

        MainScreen.refreshDisplay();
        return f;
    }

    /**
     * Replaces each occurrence of entity by chr. The cut ends at the first copy of the entity's
     * last character from the match on, so the whole entity goes, and the search resumes just
     * after the inserted character. a&lt;b becomes a<b.
     */
    private static String replaceEntity(String str, String entity, char chr) {
        for (int index = str.indexOf(entity); index != -1; index = str.indexOf(entity, index + 1)) {
            str = new StringBuffer().append(str.substring(0, index)).append(chr).append(str.substring(str.indexOf(entity.substring(entity.length() - 1), index) + 1)).toString();
        }

        return str;
    }

    /**
     * Sends registration as a POST of newline-separated key=value lines: s with the session id,
     * un, pw, c with the lower-cased locale, did, then l, pid, cid and e only when they are not
     * blank. The answer comes back to handleResponse as type 3.
     */
    public static void requestRegistration(String username, String password, String email, String locale, RequestListener service) {
        listener = service;
        StringBuffer url = new StringBuffer(100);
        url.append("http://register.");
        url.append(ChatMessage.getDomain());
        url.append("/register");

        StringBuffer body = new StringBuffer(150);
        body.append("s=");
        body.append(sessionId);
        body.append("\nun=");
        body.append(username);
        body.append("\npw=");
        body.append(password);
        body.append("\nc=");
        body.append(locale.toLowerCase());
        body.append("\ndid=MIDP\n");

        if ((UiHelper.getLanguage() != null) && (!UiHelper.getLanguage().trim().equals(""))) {
            body.append("l=");
            body.append(UiHelper.getLanguage());
            body.append("\n");
        }
        if ((Quabedor.getPartnerId() != null) && (!Quabedor.getPartnerId().trim().equals(""))) {
            body.append("pid=");
            body.append(Quabedor.getPartnerId());
            body.append("\n");
        }
        if ((Quabedor.getCampaignId() != null) && (!Quabedor.getCampaignId().trim().equals(""))) {
            body.append("cid=");
            body.append(Quabedor.getCampaignId());
            body.append("\n");
        }
        if ((email != null) && (!email.trim().equals(""))) {
            body.append("e=");
            body.append(email);
            body.append("\n");
        }

        requestUrl = url.toString();
        requestBody = body.toString().getBytes();
        requestType = 3;
        requestMethod = HttpConnection.POST;
        sendRequest();
    }

    /**
     * Asks the init endpoint for a PNG of the given size as type 1; the Session-Id header is
     * requested for this request only.
     */
    public static void requestInit(int width, int height, RequestListener service) {
        listener = service;
        StringBuffer url = new StringBuffer(150);
        url.append("http://register.");
        url.append(ChatMessage.getDomain());
        url.append("/init?w=");
        url.append(width);
        url.append("&h=");
        url.append(height);
        url.append("&f=");
        url.append("png");
        sessionIdRequired = true;
        startRequest(url.toString(), 1);
    }

    /**
     * Requests a password by SMS for the normalized number, as type 2.
     */
    public static void requestPasswordSms(String identity, RequestListener service) {
        listener = service;
        identity = TextWrap.normalizePhone(identity);
        StringBuffer url = new StringBuffer(150);
        url.append("http://");
        url.append("services");
        url.append(".");
        url.append(ChatMessage.getDomain());
        url.append("/dbrequests/retrievePasswordSMS.php?phonenumber=");
        url.append(identity);

        startRequest(url.toString(), 2);
    }

    public static void requestAds(RequestListener service, AdsCallback cs) {
        listener = service;
        StringBuffer url = new StringBuffer(100);
        url.append(AdsController.buildAdUrl());
        startRequest(url.toString(), 8);
    }


    /**
     * Clears the listener whatever service is passed; until another is set, sendRequest sends
     * nothing and handleResponse ignores answers.
     */
    public static void clearListener(RequestListener service) {
        listener = null;
    }

    public static void clearSharedScreen() {
        sharedScreen = null;
    }

    /**
     * Requests the registration version list, as type 6, from the language url plus a fixed
     * version path, with -partner added for the J2ME_PARTNER branch.
     */
    public static void requestRegistrationVersion(RequestListener service) {
        listener = service;

        StringBuffer url = new StringBuffer(100);
        url.append(Quabedor.getLangUrl());
        url.append("1.9.3");

        if (Quabedor.getBranch().equals("J2ME_PARTNER")) {
            url.append("-partner");
        }
        url.append("/");

        startRequest(url.toString(), 6);
    }

    /**
     * Requests update data for version, as type 7, under the same path as the version list.
     */
    public static void requestUpdate(String version, RequestListener service) {
        listener = service;

        StringBuffer url = new StringBuffer(100);
        url.append(Quabedor.getLangUrl());
        url.append("1.9.3");
        if (Quabedor.getBranch().equals("J2ME_PARTNER")) {
            url.append("-partner");
        }
        url.append("/");
        url.append(version);

        startRequest(url.toString(), 7);
    }

    /**
     * Checks for a newer version, as type 9, with brand, branch and model in the query; the main
     * screen becomes the listener and versionRequested is set.
     */
    public static void fetchLatestVersion() {


        StringBuffer url = new StringBuffer(100);
        url.append("http://services.updates.example/dbrequests/vm_latest_version.php?brand=");
        url.append(Quabedor.getDeviceBrand());
        url.append("&branch=");
        url.append(Quabedor.getBranch());
        url.append("&model=");
        url.append(Quabedor.getModel());
        listener = MainScreen.getInstance();
        startRequest(url.toString(), 9);

        versionRequested = true;
    }

    /**
     * Connection role: opens a socket stream to host and port through Connector.
     */
    public ContentScreen(String host, int port) throws IOException {
        StringBuffer addr = new StringBuffer("socket://");
        addr.append(host);
        addr.append(":");
        addr.append(port);
        this.streamConnection = ((StreamConnection) Connector.open(addr.toString()));
    }

    /**
     * Cell role: sets the model and mode 0 with an empty child list.
     */
    public ContentScreen(CellModel model, boolean dropCache) {
        this.children = new Vector();
        this.model = null;

        this.currentChar = 0;
        this.model = model;
        this.children = new Vector();
    }


    public ContentScreen(CellModel m) {
        this.children = new Vector();
        this.model = null;
        this.charCount = 0;
        this.model = m;
        this.children = new Vector();
    }

    /**
     * Form role: method and content type start as get and form-urlencoded; method is then always
     * replaced by the argument, content type only when it is not null. Fields get defaultCommand
     * unless setCommand was called.
     */
    public ContentScreen(ChatMessage session, String url, String method, String contentType) {
        this.method = "get";
        this.contentType = "application/x-www-form-urlencoded";


        this.itemListener = this;

        this.session = session;
        this.url = url;
        this.method = method;
        this.defaultCommand = new FormCommand("form", Command.OK, 1, url, this);


        if (contentType != null) {
            this.contentType = contentType;
        }

        this.children = new Vector();
    }


    private ContentScreen(boolean dropCache, boolean cycle, boolean dependent, boolean persist, boolean includePopup) {
        this.children = new Vector();

        this.children = new Vector();
    }


    public ContentScreen(int type, Vector list) {
        this.children = list;
    }

    /**
     * Sets layout mode 1, a column.
     */
    public ContentScreen(int col) {
        this.currentChar = 1;
    }

    /**
     * Sender role: running from the start, with its keep-alive and an empty instance holding the
     * flag bits.
     */
    private ContentScreen(ServerConnectionController streamOwner) {
        this.running = true;
        this.streamOwner = streamOwner;
        this.keepAlive = new KeepAliveThread(this);
        this.flagHolder = new ContentScreen();
    }


    /**
     * Parser role: events go to metaCallback.
     */
    public ContentScreen(XmlHandler metaCallback) {
        this.currentChar = -1;
        this.previousChar = -1;
        this.handler = metaCallback;
    }


    /**
     * Table role: charCount is the width percentage and previousChar the column count.
     */
    public ContentScreen(int charCount, String contentType, int previousChar, int originalLevel) {
        this.currentChar = -1;
        this.charCount = charCount;
        this.contentType = contentType;
        this.previousChar = previousChar;
    }

    /**
     * Chat action role: bound to the main screen; resets the group counter.
     */
    public ContentScreen(boolean dropCache, boolean cycle) {
        this.currentChar = -1;
        this.screen = MainScreen.getInstance();
        groupCounter = 0;
    }


    /**
     * Delegates to the table constructor with -1 columns; currentChar takes level only when
     * charCount is 3.
     */
    public ContentScreen(int charCount, String kind, int currentLevel, int originalLevel, int level) {
        this(charCount, kind, -1, -1);
        if ((this.charCount == 3) && (this.currentChar == -1)) {
            this.currentChar = level;
        }
    }

    /**
     * Wraps vector as children; currentChar and charCount take the given values.
     */
    public ContentScreen(Vector vector, int currentChar, int charCount) {
        this(-1, vector);
        this.currentChar = currentChar;
        this.charCount = charCount;
    }

    public ContentScreen() {
    }

    public ContentScreen(boolean dropCache, boolean cycle, boolean includePopup) {
    }

    public ContentScreen(boolean dropCache) {
    }

    /**
     * Layer screen role: eleven layer slots, a session created when none is set, and active true
     * when the canvas has no repeat events, which turns on trackKey in the key handlers.
     */
    private ContentScreen(boolean dropCache, boolean cycle, boolean dependent, boolean persist) {
        this.layers = new Component[maxZIndex - -3 + 1];
        if (chatMessage == null) {
            setSession(new ChatMessage(false, false, false, false, false));
        }

        boolean noRepeatEvents = false;
        if (!((Canvas) MainScreen.getCanvas()).hasRepeatEvents()) {
            noRepeatEvents = true;
        }

        this.active = noRepeatEvents;
    }

    /**
     * Builds the request from the static fields; nothing is sent without a listener. The callback
     * is a new instance whose handleResponse reads the static state when the answer arrives.
     * Session-Id is asked for once after requestInit, Set-Cookie always, Accept-Language when a
     * language is set, and User-Agent is sent from microedition.platform when AdsController.status
     * is 1.
     */
    private static void sendRequest() {
        try {
            if (listener != null) {
                HttpRequest request = new HttpRequest();
                request.url = requestUrl;
                request.method = requestMethod;
                request.body = requestBody;
                request.listener = new ContentScreen(false);
                if (sessionIdRequired) {
                    request.expectHeader("Session-Id");
                    sessionIdRequired = false;
                }
                request.expectHeader("Set-Cookie");
                if (UiHelper.getLanguage() != null) {
                    request.setHeader("Accept-Language", UiHelper.getLanguage());
                }
                if (AdsController.status == 1) {
                    request.setHeader("User-Agent", System.getProperty("microedition.platform"));
                }
                ChatMessage.getHttpClient().send(request);
            }
        } catch (OutOfMemoryError e) {
            MainScreen.logError("ChatHTTP");
        }
    }

    // switches the socket streams to compressed ones
    public void startCompression() {
        // Sets flag 4, wraps input and output in zlib streams with partial flushing, replaces the
        // writer only when UTF-8 is enabled, then opens a new stream. Errors while wrapping are
        // ignored and the stream is opened anyway.
        if (this.socketHandler != null) {
            this.streamOwner.onCompressionStarted();
            this.flagHolder.setFlag(4);
            XmppStreamConnection sh = this.socketHandler;
            try {
                DecompressingInputStream in = new DecompressingInputStream(sh.input);
                CompressingOutputStream out = new CompressingOutputStream(sh.output, JZlib.Z_DEFAULT_COMPRESSION);
                out.setFlushMode(JZlib.Z_PARTIAL_FLUSH);
                sh.output = out;
                sh.input = in;
                if (MainScreen.isUtf8Enabled()) {
                    sh.writer = new OutputStreamWriter(sh.output, "UTF-8");
                }
            } catch (Exception e) {
            }
            startConnection();
        }
    }

    /**
     * Opens the stream on the current connection; any failure is reported as a failed connection.
     */
    void startConnection() {
        try {
            if (this.socketHandler != null) {
                this.socketHandler.openStream();
            }
        } catch (Throwable e) {
            this.streamOwner.getSession().onConnectionFailed();
        }
    }

    public void resetTraffic() {
        if (this.socketHandler != null) {
            this.socketHandler.resetCounters();
        }
    }

    public int[] getTraffic() {
        if (this.socketHandler != null) {
            return this.socketHandler.readCounters();
        }
        return null;
    }

    public InputStream getInputStream() {
        if (this.socketHandler != null) {
            return this.socketHandler.input;
        }
        return null;
    }

    static XmppStreamConnection getSocketHandler(ContentScreen screen) {
        return screen.socketHandler;
    }

    public Component getFocusedItem() {
        return this.focusedItem;
    }

    static ServerConnectionController getStreamOwner(ContentScreen screen) {
        return screen.streamOwner;
    }

    public FormCommand getCommand() {
        return this.command;
    }

    public Vector getChildren() {
        return this.children;
    }

    boolean isRunning() {
        return this.running;
    }

    public boolean isActive() {
        return this.active;
    }

    public static void requestRepaint(boolean repaint) {
        pendingRepaint = true;
    }

    public void clearTarget() {
        this.group = null;
        this.rosterItem = null;
    }

    // reports the bytes read so far to the traffic counters
    private void reportTraffic() {
        // With session counters, their slot 1 is added and the counters reset; otherwise charCount
        // is added and zeroed.
        if (this.trafficCounters != null) {
            ChatMessage.addReceivedBytes(this.trafficCounters[1]);
            ChatMessage.resetTrafficCounters();
            this.trafficCounters = null;
            return;
        }
        ChatMessage.addReceivedBytes(this.charCount);
        this.charCount = 0;
    }

    public void stopParsing() {
        this.active = false;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setMode(int mode) {
        this.currentChar = mode;
    }

    public void setCommand(FormCommand command) {
        this.command = command;
    }

    public void setItemListener(ItemCommandListener listener) {
        this.itemListener = listener;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public void addChild(Object o) {
        this.children.addElement(o);
    }

    /**
     * Fields other than type 9 get this form's command, or defaultCommand when none was set, and
     * this as command listener; type 9 is added without them.
     */
    public void addField(FormField field) {
        if (field.type != 9) {
            if (this.command == null) {
                field.setCommand(this.defaultCommand);
            } else {
                field.setCommand(this.command);
            }
            field.setCommandListener(this);
        }
        this.children.addElement(field);
    }

    public ContentScreen getCell(int index) {
        return (ContentScreen) this.children.elementAt(index);
    }

    public Object getItem(int index) {
        return this.children.elementAt(index);
    }

    /**
     * Flag 4 marks active compression, 1 enabled and 2 zlib support; shouldCompress needs both 1
     * and 2.
     */
    public boolean isCompressed() {
        return this.flagHolder.hasFlag(4);
    }

    public boolean isEnabled() {
        return this.flagHolder.hasFlag(1);
    }

    /**
     * Disabling clears only bit 1 and keeps the others.
     */
    public void setEnabled(boolean enabled) {
        if (enabled) {
            this.flagHolder.setFlag(1);
            return;
        }
        this.flagHolder.previousChar &= ~1;
    }

    public void setZlibSupported(boolean supported) {
        if (supported) {
            this.flagHolder.setFlag(2);
            return;
        }
        this.flagHolder.previousChar &= ~2;
    }

    public boolean shouldCompress() {
        return this.flagHolder.hasFlag(1) && this.flagHolder.hasFlag(2);
    }

    public final void setFlag(int flag) {
        this.previousChar |= flag;
    }

    public void parse(InputStreamReader reader) {
        parse(reader, false);
    }

    /**
     * addLayer uses z-index 0, the slot getFourthLayer returns.
     */
    public void addLayer(Component layer) {
        insertLayer(layer, 0);
    }

    /**
     * Asks for a group message; state 2 makes submitText send it to pendingGroup.
     */
    public void promptGroupMessage(ContactGroup group) {
        this.state = 2;
        pendingGroup = group;
        this.screen.showTextInput(null, this, ChatMessage.getString((short) 424, group.name), null, 250, TextField.ANY, true, null, null, ChatMessage.useFullscreenInput());
    }

    public void onCancel(int commandId) {
        this.screen.closeTextInput();
    }

    /**
     * The old focused item loses focus only when it still has it; the new one is stored but not
     * focused here.
     */
    public void setFocus(Component item) {
        if (item != this.focusedItem) {
            if (this.focusedItem != null && this.focusedItem.focused) {
                this.focusedItem.setFocused(false);
            }
            this.focusedItem = item;
        }
    }

    /**
     * A focused non-container gets the key first and keeps it while it stays focused; otherwise
     * the nearest PopupWindow ancestor gets it, and without one the top layer from findTopLayer.
     */
    public void onKeyPressed(int key) {
        if (this.active) {
            trackKey(false, key);
        }
        Component focused = this.focusedItem;
        if (focused != null && focused.focused) {
            if (!(focused instanceof Container)) {
                focused.keyPressed(key);
                if (focused.focused) {
                    return;
                }
            }
            Component parent;
            for (parent = focused.parent; parent != null && !(parent instanceof PopupWindow); parent = parent.parent) {
            }
            if (parent != null) {
                ((PopupWindow) parent).keyPressed(key);
                return;
            }
        }
        Component top = findTopLayer();
        if (top != null) {
            top.keyPressed(key);
        }
    }

    /**
     * Releases go to both the focused item and the top layer.
     */
    public void onKeyReleased(int key) {
        if (this.active) {
            trackKey(true, key);
        }
        if (this.focusedItem != null) {
            this.focusedItem.keyReleased(key);
        }
        Component top = findTopLayer();
        if (top != null) {
            top.keyReleased(key);
        }
    }

    /**
     * Matches chars against the input, raising charCount per character and stopping early when
     * parsing stops or the previous character is end of stream. Without lookBehind each character
     * is read and then compared; with it the current character is compared and the next one read
     * afterwards. Returns false at the first mismatch, leaving that character current.
     */
    private boolean matchChars(char[] chars, boolean lookBehind) throws IOException {
        for (int i = 0; i < chars.length && this.active && this.previousChar != -1; i++) {
            this.previousChar = this.currentChar;
            if (!lookBehind) {
                this.currentChar = this.reader.read();
            }
            this.charCount++;
            if (!lookBehind ? this.currentChar != chars[i] : this.previousChar != chars[i]) {
                return false;
            }
            if (lookBehind) {
                this.currentChar = this.reader.read();
            }
        }
        return true;
    }

    /**
     * Every request started here is a GET.
     */
    private static void startRequest(String url, int type) {
        requestUrl = url;
        requestType = type;
        requestMethod = HttpConnection.GET;
        sendRequest();
    }

    /**
     * Only SecurityException is acted on; other errors are dropped.
     */
    public void onError(Throwable e) {
        if (e instanceof SecurityException) {
            ChatMessage.getInstance().onSecurityError();
        }
    }

    /**
     * Marks every layer invalid so the next paint lays it out for the new size.
     */
    public void sizeChanged(int width, int height) {
        for (int i = this.layers.length - 1; i >= 0; i--) {
            Component layer = this.layers[i];
            if (layer != null) {
                layer.valid = false;
            }
        }
    }

    /**
     * Scans from the second-highest slot down, so the top z-index is never chosen, and returns the
     * highest container or focusable layer.
     */
    private Component findTopLayer() {
        for (int i = this.layers.length - 2; i >= 0; i--) {
            if (this.layers[i] != null && (this.layers[i] instanceof Container || this.layers[i].isFocusable())) {
                return this.layers[i];
            }
        }
        return null;
    }

    /**
     * i - 3 turns each slot back into its z-index.
     */
    public boolean removeAllLayers() {
        for (int i = this.layers.length - 1; i >= 0; i--) {
            removeLayerAt(i - 3);
        }
        return true;
    }

    /**
     * Searches from the top slot; returns true only when the layer was found and removed. A null
     * layer throws NullPointerException.
     */
    public boolean removeLayer(Component layer) {
        if (layer != null) {
            int i = this.layers.length - 1;
            while (i >= 0) {
                if (this.layers[i] != layer) {
                    i--;
                    continue;
                }
                if (removeLayerAt(i - 3) != null) {
                    return true;
                }
                break;
            }
            return false;
        }
        throw new NullPointerException("Cannot remove null component.");
    }

    public static boolean hasPrimary() {
        return primaryScreen != null;
    }

    public static int getGameAction(int key) {
        return ((Canvas) MainScreen.getCanvas()).getGameAction(key);
    }

    public int getCanvasWidth() {

        return ((Displayable) MainScreen.getCanvas()).getWidth();
    }

    public int getCanvasHeight() {

        return ((Displayable) MainScreen.getCanvas()).getHeight();
    }

    /**
     * Lazy singleton built with the five-boolean constructor, which sets only children and has no
     * layer slots.
     */
    public static ContentScreen getPrimaryScreen() {
        if (primaryScreen == null) {
            primaryScreen = new ContentScreen(false, false, false, false, false);
        }
        return primaryScreen;
    }

    /**
     * Lazy singleton with the eleven layer slots; clearSharedScreen drops it, so the next call
     * builds a new one.
     */
    public static ContentScreen getSharedScreen() {
        if (sharedScreen == null) {
            sharedScreen = new ContentScreen(false, false, false, false);
        }
        return sharedScreen;
    }

    /**
     * The first owner passed creates the sender; later owners are ignored.
     */
    public static ContentScreen getInstance(ServerConnectionController owner) {
        if (instance == null) {
            instance = new ContentScreen(owner);
        }
        return instance;
    }

    /**
     * Returns currentChar, then charCount.
     */
    public int[] getCounts() {
        return new int[]{this.currentChar, this.charCount};
    }

    /**
     * Slot 3 is z-index 0, where addLayer puts layers.
     */
    public Component getFourthLayer() {
        return this.layers[3];
    }

    // Adler-32 checksum update
    public static long updateChecksum(long cksum, byte[] buf, int off, int len) {
        // s2 is the running byte sum and s1 the sum of those sums, kept in the low and high
        // halves. Blocks of at most 5552 bytes are summed before reducing modulo 65521, the
        // largest prime below 65536, which keeps the sums from overflowing. Null buf returns 1,
        // the starting value. From 1, the byte 'a' (97) gives s2 98 and s1 98, so 0x00620062.
        if (buf != null) {
            long s1 = cksum >> 16 & 0xFFFF;
            long s2 = cksum & 0xFFFF;
            while (len > 0) {
                int k = len < 5552 ? len : 5552;
                len -= k;
                // Sixteen bytes per round, then the rest of the block one by one.
                while (k >= 16) {
                    s2 += (buf[(off++)] & 0xFF);
                    s1 += s2;
                    s2 += (buf[(off++)] & 0xFF);
                    s1 += s2;
                    s2 += (buf[(off++)] & 0xFF);
                    s1 += s2;
                    s2 += (buf[(off++)] & 0xFF);
                    s1 += s2;
                    s2 += (buf[(off++)] & 0xFF);
                    s1 += s2;
                    s2 += (buf[(off++)] & 0xFF);
                    s1 += s2;
                    s2 += (buf[(off++)] & 0xFF);
                    s1 += s2;
                    s2 += (buf[(off++)] & 0xFF);
                    s1 += s2;
                    s2 += (buf[(off++)] & 0xFF);
                    s1 += s2;
                    s2 += (buf[(off++)] & 0xFF);
                    s1 += s2;
                    s2 += (buf[(off++)] & 0xFF);
                    s1 += s2;
                    s2 += (buf[(off++)] & 0xFF);
                    s1 += s2;
                    s2 += (buf[(off++)] & 0xFF);
                    s1 += s2;
                    s2 += (buf[(off++)] & 0xFF);
                    s1 += s2;
                    s2 += (buf[(off++)] & 0xFF);
                    s1 += s2;
                    s2 += (buf[(off++)] & 0xFF);
                    s1 += s2;
                    k -= 16;
                }
                if (k != 0) {
                    do {
                        s2 += (buf[(off++)] & 0xFF);
                        s1 += s2;
                        k--;
                    } while (k != 0);
                }
                s1 %= 65521L;
                s2 %= 65521L;
            }
            return s1 << 16 | s2;
        }
        return 1L;
    }

    public void onParseError() {
    }

    public void commandAction(Command oCommand, Displayable disp) {
    }

    public void onPacketSent(XmlElement packet) {
    }

    /**
     * Adds a packet and wakes the sender waiting in run.
     */
    void enqueuePacket(XmlElement packet) {
        synchronized (this.children) {
            this.children.addElement(packet);
            this.children.notify();
        }
    }

    /**
     * Tests a bit of previousChar, which serves as the flag set on flagHolder.
     */
    public final boolean hasFlag(int flag) {
        if ((this.previousChar & flag) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Left or right on the open option popup closes it.
     */
    public void onPopupKey(int key, Component source) {
        if (this.popup != null && source == this.popup) {
            getSharedScreen();
            int action = getGameAction(key);
            if (action == Canvas.LEFT || action == Canvas.RIGHT) {
                getSharedScreen().removeLayer(this.popup);
                this.popup = null;
            }
        }
    }

    private void trackKey(boolean pressed, int key) {
        if (pressed) {
            System.currentTimeMillis();
        }
    }

    /**
     * Stores element text in slot 3 of the item being parsed; text outside an item is ignored.
     */
    public void onText(String text) {
        if (currentItem != null && text.compareTo("") != 0) {
            currentItem[3] = text;
        }
    }

    public static void refreshScreen() {
        MainScreen.refreshDisplay();
    }

    /**
     * Sleeps 5 ms; an interruption is ignored.
     */
    private static void pause() {
        try {
            Thread.sleep(5L);
        } catch (Exception exx) {
        }
    }

    public static ChatMessage getEngine() {
        return chatMessage;
    }

    /**
     * Throws any throwable, checked ones included, without wrapping: T is erased, so the cast does
     * nothing at runtime. The RuntimeException return type only lets callers write throw
     * rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
