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
 * A second XMPP client for tests: a raw socket to the local prosody that logs in with PLAIN, binds
 * resource "peer" and opens a session. A reader thread splits what arrives into top-level stanzas.
 */
public final class XmppPeer {

    /** The full JID bound by the server. */
    public final String jid;
    /**
     * The socket connects when the instance is created, before the constructor body runs.
     */
    private final Socket socket = new Socket("127.0.0.1", 5222);
    private final OutputStream out = socket.getOutputStream();
    /**
     * Stanzas not yet claimed, guarded by the list's own monitor. The reader adds and notifies,
     * and waitFor removes.
     */
    private final List<String> stanzas = new ArrayList<String>();
    /**
     * Volatile because it is set by the reader thread or close and read inside waitFor.
     */
    private volatile boolean closed;

    public XmppPeer(String user, String pass) throws IOException {
        // The reader starts before the first send so no server reply can arrive unread.
        Thread reader = new Thread(this::read);
        reader.setDaemon(true);
        reader.start();
        String header = "<?xml version='1.0'?><stream:stream to='chat.example' xmlns='jabber:client'"
                + " xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";
        send(header);
        must("<mechanisms");
        send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
                + Base64.getEncoder().encodeToString(("\0" + user + "\0" + pass).getBytes("UTF-8")) + "</auth>");
        must("<success");
        // After SASL success the stream is opened again with the same header, as the protocol
        // requires.
        send(header);
        must("<bind");
        send("<iq type='set' id='peer-bind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>peer</resource></bind></iq>");
        String bound = must("peer-bind");
        // The bound JID is cut from between <jid> and </jid> in the bind result.
        jid = bound.substring(bound.indexOf("<jid>") + 5, bound.indexOf("</jid>"));
        send("<iq type='set' id='peer-session'><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq>");
        must("peer-session");
    }

    /**
     * Closes the connection before throwing, so the reader thread ends too.
     */
    private String must(String substring) throws IOException {
        String stanza = waitFor(substring);
        if (stanza == null) {
            close();
            throw new IOException("XmppPeer: no " + substring + " from the server");
        }
        return stanza;
    }

    public void send(String xml) throws IOException {
        // Locking the stream keeps sends from different threads from interleaving their bytes.
        synchronized (out) {
            out.write(xml.getBytes("UTF-8"));
            out.flush();
        }
    }

    /** Available presence. */
    public void presence() throws IOException {
        send("<presence/>");
    }

    /** The first received stanza holding the text (taken from the received ones), or null after 10 s. */
    public String waitFor(String substring) {
        // The 10 s deadline covers the whole wait, not each wakeup. Stanzas already buffered are
        // searched before any waiting.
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
                    // An interrupt is reported like a timeout, as null.
                    return null;
                }
            }
        }
    }

    public void close() {
        try {
            // Sends the stream end before closing. An IOException is ignored, and closed is set
            // either way.
            send("</stream:stream>");
            socket.close();
        } catch (IOException e) {
        }
        closed = true;
    }

    /** Splits the stream by tag depth; the stream header and <?xml?> are skipped. */
    private void read() {
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        try {
            Reader in = new InputStreamReader(socket.getInputStream(), "UTF-8");
            for (int c = in.read(); c != -1; c = in.read()) {
                // Text between tags is kept as part of the current stanza.
                if (c != '<') {
                    sb.append((char) c);
                    continue;
                }
                StringBuilder tag = new StringBuilder("<");
                while ((c = in.read()) != -1 && c != '>') {
                    tag.append((char) c);
                }
                String t = tag.append('>').toString();
                // The XML declaration and the stream header are skipped. The stream element stays
                // open, so counting it would keep the depth above zero for the whole session.
                if (t.startsWith("<?") || t.startsWith("<stream:stream")) {
                    continue;
                }
                sb.append(t);
                // An opening tag adds 1, a closing tag subtracts 1 and a self-closing tag adds 0.
                // For example, <iq><bind/></iq> goes 1, 1, 0, and a lone <presence/> completes at
                // 0.
                depth += t.startsWith("</") ? -1 : t.endsWith("/>") ? 0 : 1;
                // A closing </stream:stream> drives the depth to -1. It is reset to 0 and emitted
                // as a stanza of its own.
                if (depth <= 0) {
                    depth = 0;
                    synchronized (stanzas) {
                        // trim drops whitespace that arrived between stanzas.
                        stanzas.add(sb.toString().trim());
                        stanzas.notifyAll();
                    }
                    sb.setLength(0);
                }
            }
        } catch (IOException e) {
        }
        // Waking waiters on end of stream lets waitFor return null at once instead of waiting out
        // its deadline.
        closed = true;
        synchronized (stanzas) {
            stanzas.notifyAll();
        }
    }
}
