package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** Against the prosody that server/start-prosody.sh starts. */
public class XmppLoginTest {

    /** The text of the alert on the display, or null. */
    static String alertText() {
        Object current = MainScreen.getDisplay().getCurrent();
        return current instanceof Alert ? ((Alert) current).getString() : null;
    }

    /** Back to the canvas when an alert is up. */
    static void dismissAlert() {
        if (alertText() != null) {
            MainScreen.getDisplay().setCurrent((Displayable) MainScreen.getCanvas());
        }
    }

    static ServerConnectionController session() {
        return ServerConnectionController.getInstance(MainScreen.getInstance(), ChatMessage.getInstance());
    }

    /** A refused password is told and the login screen is back; the next login with the right one works. */
    @Test
    public void wrongPasswordIsRefusedThenAliceLogsInAndGetsBob() throws Exception {
        Emulator.start();
        dismissAlert();
        DisplayScreen before = MainScreen.getTopScreen();
        ChatMessage.login("alice", "wrong-secret");
        assertTrue(Emulator.await(() -> MainScreen.getTopScreen() instanceof LoginScreen && MainScreen.getTopScreen() != before));
        assertTrue(Emulator.await(() -> "2".equals(alertText())));
        dismissAlert();
        assertTrue(!ChatMessage.isLoggedIn());

        ChatMessage.login("alice", "alice-secret");
        assertTrue(Emulator.await(ChatMessage::isLoggedIn));
        assertNotNull(ChatMessage.findContact("bob@chat.example"));
        assertEquals("Bob", ChatMessage.findContact("bob@chat.example").name);
        assertTrue(Emulator.await(() -> MainScreen.getTopScreen() instanceof ContactListScreen));
        assertTrue(ChatMessage.getOwnJid(), ChatMessage.getOwnJid().startsWith("alice@chat.example/" + ServerConnectionController.clientId));
    }
}
