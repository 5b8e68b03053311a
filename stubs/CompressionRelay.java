/*
 * Stand-in for a server with XEP-0138 stream compression: a zlib-compressing relay in front of
 * prosody, for trying the program's compression. Not part of the MIDlet; it exists because
 * Debian's prosody offers no stream compression. Plain Java SE, no dependencies.
 *
 *   java stubs/CompressionRelay.java <listen address> <prosody host> <prosody port>
 *   e.g. java stubs/CompressionRelay.java 127.0.0.2 127.0.0.1 5222
 *
 * The client's port is fixed at 5222, so the relay listens on port 5222 of another loopback
 * address (on Linux all of 127.0.0.0/8 is loopback) and prints "listening on ADDRESS:5222".
 * Each client gets its own prosody connection and a thread pair. Until compression starts, bytes
 * pass unchanged both ways, except that a zlib offer is put into prosody's <stream:features>.
 * The client's zlib <compress/> request is not forwarded: the relay answers <compressed/>, drops
 * that prosody connection and opens a fresh one for the restarted stream, then inflates what the
 * client sends and deflates (with a sync flush after each read) what prosody sends. Closing
 * either side closes both.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class CompressionRelay {

    static final String FEATURES_END = "</stream:features>";
    static final String OFFER = "<compression xmlns='http://jabber.org/features/compress'><method>zlib</method></compression>";
    static final String ANSWER = "<compressed xmlns='http://jabber.org/protocol/compress'/>";
    static final Pattern REQUEST = Pattern.compile("<compress\\s+xmlns\\s*=\\s*(['\"])http://jabber\\.org/protocol/compress\\1\\s*>"
            + "\\s*<method>\\s*zlib\\s*</method>\\s*</compress>");

    private final Socket client;
    private final String host;
    private final int port;
    private volatile Socket server; // the current prosody connection

    CompressionRelay(Socket client, String host, int port) {
        this.client = client;
        this.host = host;
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java stubs/CompressionRelay.java <listen address> <prosody host> <prosody port>");
            System.exit(2);
        }
        ServerSocket listener = new ServerSocket(5222, 50, InetAddress.getByName(args[0]));
        System.out.println("listening on " + args[0] + ":5222");
        while (true) {
            Socket client = listener.accept();
            try {
                new CompressionRelay(client, args[1], Integer.parseInt(args[2])).start();
            } catch (IOException e) {
                System.out.println("cannot reach prosody: " + e);
                client.close();
            }
        }
    }

    void start() throws IOException {
        Socket s = server = new Socket(host, port);
        System.out.println(client.getRemoteSocketAddress() + " connected");
        new Thread(() -> fromServer(s, false)).start();
        new Thread(this::fromClient).start();
    }

    /** Client to prosody: plain until the zlib request, inflated after it. */
    void fromClient() {
        try {
            InputStream in = client.getInputStream();
            byte[] buf = new byte[8192], out = new byte[16384];
            Inflater inflater = null;
            String held = "";
            for (int n; (n = in.read(buf)) > 0; ) {
                OutputStream toServer = server.getOutputStream();
                if (inflater != null) {
                    inflater.setInput(buf, 0, n);
                    for (int k; (k = inflater.inflate(out)) > 0; ) {
                        toServer.write(out, 0, k);
                    }
                    toServer.flush();
                    continue;
                }
                String text = held + new String(buf, 0, n, ISO_8859_1);
                Matcher m = REQUEST.matcher(text);
                if (m.find()) { // the client waits for the answer, so nothing follows the request
                    toServer.write(text.substring(0, m.start()).getBytes(ISO_8859_1));
                    startCompression();
                    inflater = new Inflater();
                    continue;
                }
                int start = text.indexOf("<compress"); // hold back what may become a request
                int keep = start >= 0 ? text.length() - start : partial(text, "<compress");
                toServer.write(text.substring(0, text.length() - keep).getBytes(ISO_8859_1));
                held = text.substring(text.length() - keep);
            }
        } catch (IOException | DataFormatException e) {
        }
        closeAll();
    }

    /** Prosody to client: the zlib offer put into the features, or everything deflated. */
    void fromServer(Socket s, boolean compress) {
        try {
            InputStream in = s.getInputStream();
            byte[] buf = new byte[8192], out = new byte[16384];
            Deflater deflater = new Deflater();
            String held = "";
            for (int n; (n = in.read(buf)) > 0; ) {
                if (compress) {
                    deflater.setInput(buf, 0, n);
                    int k;
                    do {
                        k = deflater.deflate(out, 0, out.length, Deflater.SYNC_FLUSH);
                        toClient(s, out, k);
                    } while (k == out.length);
                    continue;
                }
                String text = held + new String(buf, 0, n, ISO_8859_1);
                int keep = partial(text, FEATURES_END); // hold back a part of the end tag
                byte[] b = text.substring(0, text.length() - keep).replace(FEATURES_END, OFFER + FEATURES_END).getBytes(ISO_8859_1);
                toClient(s, b, b.length);
                held = text.substring(text.length() - keep);
            }
        } catch (IOException e) {
        }
        if (s == server) {
            closeAll();
        }
    }

    /** Answers the request and moves to a fresh prosody connection for the restarted stream. */
    synchronized void startCompression() throws IOException {
        Socket old = server;
        Socket s = server = new Socket(host, port); // set first, so the old reader goes quietly
        old.close();
        client.getOutputStream().write(ANSWER.getBytes(ISO_8859_1));
        client.getOutputStream().flush();
        System.out.println(client.getRemoteSocketAddress() + " compressed with zlib");
        new Thread(() -> fromServer(s, true)).start();
    }

    /** Writes to the client what came from prosody connection s, unless s has been replaced. */
    synchronized void toClient(Socket s, byte[] b, int len) throws IOException {
        if (s == server && len > 0) {
            client.getOutputStream().write(b, 0, len);
            client.getOutputStream().flush();
        }
    }

    /** The length of the longest end of text that begins tag (but is not the whole tag). */
    static int partial(String text, String tag) {
        for (int k = Math.min(tag.length() - 1, text.length()); k > 0; k--) {
            if (text.endsWith(tag.substring(0, k))) {
                return k;
            }
        }
        return 0;
    }

    void closeAll() {
        try {
            if (!client.isClosed()) {
                System.out.println(client.getRemoteSocketAddress() + " closed");
            }
            client.close();
            server.close();
        } catch (IOException e) {
        }
    }
}
