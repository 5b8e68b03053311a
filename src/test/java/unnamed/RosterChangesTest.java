/*
 * Sends stanzas to alice's logged-in session from separate XMPP clients through prosody, and once
 * from a local socket acting as the server. Each test then waits for the effect on the program's
 * contact list, alert text, account or phonebook. login, which ModelTest also uses, starts the
 * emulator and retries the TCP login, while named, toProgram and Emulator.await are the shared
 * tools for sending and polling. The last two tests also read private fields of MainScreen and
 * TransactionManager by reflection, to time a repeated request and to put the transaction worker
 * into known states.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** ServerConnectionController's roster, notice and phonebook branches, fed through prosody; TransactionManager. */
public class RosterChangesTest {

    /**
     * The opening tag of a roster item exchange payload; each use closes it with </x>.
     */
    static final String RX = "<x xmlns='http://jabber.org/protocol/rosterx'>";

    /** Alice logged in over TCP. */
    static void login() throws Exception {
        Emulator.start();
        ServerConnectionController scc = XmppLoginTest.session();
        // Makes up to three attempts, each one resetting the connection, selecting mode 1, logging
        // in and waiting; the loop ends once alice is logged in with mode 1, and the assert fails
        // if three attempts were not enough.
        for (int i = 0; i < 3 && !(ChatMessage.isLoggedIn() && scc.getConnectionMode() == 1); i++) {
            scc.resetConnection();
            scc.setMode(1);
            ChatMessage.login("alice", "alice-secret");
            Emulator.await(ChatMessage::isLoggedIn);
        }
        assertTrue(ChatMessage.isLoggedIn());
    }

    static boolean named(String user, String name) {
        ContactRef ref = ChatMessage.findContact(user + "@chat.example");
        // A null name asks whether the contact is absent; otherwise the contact must exist with
        // exactly that name.
        return name == null ? ref == null : ref != null && name.equals(ref.getName());
    }

    static void toProgram(XmppPeer peer, String stanza, String body) throws Exception {
        // The opening part may carry attributes, as in "message type='error'", and the closing tag
        // keeps only the first word, giving </message>.
        peer.send("<" + stanza + " to='" + ChatMessage.getOwnJid() + "'>" + body + "</" + stanza.split(" ")[0] + ">");
    }

    @Test
    public void rosterPushAddsRenamesAndRemovesAContact() throws Exception {
        login();
        // A second alice connection sends roster sets to the server, which pushes each change to
        // the program's session; one template gives add with a name, rename and removal.
        XmppPeer alice = new XmppPeer("alice", "alice-secret");
        try {
            String q = "<iq type='set' id='r%d'><query xmlns='jabber:iq:roster'><item jid='carol@chat.example' %s/></query></iq>";
            alice.send(String.format(q, 1, "name='Carol'"));
            assertTrue(Emulator.await(() -> named("carol", "Carol")));
            alice.send(String.format(q, 2, "name='Caroline'"));
            assertTrue(Emulator.await(() -> named("carol", "Caroline")));
            alice.send(String.format(q, 3, "subscription='remove'"));
            assertTrue(Emulator.await(() -> named("carol", null)));
        } finally {
            alice.close();
        }
    }

    /** A service not in the list adds, renames (message, IQ); a contact adds, deletes (through prosody). */
    @Test
    public void itemExchangeFromAServiceAndFromAContact() throws Exception {
        login();
        // A socket on a free port plays the server for an XmppStreamConnection that uses the
        // session. The stream carries a message and an IQ from gw.chat.example: the first adds
        // erin and the second renames her, so only the final name Erin G is awaited.
        ServerSocket server = new ServerSocket(0);
        XmppStreamConnection feed = new XmppStreamConnection("127.0.0.1", server.getLocalPort(),
                XmppLoginTest.session());
        Socket socket = server.accept();
        OutputStream out = socket.getOutputStream();
        out.write(("<stream:stream xmlns='jabber:client' from='chat.example'><message from='gw.chat.example'>" + RX
                + "<item jid='erin@chat.example' name='Erin'/></x></message>"
                + "<iq type='set' id='x1' from='gw.chat.example'>" + RX
                + "<item action='modify' jid='erin@chat.example' name='Erin G'/></x></iq>").getBytes("UTF-8"));
        out.flush();
        assertTrue(Emulator.await(() -> named("erin", "Erin G")));
        feed.disconnected = true;
        socket.close();
        server.close();
        MainScreen.updateContact("erin@chat.example", null, 4, null);

        XmppPeer bob = new XmppPeer("bob", "bob-secret");
        try {
            // The same item exchange from the contact bob, this time through prosody, adds dave
            // and then deletes him.
            toProgram(bob, "message", RX + "<item jid='dave@chat.example' name='Dave'/></x>");
            assertTrue(Emulator.await(() -> named("dave", "Dave")));
            toProgram(bob, "message", RX + "<item action='delete' jid='dave@chat.example'/></x>");
            assertTrue(Emulator.await(() -> named("dave", null)));
        } finally {
            bob.close();
        }
    }

