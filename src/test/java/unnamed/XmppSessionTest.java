/*
 * Runs the program's XMPP session over TCP against the local server, with alice logged in through
 * ChatMessage and bob driven as a raw XmppPeer. The tests run in name order and share one session:
 * loggedIn reuses it or logs in. Some tests break the connection, rewrite private fields or
 * redirect the server, and then restore what they changed. The last test logs in again so a
 * session is up afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The XMPP session over TCP against the local prosody, alice logged in by the program, bob a raw peer. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class XmppSessionTest {

    /**
     * Reuses a session left by an earlier test and logs in only if none is seen within await's
     * wait.
     */
    static void loggedIn() throws Exception {
        Emulator.start();
        if (!Emulator.await(ChatMessage::isLoggedIn)) {
            ChatMessage.login("alice", "alice-secret");
            assertTrue(Emulator.await(ChatMessage::isLoggedIn));
        }
    }

    @Test
    public void a_pingAndDiscoInfoAreAnswered() throws Exception {
        loggedIn();
        XmppPeer bob = new XmppPeer("bob", "bob-secret");
        try {
            // Addressing alice's full JID makes the server route the iq to the program, which must
            // reply with a result.
            bob.send("<iq type='get' id='ping-1' to='" + ChatMessage.getOwnJid() + "'><ping xmlns='urn:xmpp:ping'/></iq>");
            assertTrue(String.valueOf(bob.waitFor("ping-1")).indexOf("result") != -1);
            bob.send("<iq type='get' id='disco-1' to='" + ChatMessage.getOwnJid()
                    + "'><query xmlns='http://jabber.org/protocol/disco#info'/></iq>");
            String info = String.valueOf(bob.waitFor("disco-1"));
            // The disco#info reply must be a result and list the quabedor-ack feature string.
            assertTrue(info, info.indexOf("result") != -1 && info.indexOf("quabedor-ack") != -1);
        } finally {
            bob.close();
        }
    }

    @Test
    public void b_bobsPresenceChangesHisStatus() throws Exception {
        loggedIn();
        // The contact is looked up once, and the awaits watch its status field change in place.
        final ContactRef bobRef = ChatMessage.findContact("bob@chat.example");
        XmppPeer bob = new XmppPeer("bob", "bob-secret");
        bob.presence();
        assertTrue(Emulator.await(() -> bobRef.status == ContactRef.ONLINE));
        bob.send("<presence><show>away</show></presence>");
        assertTrue(Emulator.await(() -> bobRef.status == ContactRef.AWAY));
        bob.close();
        // Closing bob's stream is expected to turn the contact OFFLINE.
        assertTrue(Emulator.await(() -> bobRef.status == ContactRef.OFFLINE));
    }

    static boolean pinging() {
        // Takes any thread with KeepAliveThread anywhere in its stack as a sign the keep-alive is
        // running.
        for (StackTraceElement[] s : Thread.getAllStackTraces().values()) {
            for (int i = 0; i < s.length; i++) {
                if (s[i].getClassName().equals("unnamed.KeepAliveThread")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A reader failure, an end of stream from the server and a writer failure each lead to a new login; traffic keeps counting. */
    @Test
    public void c_droppedConnectionIsReestablished() throws Exception {
        loggedIn();
        assertTrue(pinging());
        int[] traffic = ChatMessage.getTraffic();
        // The same array is read again after the reconnections, so both counters must grow in
        // place.
        int sent = traffic[0], received = traffic[1];
        assertTrue(sent > 0 && received > 0);
        XmppPeer bob = new XmppPeer("bob", "bob-secret");
        bob.presence();
        for (int k = 0; k < 3; k++) {
            XmppStreamConnection old = ContentScreen.getSocketHandler(MainScreen.getConnectionHandler());
            if (k == 0) {
                // Case 0 closes the input under the reader, case 1 makes the server end the
                // stream, and case 2 swaps in a writer that throws so the next send fails.
                old.input.close();
            } else if (k == 1) {
                old.send("</stream:stream>");
            } else {
                old.writer = new OutputStreamWriter(new OutputStream() {
                    public void write(int b) throws IOException {
                        throw new IOException("broken");
                    }
                });
                MainScreen.sendChatMessage("bob@chat.example", "written as the link broke");
            }
            // Each break must first be seen as a logout, then as a new login with a new stream
            // connection and a running keep-alive.
            assertTrue(Emulator.await(() -> !ChatMessage.isLoggedIn()));
            assertTrue(Emulator.await(ChatMessage::isLoggedIn));
            assertNotSame(old, ContentScreen.getSocketHandler(MainScreen.getConnectionHandler()));
            assertTrue(Emulator.await(XmppSessionTest::pinging));
        }
        assertTrue(traffic[0] > sent && traffic[1] > received);
        // The message written while the writer was broken must still reach bob.
        assertNotNull("the message whose write failed is sent again", bob.waitFor("written as the link broke"));
        bob.close();

        // a packet dispatched while no phase flag is set waits in the queue for the new session
        ServerConnectionController scc = XmppLoginTest.session();
        Field f = ServerConnectionController.class.getDeclaredField("pendingQueue");
        f.setAccessible(true);
        // The field holds the live Vector, so its size can be read after handleEvent and polled
        // until the new session empties it.
        Vector<?> queue = (Vector<?>) f.get(scc);
        scc.resetState();
        scc.handleEvent(1);
        assertEquals(1, queue.size());
        assertTrue(Emulator.await(() -> ChatMessage.isLoggedIn() && queue.isEmpty()));
    }

    /** RFC 2831's example; a challenge's realm and nonce go into the response; rspauth gets an empty one. */
    @Test
    public void d_digestMd5MatchesRfc2831() {
        // In order: username, realm, password, nonce and cnonce. The digest-uri is imap/ plus the
        // realm, and the expected hash checks digest.
        String[] a = { "chris", "elwood.innosoft.com", "secret", "OA6MG9tEQGm2hh", "OA6MHXh6VqTrRk" };
        assertEquals("d388dad90d4bbd760a152321f2143af7", ChatMessage.digest(a[0], a[1], a[2], a[3], a[4], "imap/" + a[1]));
        // A server challenge built from the same realm and nonce, base64-encoded as sent on the
        // wire.
        String challenge = "realm=\"" + a[1] + "\",nonce=\"" + a[3] + "\",qop=\"auth\",algorithm=md5-sess,charset=utf-8";
        String response = new String(ChatMessage.unbase64(ChatMessage.digestResponse(ChatMessage.base64(challenge.getBytes()),
                a[0], a[2], a[4])));
        // The reply must begin with username, realm and nonce in that order and carry the hash for
        // digest-uri xmpp/chat.example.
        assertTrue(response, response.startsWith("username=\"chris\",realm=\"" + a[1] + "\",nonce=\"" + a[3] + "\",")
                && response.indexOf(",response=" + ChatMessage.digest(a[0], a[1], a[2], a[3], a[4], "xmpp/chat.example") + ",") != -1);
        // A challenge holding only rspauth, the server's final proof, gets an empty answer.
        assertEquals("", ChatMessage.digestResponse(ChatMessage.base64("rspauth=ea40f60335c427b5527b84dbabcdfffd".getBytes()), "x", "y", "z"));
    }

    /** Sets a private field; returns its value before. */
    static Object set(Object target, Class<?> c, String field, Object value) throws Exception {
        // A null target works for static fields, and setAccessible allows private ones.
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        Object old = f.get(target);
        f.set(target, value);
        return old;
    }

    @Test
    public void e_resolveModeFollowsTheNetworkType() throws Exception {
        loggedIn();
        ServerConnectionController scc = XmppLoginTest.session();
        int mode = scc.getConnectionMode();
        // Each row is network type, subtype and expected mode. For example, {4, 2, 2} gives mode
        // 2, while {4, 3, 1} gives mode 1.
        int[][] cases = { { 1, 0, 1 }, { 2, 0, 2 }, { 4, 1, 1 }, { 4, 2, 2 }, { 4, 3, 1 }, { 3, 0, 1 } };
        try {
            for (int i = 0; i < cases.length; i++) {
                set(null, ChatMessage.class, "networkInfo", new NetworkInfo(cases[i][0], cases[i][1]));
                // The mode is reset to -1 before each case, so every case starts from the same
                // mode.
                scc.setMode(-1);
                assertEquals("type " + cases[i][0] + "/" + cases[i][1], cases[i][2], scc.resolveMode());
            }
            // a type-4 network restores the mode saved by a worked probe, once; other types ignore it
            scc.setMode(2);
            // With mode 2, applyModeChange(true) stands for the worked probe whose mode is saved.
            scc.applyModeChange(true);
            scc.setMode(-1);
            set(null, ChatMessage.class, "networkInfo", new NetworkInfo(1, 0));
            assertEquals(1, scc.resolveMode());
            set(null, ChatMessage.class, "networkInfo", new NetworkInfo(4, 1));
            // The first type-4 call returns the saved 2. The second returns 1, the usual result
            // for subtype 1.
            assertEquals(2, scc.resolveMode());
            assertEquals(1, scc.resolveMode());
        } finally {
            set(null, ChatMessage.class, "networkInfo", null);
            // The mode and network info are restored so later tests see the session as it was.
            scc.setMode(mode);
        }
    }

    /**
     * Read by the hurry thread and cleared by the test's finally block.
     */
    static volatile boolean hurrying;

    /** Interrupts the connection managers' waits, until hurrying is cleared, so that their rounds run at once. */
    static void hurry() {
        hurrying = true;
        Thread t = new Thread(() -> {
            while (hurrying) {
                for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                    StackTraceElement[] s = e.getValue();
                    // Any thread whose top frame is sleep, called from a class ending in
                    // onnectionManager, is interrupted.
                    if (s.length > 1 && s[0].getMethodName().equals("sleep") && s[1].getClassName().endsWith("onnectionManager")) {
                        e.getKey().interrupt();
                    }
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException x) {
                }
            }
        });
        // Daemon, so the scanner never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /** Takes each connection (TCP or BOSH) and closes it 40 ms later, after the manager's call returned; counts the streams. */
    static int[] refusingServer(final ServerSocket server) {
        final int[] count = new int[1];
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    byte[] b = new byte[256];
                    // Only a first read starting with <?xml, a TCP stream header, is counted, so
                    // BOSH HTTP requests are not. A read returning -1 yields an empty string
                    // through Math.max.
                    if (new String(b, 0, Math.max(0, s.getInputStream().read(b))).startsWith("<?xml")) {
                        count[0]++;
                    }
                    Thread.sleep(40);
                    s.close();
                }
            } catch (Exception e) {
            }
        }).start();
        return count;
    }

    /** Initial connect gives up after 3 rounds (one TCP attempt each), reconnection after 10; the user is told. */
    @Test
    public void f_managersGiveUpAfterTheirRounds() throws Exception {
        loggedIn();
        ServerConnectionController scc = XmppLoginTest.session();
        // A separate loopback address gives the refusing server its own port 5222.
        ServerSocket server = new ServerSocket(5222, 10, java.net.InetAddress.getByName("127.0.0.3"));
        hurry();
        // The host and BOSH URL are redirected to the refusing server, and the old values are kept
        // for the finally block.
        Object host = set(scc, ServerConnectionController.class, "serverHost", "127.0.0.3");
        Object url = set(scc, ServerConnectionController.class, "boshUrl", "http://127.0.0.3:5222/http-bind");
        try {
            // The current session is dropped so the next login has to connect through the
            // redirected host.
            scc.resetConnection();
            XmppLoginTest.dismissAlert();
            int[] attempts = refusingServer(server);
            ChatMessage.login("alice", "alice-secret");
            assertTrue(Emulator.await(() -> "1".equals(XmppLoginTest.alertText())));
            XmppLoginTest.dismissAlert();
            assertEquals(3, attempts[0]);

            attempts[0] = 0;
            scc.startSession(false);
            Emulator.Condition told = () -> "7".equals(XmppLoginTest.alertText());
            // await is tried twice because ten reconnection rounds may outlast one wait.
            assertTrue(Emulator.await(told) || Emulator.await(told));
            XmppLoginTest.dismissAlert();
            assertEquals(10, attempts[0]);
        } finally {
            hurrying = false;
            server.close();
            set(scc, ServerConnectionController.class, "serverHost", host);
            set(scc, ServerConnectionController.class, "boshUrl", url);
        }
        // Logging in again with the real host restores a session for any test that follows.
        ChatMessage.login("alice", "alice-secret");
        assertTrue(Emulator.await(ChatMessage::isLoggedIn));
    }
}
