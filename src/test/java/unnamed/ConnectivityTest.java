/*
 * Drives the emulated client through its static singletons (MainScreen, ChatMessage and the
 * controller from scc()) and checks outcomes by polling with Emulator.await, because responses,
 * logins and stanzas arrive on the client's own threads. The far side is a local HttpServer, a raw
 * ServerSocket, prosody, or an XmppPeer for bob. Tests that change the connection mode, the
 * network info or the socket end in a finally block calling login(1), so the next test starts from
 * a TCP session however this one ended.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quabedor.controller.datatypes.RosterItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The HTTP client, BOSH, zlib and the connectivity probe; each test leaves alice logged in over TCP. */
public class ConnectivityTest {

    /**
     * Looked up on every call rather than kept in a field; the probe test compares the listener
     * the probe registers with this lookup.
     */
    static ServerConnectionController scc() {
        return ServerConnectionController.getInstance(MainScreen.getInstance(), ChatMessage.getInstance());
    }

    /** A new session in the given mode (1 TCP, 2 BOSH), as after a fresh start with that network type. */
    static void login(int mode) throws Exception {
        Emulator.start();
        // Reset, then mode, then login, so the session that login opens uses the requested mode;
        // the await gives up after about five seconds and the assertion fails the test.
        scc().resetConnection();
        scc().setMode(mode);
        ChatMessage.login("alice", "alice-secret");
        assertTrue(Emulator.await(ChatMessage::isLoggedIn));
    }

    /**
     * Reads byte by byte to end of stream, so it returns only once the sender closes the body or
     * connection.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            out.write(c);
        }
        return out.toByteArray();
    }

    /**
     * Stops when the text read ends with the marker, or at end of stream with what was read, so a
     * missing marker fails the caller's assertion instead of looping. Each byte becomes one char,
     * enough for the ASCII markers used here.
     */
    static String readUntil(InputStream in, String end) throws IOException {
        StringBuilder sb = new StringBuilder();
        while (!sb.toString().endsWith(end)) {
            int c = in.read();
            if (c == -1) {
                break;
            }
            sb.append((char) c);
        }
        return sb.toString();
    }

    /**
     * Listener for one request; the fields are volatile because the client's callbacks write them
     * while the test thread polls them in send.
     */
    static final class Capture implements HttpListener {
        volatile ChatMessage response;
        volatile String body;
        volatile Throwable error;

        public void handleResponse(HttpRequest request, ChatMessage r) {
            try {
                // Body is read and the response closed before response is set, so once send sees
                // response non-null the body is already there; a read failure leaves body null.
                body = new String(readAll(r.inputStream), "UTF-8");
            } catch (IOException e) {
            }
            r.close();
            response = r;
        }

        public void onError(Throwable t) {
            error = t;
        }
    }

    static Capture send(String url, String method, String body, String language) throws Exception {
        HttpRequest request = new HttpRequest();
        request.url = url;
        request.method = method;
        request.body = body == null ? null : body.getBytes("UTF-8");
        // Only headers named here come back on the response: the first test reads Session-Id but
        // gets null for X-Other.
        request.expectHeader("Session-Id");
        if (language != null) {
            request.setHeader("Accept-Language", language);
        }
        Capture c = new Capture();
        request.listener = c;
        ChatMessage.getHttpClient().send(request);
        assertTrue(Emulator.await(() -> c.response != null || c.error != null));
        return c;
    }

