package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quabedor.controller.datatypes.RosterItem;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.microemu.device.DeviceFactory;
import org.microemu.device.InputMethod;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Chats between alice (the program) and bob (XmppPeer) through prosody, seen in alice's ChatView. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {

    private static XmppPeer bob;
    private static ContactRef bobRef;
    private static RosterItem bobItem;

    @BeforeClass
    public static void login() throws Exception {
        Emulator.start();
        if (!ChatMessage.isLoggedIn()) {
            ChatMessage.login("alice", "alice-secret");
        }
        assertTrue(Emulator.await(() -> ChatMessage.isLoggedIn()));
        bob = new XmppPeer("bob", "bob-secret");
        bob.presence();
        bobRef = ChatMessage.findContact("bob@chat.example");
        assertTrue(Emulator.await(() -> bobRef.status == ContactRef.ONLINE));
        bobItem = bobRef.rosterItem != null ? bobRef.rosterItem : new RosterItem(bobRef);
    }

    @AfterClass
    public static void end() {
        bob.close();
        MainScreen.getDisplay().setCurrent((Displayable) MainScreen.getCanvas());
    }

    @Test
    public void a_aliceAndBobExchangeMessages() throws Exception {
        open(bobItem, 1);
        ChatState chat = MainScreen.getChatState();
        assertSame(chat, MainScreen.getTopScreen());
        chat.submitText("hello bob");
        String sent = bob.waitFor("hello bob");
        assertTrue(sent.contains("<active") && sent.contains("urn:xmpp:receipts"));
        Vector lines = lines(bobItem);
        ContentScreen flag = (ContentScreen) ((ChatMessage) lines.elementAt(lines.size() - 2)).parts.elementAt(0);
        assertEquals(ChatMessage.getFlag(1), flag.previousChar);
        String id = attr(sent, "id");
        bob.send("<message to='alice@chat.example' id='" + id + "'><received xmlns='urn:xmpp:receipts' id='" + id + "'/></message>");
        assertTrue(Emulator.await(() -> flag.previousChar == ChatMessage.getFlag(3)));

        StringBuffer text = new StringBuffer("hi alice");
        for (int i = 0; i < 30; i++) {
            text.append(" lorem ipsum");
        }
        bob.send("<message to='alice@chat.example' type='chat'><composing xmlns='http://jabber.org/protocol/chatstates'/></message>");
        assertTrue(Emulator.await(() -> texts(bobItem).indexOf("|\u0005STATE\u0006") != -1));
        bob.send("<message to='alice@chat.example' type='chat' id='b1'><body>" + text + "</body></message>");
        assertTrue(bob.waitFor("'b1'").contains("<received"));
        assertTrue(Emulator.await(() -> texts(bobItem).indexOf("hi alice lorem") != -1));
        assertTrue("typing notice replaced", texts(bobItem).indexOf("STATE") == -1);
        String[] shown = texts(bobItem).split("\\|");
        assertFalse("wrapped", shown[shown.length - 1].startsWith("hi alice"));
        Recorder g = new Recorder();
        chat.paint(g);
        assertTrue(g.drawn.indexOf("|555|") != -1 && g.drawn.indexOf("|hello bob|") != -1);
        assertTrue(g.drawn.indexOf("|Bob|") != -1 && g.drawn.indexOf("|hi alice lorem") != -1);
        assertTrue(Pattern.compile("\\|\\d\\d:\\d\\d\\|").matcher(g.drawn).find());

        bob.send("<message to='alice@chat.example'><body>plain one</body></message>");
        assertTrue("a normal message is shown", Emulator.await(() -> texts(bobItem).indexOf("|plain one|") != -1));
        g = new Recorder();
        chat.paint(g);
        assertTrue("the newest line stands above the ad bar",
                g.bottom <= DisplayScreen.getScreenHeight() - AdsController.barHeight);
    }

    @Test
    public void b_groupMessageReachesMembersAndEmptyTextIsNotSent() throws Exception {
        ContactGroup mates = new ContactGroup("Mates");
        mates.addContact(bobRef);
        ContentScreen cs = open(mates, 2);
        assertTrue(Emulator.await(() -> MainScreen.getDisplay().getCurrent() instanceof TextBox));
        cs.submitText("");
        assertTrue(Emulator.await(() -> MainScreen.getDisplay().getCurrent() == MainScreen.getCanvas()));
        assertFalse("nothing sent", alertShows("425"));
        cs.submitText("to every member");
        assertTrue("sent", alertShows("425"));
        assertTrue(bob.waitFor("to every member").contains("type='chat'"));
    }

    @Test
    public void c_groupChatWithSwitchingAndNotices() throws Exception {
        ContactGroup friends = new ContactGroup("Friends");
        friends.addContact(bobRef);
        open(friends, 1);
        assertTrue(Emulator.await(() -> MainScreen.getDisplay().getCurrent() instanceof Form));
        MainScreen.getInstance().commandAction(MainScreen.OK, MainScreen.getDisplay().getCurrent());
        assertSame("the confirmed group chat is shown", MainScreen.getChatState(), MainScreen.getTopScreen());
        String room = attr(bob.waitFor("<invite"), "from");
        assertTrue(room.endsWith("@conference.chat.example"));
        bob.send("<presence to='" + room + "/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        assertNotNull(bob.waitFor("code='110'"));
        ChatState chat = MainScreen.getChatState();
        Object group = chat.chatView.getSelectedItem();
        assertTrue(group instanceof ContactGroup);

        bob.send("<message to='" + room + "' type='groupchat'><body>hi group</body></message>");
        assertTrue(Emulator.await(() -> texts(group).indexOf("|hi group|") != -1));
        chat.submitText("hello group");
        assertNotNull(bob.waitFor("hello group"));
        bob.send("<message to='" + room + "' type='groupchat'><body>after echo</body></message>");
        assertTrue(Emulator.await(() -> texts(group).indexOf("|after echo|") != -1));
        String t = texts(group);
        assertEquals("own echo skipped", t.indexOf("|hello group|"), t.lastIndexOf("|hello group|"));

        bob.send("<message to='alice@chat.example' type='chat'><body>psst</body></message>");
        assertTrue(Emulator.await(() -> texts(group).indexOf("|\u0005OTHER\u0006") != -1));
        chat.keyPressed(-3, Canvas.LEFT);
        assertSame(bobItem, chat.chatView.getSelectedItem());
        assertTrue(texts(bobItem).indexOf("|psst|") != -1);
        chat.keyPressed(-4, Canvas.RIGHT);
        assertSame(group, chat.chatView.getSelectedItem());
        assertFalse(texts(group).indexOf("OTHER") != -1);
    }

    @Test
    public void d_errorMessage406Class3Condition5IsDroppedOthersShown() {
        ServerConnectionController scc = ServerConnectionController.getInstance(MainScreen.getInstance(), ChatMessage.getInstance());
        scc.processBlock(error("406", "modify", "not-acceptable", "dropped error"));
        assertFalse(alertShows("dropped error"));
        scc.processBlock(error("406", "cancel", "not-acceptable", "shown error"));
        assertTrue(alertShows("shown error"));
        scc.processBlock(error(null, "cancel", "item-not-found", "error without code"));
        assertTrue(alertShows("error without code"));
    }

    @Test
    public void e_afterOneMessageTheTextInputTakesNoKeys() throws Exception {
        MainScreen.getDisplay().setCurrent((Displayable) MainScreen.getCanvas());
        open(bobItem, 2);
        assertTrue(Emulator.await(() -> MainScreen.getDisplay().getCurrent() instanceof TextBox));
        TextBox box = (TextBox) MainScreen.getDisplay().getCurrent();
        box.setString("one message");
        MainScreen.getInstance().commandAction(MainScreen.OK, box);
        assertNotNull(bob.waitFor("one message"));
        assertTrue(Emulator.await(() -> alertShows("425")));
        assertTrue("the input was hidden", Emulator.await(
                () -> DeviceFactory.getDevice().getInputMethod().getInputMode() == InputMethod.INPUT_NONE));
    }

    @Test
    public void f_unreadContactIsMarkedInTheListUntilItsChatIsOpened() throws Exception {
        MainScreen.getInstance().showContacts();
        bob.send("<message to='alice@chat.example' type='chat'><body>while away</body></message>");
        assertTrue(Emulator.await(() -> texts(bobItem).indexOf("|while away|") != -1));
        Recorder g = new Recorder();
        MainScreen.getTopScreen().paint(g);
        assertTrue(g.drawn.indexOf("|* Bob|") != -1);
        open(bobItem, 1);
        MainScreen.getTopScreen().paint(new Recorder());
        MainScreen.getInstance().showContacts();
        g = new Recorder();
        MainScreen.getTopScreen().paint(g);
        assertTrue(g.drawn.indexOf("|Bob|") != -1);
    }

    @Test
    public void g_aMessageAfterTheLastChatIsClosedGetsItsConversationSelected() throws Exception {
        open(bobItem, 1);
        ChatState chat = MainScreen.getChatState();
        while (chat.chatView.getEntries().size() > 0) {
            chat.keyPressed(Canvas.KEY_POUND, 0);
        }
        bob.send("<message to='alice@chat.example' type='chat'><body>after closing</body></message>");
        assertTrue(Emulator.await(() -> chat.chatView.getEntries().contains(bobItem) && texts(bobItem).indexOf("|after closing|") != -1));
        assertSame(bobItem, chat.chatView.getSelectedItem());
    }

    private static ContentScreen open(Object target, int mode) {
        ContentScreen cs = new ContentScreen(false, false);
        cs.clearTarget();
        cs.setTarget(target);
        ContentScreen.actionMode = mode;
        cs.openTarget();
        return cs;
    }

    private static MessageElement error(String code, String type, String condition, String body) {
        MessageElement m = new MessageElement("alice@chat.example", body);
        m.setAttribute("from", "bob@chat.example/peer");
        m.setMessageType(5);
        XmlElement error = new XmlElement("error");
        error.setAttribute("code", code);
        error.setAttribute("type", type);
        error.addChild(new XmlElement(condition));
        m.addChild(error);
        return m;
    }

    private static boolean alertShows(String text) {
        Displayable d = MainScreen.getDisplay().getCurrent();
        return d instanceof Alert && text.equals(((Alert) d).getString());
    }

    private static String attr(String stanza, String name) {
        Matcher m = Pattern.compile(" " + name + "=['\"]([^'\"]*)").matcher(stanza);
        assertTrue(stanza, m.find());
        return m.group(1);
    }

    /** The lines of a conversation in alice's ChatView. */
    private static Vector lines(Object item) throws Exception {
        ChatView view = MainScreen.getChatState().chatView;
        Field f = ChatView.class.getDeclaredField("messageLists");
        f.setAccessible(true);
        return (Vector) ((Vector) f.get(view)).elementAt(view.getEntries().indexOf(item));
    }

    /** The line texts, each followed by "|". */
    static String texts(Object item) {
        try {
            StringBuffer sb = new StringBuffer("|");
            Vector lines = lines(item);
            for (int i = 0; i < lines.size(); i++) {
                sb.append(((ChatMessage) lines.elementAt(i)).text).append('|');
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Records the strings painted. */
    private static final class Recorder extends Graphics2 {
        final StringBuffer drawn = new StringBuffer("|");

        Recorder() {
            super(Image.createImage(240, 320).getGraphics());
        }

        int bottom;
        Font font = Font.getDefaultFont();

        public void setFont(Font font) {
            this.font = font;
        }

        /** bottom: that of the last line "plain one" painted. */
        public void drawString(String s, int x, int y, int anchor) {
            drawn.append(s).append('|');
            if (s.equals("plain one")) {
                bottom = y + font.getHeight();
            }
        }
    }
}
