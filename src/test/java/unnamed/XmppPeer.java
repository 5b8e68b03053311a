package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * A second XMPP client for tests: a raw socket to the local prosody (127.0.0.1:5222) that logs in
 * with PLAIN, binds resource "peer" and opens a session. Incoming top-level stanzas are collected
 * by a reader thread; waitFor takes the first one that contains a text.
 */
public final class XmppPeer {

    /** The full JID bound by the server. */
    public final String jid;

    private final Socket socket;
    private final OutputStream out;
    private final List<String> stanzas = new ArrayList<String>();
    private volatile boolean closed;

    public XmppPeer(String user, String pass) throws IOException {
        socket = new Socket("127.0.0.1", 5222);
        out = socket.getOutputStream();
        Thread reader = new Thread(new Runnable() {
            public void run() {
                read();
            }
        }, "XmppPeer-" + user);
        reader.setDaemon(true);
        reader.start();
        openStream();
        must(waitFor("<mechanisms"));
        String plain = Base64.getEncoder().encodeToString(("\0" + user + "\0" + pass).getBytes("UTF-8"));
        send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + plain + "</auth>");
        must(waitFor("<success"));
        openStream();
        must(waitFor("<bind"));
        send("<iq type='set' id='peer-bind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'>"
                + "<resource>peer</resource></bind></iq>");
        String bound = must(waitFor("peer-bind"));
        jid = bound.substring(bound.indexOf("<jid>") + 5, bound.indexOf("</jid>"));
        send("<iq type='set' id='peer-session'><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq>");
        must(waitFor("peer-session"));
    }

    private void openStream() throws IOException {
        send("<?xml version='1.0'?><stream:stream to='chat.example' xmlns='jabber:client'"
                + " xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
    }

    private String must(String stanza) throws IOException {
        if (stanza == null) {
            close();
            throw new IOException("XmppPeer: no answer from the server");
        }
        return stanza;
    }

    public void send(String xml) throws IOException {
        synchronized (out) {
            out.write(xml.getBytes("UTF-8"));
            out.flush();
        }
    }

    /** Available presence. */
    public void presence() throws IOException {
        send("<presence/>");
    }

    /** The first received stanza holding the text (removed from the received ones), or null after 10 s. */
    public String waitFor(String substring) {
        long end = System.currentTimeMillis() + 10000;
        synchronized (stanzas) {
            while (true) {
                for (int i = 0; i < stanzas.size(); i++) {
                    if (stanzas.get(i).indexOf(substring) != -1) {
                        return stanzas.remove(i);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0 || closed) {
                    return null;
                }
                try {
                    stanzas.wait(left);
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }
    }

    public void close() {
        closed = true;
        try {
            send("</stream:stream>");
        } catch (IOException e) {
        }
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    /** Splits the stream into top-level stanzas by tag depth; the stream header is depth 0. */
    private void read() {
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        try {
            Reader in = new InputStreamReader(socket.getInputStream(), "UTF-8");
            int c;
            while ((c = in.read()) != -1) {
                if (c != '<') {
                    if (depth > 0) {
                        sb.append((char) c);
                    }
                    continue;
                }
                StringBuilder tag = new StringBuilder("<");
                while ((c = in.read()) != -1 && c != '>') {
                    tag.append((char) c);
                }
                tag.append('>');
                String t = tag.toString();
                if (t.startsWith("<?") || t.startsWith("<stream:stream")) {
                    continue;
                }
                sb.append(t);
                if (t.startsWith("</")) {
                    depth--;
                } else if (!t.endsWith("/>")) {
                    depth++;
                }
                if (depth <= 0) {
                    depth = 0;
                    synchronized (stanzas) {
                        stanzas.add(sb.toString());
                        stanzas.notifyAll();
                    }
                    sb.setLength(0);
                }
            }
        } catch (IOException e) {
        } finally {
            closed = true;
            synchronized (stanzas) {
                stanzas.notifyAll();
            }
        }
    }
}
