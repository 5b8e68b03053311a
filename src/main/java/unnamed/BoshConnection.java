package unnamed;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * BOSH (XEP-0124/0206), mode 2: the XMPP session over HTTP POSTs made with ChatMessage's HTTP
 * client. Outgoing elements wait in a queue and leave in one <body> wrapper per request; the server
 * holds one request open to answer with (hold 1), and a new one is posted whenever none is left.
 * An answer's <body> is treated like stream:stream on the socket: the session creation answer
 * (the body carrying the sid) goes to the dispatcher as the session-start block, and every element
 * inside a body goes to it one by one, so they all reach ServerConnectionController.processBlock.
 */
public class BoshConnection implements HttpListener, XmlHandler {

    private static BoshConnection instance = null;

    private ServerConnectionController session;
    private String url;
    private boolean open;
    private String sid;
    private long rid;
    // requests the server lets the client have open at once
    private int requests;
    private boolean restart;
    private Vector queue = new Vector();
    private Vector inFlight = new Vector();
    private DataBlockDispatcher dispatcher;
    private XmlElement currentElement;
    private boolean terminated;
    private Object parsing = new Object();

    private BoshConnection(ServerConnectionController session) {
        this.session = session;
    }

    public static BoshConnection getInstance(ServerConnectionController session) {
        if (instance == null) {
            instance = new BoshConnection(session);
        }
        return instance;
    }

    /** Ends any previous session and posts the session creation request to url. */
    public void connect(String host, String url) {
        close();
        synchronized (this) {
            this.url = url;
            sid = null;
            requests = 1;
            restart = false;
            queue.removeAllElements();
            inFlight.removeAllElements();
            rid = (new Random().nextInt() & 0x3fffffff) + 1;
            open = true;
            dispatcher = new DataBlockDispatcher(session);
            post(" content='text/xml; charset=utf-8' hold='1' to='" + ChatMessage.serverDomain() + "' route='xmpp:"
                    + host + ":5222' ver='1.6' wait='60' xml:lang='en' xmpp:version='1.0'"
                    + " xmlns:xmpp='urn:xmpp:xbosh'", "");
        }
    }

    /** The stream restart after SASL success. */
    public void startStream() {
        synchronized (this) {
            restart = true;
        }
        pump();
    }

    /** Terminates the session at the server, with what is still queued. */
    public synchronized void closeStream() {
        if (open) {
            open = false;
            inFlight.removeAllElements();
            if (sid != null) {
                post(" type='terminate'", takeQueue());
            }
        }
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        closeStream();
        if (dispatcher != null) {
            dispatcher.stop();
        }
    }

    public void send(XmlElement element) {
        synchronized (this) {
            queue.addElement(element);
        }
        pump();
    }

    /** Posts the restart, the queued elements, or an empty body so that one request stays open. */
    private synchronized void pump() {
        if (!open || sid == null) {
            return;
        }
        if (restart && inFlight.size() < requests) {
            restart = false;
            post(" to='" + ChatMessage.serverDomain() + "' xml:lang='en' xmpp:restart='true'"
                    + " xmlns:xmpp='urn:xmpp:xbosh'", "");
        }
        if (inFlight.isEmpty() || (!queue.isEmpty() && inFlight.size() < requests)) {
            post("", takeQueue());
        }
    }

    private String takeQueue() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < queue.size(); i++) {
            XmlElement element = (XmlElement) queue.elementAt(i);
            // inside <body> a stanza without its own namespace would be in the httpbind one
            if (element.getAttribute("xmlns") == null) {
                element.setAttribute("xmlns", "jabber:client");
            }
            sb.append(element.toString());
        }
        queue.removeAllElements();
        return sb.toString();
    }

    private void post(String attributes, String payload) {
        StringBuffer sb = new StringBuffer("<body rid='");
        sb.append(rid++).append('\'');
        if (sid != null) {
            sb.append(" sid='").append(sid).append('\'');
        }
        sb.append(attributes).append(" xmlns='http://jabber.org/protocol/httpbind'");
        if (payload.length() == 0) {
            sb.append("/>");
        } else {
            sb.append('>').append(payload).append("</body>");
        }
        HttpRequest request = new HttpRequest();
        request.url = url;
        request.method = HttpConnection.POST;
        try {
            request.body = sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            request.body = sb.toString().getBytes();
        }
        request.setHeader("Content-Type", "text/xml; charset=utf-8");
        request.listener = this;
        inFlight.addElement(request);
        ChatMessage.getHttpClient().send(request);
    }

    /** Answers of this session are parsed; a failed or terminating one ends the session. */
    public void handleResponse(HttpRequest request, ChatMessage response) {
        boolean current;
        synchronized (this) {
            current = inFlight.removeElement(request) && open;
        }
        boolean ok = response.statusCode == HttpConnection.HTTP_OK;
        if (current && ok) {
            synchronized (parsing) {
                terminated = false;
                currentElement = null;
                try {
                    new ContentScreen(this).parse(new InputStreamReader(response.inputStream, "UTF-8"));
                } catch (Exception e) {
                    terminated = true;
                }
                ok = !terminated;
            }
        }
        response.close();
        if (current) {
            if (ok) {
                pump();
            } else {
                fail();
            }
        }
    }

    public void onError(Throwable throwable) {
        fail();
    }

    /** The session is lost: the session listener goes on as after a lost socket. */
    private void fail() {
        synchronized (this) {
            if (!open) {
                return;
            }
            open = false;
            inFlight.removeAllElements();
        }
        dispatcher.stop();
        session.onDisconnected();
    }

    public void onStartTag(String name, Hashtable attributes) {
        if (name.equals("body") && currentElement == null) {
            XmlElement body = new XmlElement(name, null, attributes);
            if ("terminate".equals(body.getAttribute("type"))) {
                terminated = true;
            } else if (sid == null && body.getAttribute("sid") != null) {
                synchronized (this) {
                    sid = body.getAttribute("sid");
                    requests = TextWrap.parseInt(body.getAttribute("requests"), 2);
                }
                dispatcher.enqueue(body);
            }
        } else {
            currentElement = XmppStreamConnection.createElement(name, currentElement, attributes);
        }
    }

    public void onEndTag(String name) {
        if (currentElement != null) {
            XmlElement parent = currentElement.getParent();
            if (parent == null) {
                dispatcher.enqueue(currentElement);
            } else {
                parent.addChild(currentElement);
            }
            currentElement = parent;
        }
    }

    public void onText(String text) {
        if (currentElement != null) {
            currentElement.setText(text);
        }
    }

    public void onParseError() {
        terminated = true;
    }
}