    @Test
    public void httpGetPostAndErrorsReachTheListener() throws Exception {
        Emulator.start();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            // Echoes method, Accept-Language and body joined by spaces: a GET with language fa and
            // no body gives "GET fa " with a trailing space, and a POST without the header gives
            // "null" in its place.
            byte[] out = (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Accept-Language") + " "
                    + new String(readAll(ex.getRequestBody()), "UTF-8")).getBytes("UTF-8");
            ex.getResponseHeaders().add("Session-Id", "s-1");
            ex.getResponseHeaders().add("X-Other", "o");
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/fail") ? 500 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        try {
            Capture get = send(base + "/ok", "GET", null, "fa");
            assertEquals(200, get.response.statusCode);
            assertEquals("GET fa ", get.body);
            assertEquals("s-1", get.response.getHeader("Session-Id"));
            assertNull(get.response.getHeader("X-Other"));

            Capture post = send(base + "/ok", "POST", "un=alice", null);
            assertEquals("POST null un=alice", post.body);

            Capture fail = send(base + "/fail", "GET", null, null);
            // A 500 status still reaches handleResponse, not onError.
            assertNull(fail.error);
            assertEquals(500, fail.response.statusCode);
        } finally {
            http.stop(0);
        }
        // Binding port 0 and closing the socket leaves a port with nothing listening, so the
        // request cannot connect and the failure reaches onError.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertNotNull(send("http://127.0.0.1:" + closed.getLocalPort() + "/", "GET", null, null).error);
    }

    /** The JAD's network type 2 path: alice logs in through prosody's /http-bind and talks with bob. */
    @Test
    public void loginAndMessageOverBosh() throws Exception {
        Emulator.start();
        XmppPeer bob = new XmppPeer("bob", "bob-secret");
        try {
            bob.presence();
            login(2);
            assertEquals(2, scc().getConnectionMode());
            MainScreen.sendChatMessage(bob.jid, "over bosh");
            String got = bob.waitFor("over bosh");
            assertTrue(got, got.indexOf("<body>over bosh</body>") != -1);
            bob.send("<message type='chat' id='bosh-1' to='" + ChatMessage.getOwnJid() + "'><body>hi alice</body></message>");
            String receipt = bob.waitFor("<received");
            assertNotNull(receipt);
            assertTrue(receipt, receipt.indexOf("bosh-1") != -1);
            RosterItem item = ChatMessage.findContact("bob@chat.example").rosterItem;
            // The text can be checked only once the chat screen exists and lists bob's roster
            // item, hence the three checks in one condition.
            assertTrue("the text arrives", Emulator.await(() -> MainScreen.getChatState() != null
                    && MainScreen.getChatState().chatView.getEntries().contains(item) && ChatTest.texts(item).indexOf("|hi alice|") != -1));
            // a stream error ends the BOSH session at the server: the session listener logs in again over BOSH
            MainScreen.deliverElement(new XmlElement("unknown-element"));
            // Both waits are needed: the first sees the session drop, the second the new login,
            // which must again use BOSH.
            assertTrue(Emulator.await(() -> !ChatMessage.isLoggedIn()));
            assertTrue(Emulator.await(ChatMessage::isLoggedIn));
            assertEquals(2, scc().getConnectionMode());
        } finally {
            bob.close();
            login(1);
        }
    }

    /**
     * A server answering <compressed/> (single quotes, as servers write it): the socket streams switch
     * once, one compressed stream header follows (a second plain one would break the inflater), and
     * stanzas go both ways deflated.
     */
    @Test
    public void zlibRoundTripThroughStartCompression() throws Exception {
        Emulator.start();
        // the TCP handler always dials port 5222; prosody holds it on 127.0.0.1 only
        ServerSocket server = new ServerSocket(5222, 1, InetAddress.getByName("127.0.0.2"));
        Socket peer = null;
        try {
            scc().resetConnection();
            scc().setMode(1);
            // Bob is put in the roster and marked online so the presence below, which must turn
            // him AWAY, is a visible change.
            ChatMessage.getRoster().setContacts(new ContactRef[] { new ContactRef("bob@chat.example", "Bob", null) });
            ContactRef bob = ChatMessage.findContact("bob@chat.example");
            bob.status = ContactRef.ONLINE;
            MainScreen.getConnectionHandler().reconnect("127.0.0.2", 5222);
            peer = server.accept();
            // The five-second timeout makes a stalled read throw instead of hanging the test.
            peer.setSoTimeout(5000);
            InputStream raw = peer.getInputStream();
            assertTrue(readUntil(raw, "version='1.0'>").indexOf("<stream:stream") != -1);
            OutputStream out = peer.getOutputStream();
            // The server's header and <compressed/> go out in one write; everything after it, both
            // ways, is deflated.
            out.write(("<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
                    + " from='chat.example' version='1.0'><compressed xmlns='http://jabber.org/protocol/compress'/>")
                    .getBytes("UTF-8"));
            out.flush();
            InputStream zin = new InflaterInputStream(raw);
            // The first inflated bytes must be the restarted stream header, XML declaration
            // included.
            assertTrue(readUntil(zin, "version='1.0'>").startsWith("<?xml version='1.0'?><stream:stream "));
            assertTrue(MainScreen.getConnectionHandler().isCompressed());

            // syncFlush true makes flush() emit the pending presence as a complete deflate block,
            // so the client can inflate it while the stream stays open.
            DeflaterOutputStream zout = new DeflaterOutputStream(out, true);
            zout.write("<presence from='bob@chat.example/z'><show>away</show></presence>".getBytes("UTF-8"));
            zout.flush();
            assertTrue(Emulator.await(() -> bob.status == ContactRef.AWAY));
            MainScreen.deliverElement(MainScreen.createMessage("bob@chat.example", "zipped", 2));
            assertTrue(readUntil(zin, "</message>").indexOf("<body>zipped</body>") != -1);
        } finally {
            login(1);
            if (peer != null) {
                peer.close();
            }
            server.close();
        }
    }

    /**
     * The probe reconnects over TCP, tears that connection down and ends in onModeChange(true); the mode
     * it saved is restored by resolveMode once, and only for a type-4 network.
     */
    @Test
    public void probeEndsInModeChangeAndType4RestoresItsModeOnce() throws Exception {
        login(1);
        // Cleared so the await below can see the probe set it again.
        ChatMessage.modeChecked = false;
        scc().startKeepAlive();
        assertTrue(Emulator.await(() -> ChatMessage.modeChecked));
        assertSame(scc(), scc().getListener());
        // The network info is changed in place, so its type and subtype are saved for the finally
        // block.
        NetworkInfo ni = ChatMessage.getNetworkInfo();
        int type = ni.type;
        int subtype = ni.subtype;
        try {
            scc().setMode(-1);
            ni.type = 2;
            // Type 2 gives 2 and leaves the saved mode unused, as the two type-4 calls then show.
            assertEquals(2, scc().resolveMode());
            ni.type = 4;
            ni.subtype = 2;
            // With type 4 the first call returns 1, the mode saved when the probe ran over TCP,
            // and the next returns 2, so the saved mode is used only once.
            assertEquals(1, scc().resolveMode());
            assertEquals(2, scc().resolveMode());
        } finally {
            ni.type = type;
            ni.subtype = subtype;
            login(1);
        }
    }
}