    /** Name update, error 406/modify/not-acceptable dropped, other errors, notice, alert, account update. */
    @Test
    public void messageKindsFromBobShowTheirEffect() throws Exception {
        login();
        XmppPeer bob = new XmppPeer("bob", "bob-secret");
        XmppPeer alice = new XmppPeer("alice", "alice-secret");
        String name = "<name-update xmlns='urn:quabedor:name-update'>%s</name-update>";
        String error = "<body>%s</body><error code='%s' type='modify'><%s xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error>";
        try {
            toProgram(bob, "message", String.format(name, "Bobby"));
            assertTrue(Emulator.await(() -> named("bob", "Bobby")));

            // The 406 error is sent first and a name update after it. Stanzas from one sender
            // arrive in order, so seeing "Bob" proves the error was handled, and the e406 check
            // then shows it raised no alert, unlike the 400 error that follows.
            toProgram(bob, "message type='error'", String.format(error, "e406", "406", "not-acceptable"));
            toProgram(bob, "message", String.format(name, "Bob"));
            assertTrue(Emulator.await(() -> named("bob", "Bob")));
            assertNotEquals("e406", XmppLoginTest.alertText());
            toProgram(bob, "message type='error'", String.format(error, "e400", "400", "bad-request"));
            assertTrue(Emulator.await(() -> "e400".equals(XmppLoginTest.alertText())));

            toProgram(bob, "message", "<body>n1</body><notice xmlns='urn:quabedor:notice'/>");
            assertTrue(Emulator.await(() -> "n1".equals(XmppLoginTest.alertText())));
            toProgram(bob, "message", "<body>a1</body><alert xmlns='urn:quabedor:alert'/>");
            assertTrue(Emulator.await(() -> "a1".equals(XmppLoginTest.alertText())));

            // alice stores a nickname in her vCard and waits for the server's reply before bob
            // sends the account update, after which the program's display name must become Ally.
            alice.send("<iq type='set' id='v1'><vCard xmlns='vcard-temp'><NICKNAME>Ally</NICKNAME></vCard></iq>");
            assertTrue(alice.waitFor("v1") != null);
            toProgram(bob, "message", "<account-update xmlns='urn:quabedor:account-update'/>");
            assertTrue(Emulator.await(() -> "Ally".equals(ChatMessage.getAccount().displayName)));
        } finally {
            bob.close();
            alice.close();
            // Puts the canvas back over whatever alert the messages left open.
            MainScreen.getDisplay().setCurrent((Displayable) MainScreen.getCanvas());
        }
    }

    /**
     * pb sets and stores guids, event 1 asks again 10 s later; a phonebookroster with a bad guid is
     * dropped, a good one is one transaction adding the new contact, cleared by the answer.
     */
    @Test
    public void phonebookSyncAndPhonebookRosterTransaction() throws Exception {
        login();
        MainScreen.getDisplay().setCurrent((Displayable) MainScreen.getCanvas());
        // Stores one phonebook entry and reloads it. The answer names the entry by its hashCode in
        // attribute l, and the reload after g='77' shows that the guid was stored.
        ChatMessage.savePhonebook(new ContactRef[] { new ContactRef("+100", "Frank P", null) });
        MainScreen.resetPhonebookSync();
        ContactRef entry = MainScreen.getPhonebookEntries()[0];
        int ids = ids();
        long start = System.currentTimeMillis();
        XmppPeer peer = new XmppPeer("bob", "bob-secret");
        try {
            toProgram(peer, "iq type='result' id='pb1'",
                    "<pb xmlns='urn:quabedor:pb'><e l='" + entry.hashCode() + "' g='77'/></pb>");
            assertTrue(Emulator.await(() -> entry.guid == 77));
            peer.close();
            MainScreen.resetPhonebookSync();
            assertEquals(77, MainScreen.getPhonebookEntries()[0].guid);
            long t;
            // A change in idCounter is taken as the program's next request; it must come between
            // 9.5 s and 15 s after start, and the loop gives up at 15 s.
            while ((t = System.currentTimeMillis() - start) < 15000 && ids() == ids) {
                Thread.sleep(50);
            }
            assertTrue(t >= 9500 && t < 15000);

            peer = new XmppPeer("alice", "alice-secret");
            String contact = "<contact guid='%s'><entry><jid>%s@chat.example</jid></entry></contact>";
            String roster = "<phonebookroster xmlns='urn:quabedor:phonebookroster'>%s</phonebookroster>";
            // pr1 has the non-numeric guid "x", and gina must never appear. pr2 matches guid 77 to
            // the stored entry, so frank is added under the phonebook name Frank P. Once the
            // transaction has ended, frank is removed from the roster to clean up.
            toProgram(peer, "iq type='result' id='pr1'", String.format(roster, String.format(contact, "x", "gina")));
            toProgram(peer, "iq type='result' id='pr2'", String.format(roster, String.format(contact, "77", "frank")
                    + String.format(contact, "5", "bob")));
            assertTrue(Emulator.await(() -> named("frank", "Frank P")));
            assertTrue(Emulator.await(() -> !TransactionManager.getInstance().isInProgress()));
            assertTrue(named("gina", null));
            peer.send("<iq type='set' id='rm'><query xmlns='jabber:iq:roster'>"
                    + "<item jid='frank@chat.example' subscription='remove'/></query></iq>");
            assertTrue(Emulator.await(() -> named("frank", null)));
        } finally {
            peer.close();
            // Empties the stored phonebook again so that later tests start without entries.
            ChatMessage.savePhonebook(new ContactRef[0]);
            MainScreen.resetPhonebookSync();
        }
    }

    static int ids() throws Exception {
        // Reads MainScreen's private static idCounter, whose change the phonebook test uses as the
        // sign of a new request.
        Field f = MainScreen.class.getDeclaredField("idCounter");
        f.setAccessible(true);
        return f.getInt(null);
    }

    /**
     * Opens a private field of TransactionManager; workerRunning wraps reflection errors as
     * unchecked so that it can be used inside an await condition.
     */
    static Field field(String name) throws Exception {
        Field f = TransactionManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static boolean workerRunning() {
        try {
            return field("running").getBoolean(TransactionManager.getInstance());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void transactionManagerHoldsCodesOutsideLoginAndClearsThreeAndFiveOnlyAfterConfirm() throws Exception {
        login();
        MainScreen.getDisplay().setCurrent((Displayable) MainScreen.getCanvas());
        // The worker is stopped first. For each code, the test waits until it is idle and enqueues
        // one entry. After 150 ms the entry must still be queued with no transaction in progress,
        // and the queue is then emptied and the worker stopped for the next code.
        TransactionManager.getInstance().interrupt();
        Vector queue = (Vector) field("queue").get(null);
        for (int code : new int[] { 0, 2, 5, 6, 7, 10, 11, 12 }) {
            assertTrue(Emulator.await(() -> !workerRunning()));
            TransactionManager.getInstance().enqueue("held", 0, code);
            Thread.sleep(150);
            assertEquals("code " + code, 1, queue.size());
            assertFalse(TransactionManager.getInstance().isInProgress());
            queue.removeAllElements();
            TransactionManager.getInstance().interrupt();
        }
        // an entry whose dispatch throws does not stop the worker: the entry behind it goes too
        queue.addElement(new Object[] { "no roster result", "0", "3" });
        queue.addElement(new Object[] { "next", "0", "9" });
        TransactionManager.getInstance().run();
        assertTrue(queue.isEmpty());
        TransactionManager tm = TransactionManager.getInstance();
        for (int code : new int[] { 3, 5 }) {
            // State 1, the code and an unconfirmed flag are set by reflection: tryClear refuses
            // until confirm with the same code returns true, and only then clears the transaction.
            field("state").setInt(tm, 1);
            field("currentCode").setInt(tm, code);
            field("confirmed").setBoolean(tm, false);
            assertFalse(tm.tryClear());
            assertTrue(tm.confirm(code));
            assertTrue(tm.tryClear());
            assertFalse(tm.isInProgress());
        }
    }
}
