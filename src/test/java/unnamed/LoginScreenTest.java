package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quabedor.Quabedor;
import com.quabedor.controller.datatypes.RosterItem;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The login screen and the contact list, driven by the device's keys and the text input's commands. */
public class LoginScreenTest {

    static void press(int keyCode) throws InterruptedException {
        MIDletBridge.getMIDletAccess(Quabedor.getInstance()).getDisplayAccess().keyPressed(keyCode);
        settle();
    }

    /**
     * Waits for the display's queued events (keys, setCurrent) and those they queue in turn: each
     * runs before a serial call put after it.
     */
    static void settle() throws InterruptedException {
        serial();
        serial();
    }

    static void serial() throws InterruptedException {
        final Object done = new Object();
        synchronized (done) {
            MainScreen.getDisplay().callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            done.wait(5000);
        }
    }

    static int key(int gameAction) {
        return ((Canvas) MainScreen.getCanvas()).getKeyCode(gameAction);
    }

    static Displayable current() {
        return MainScreen.getDisplay().getCurrent();
    }

    static void command(javax.microedition.lcdui.Command c) throws InterruptedException {
        MainScreen.getInstance().commandAction(c, current());
        settle();
    }

    /** The canvas on the display, whatever input or alert an earlier test of this JVM left open. */
    static void showCanvas() throws InterruptedException {
        MainScreen.dismissInput();
        MainScreen.getDisplay().setCurrent((Displayable) MainScreen.getCanvas());
        settle();
    }

    /** The login screen start showed: in the stack, below the contact list once logged in. */
    static LoginScreen loginScreen() {
        for (int i = 0; i < MainScreen.screens.size(); i++) {
            if (MainScreen.screens.elementAt(i) instanceof LoginScreen) {
                return (LoginScreen) MainScreen.screens.elementAt(i);
            }
        }
        return null;
    }

    /** The login screen brought on top; FIRE asks for the user name. */
    static TextBox askUserName() throws Exception {
        Emulator.start();
        showCanvas();
        MainScreen.getInstance().showScreen(loginScreen());
        press(key(Canvas.FIRE));
        TextBox box = (TextBox) current();
        assertEquals("901", box.getTitle());
        return box;
    }

    @Test
    public void startShowsLoginMenuWhoseKeysWork() throws Exception {
        askUserName();
        command(MainScreen.CANCEL);
        assertSame(MainScreen.getCanvas(), current());
        press(MainScreen.keyLsk);
        assertEquals("901", ((TextBox) current()).getTitle());
        command(MainScreen.CANCEL);
        press(key(Canvas.DOWN));
        press(key(Canvas.UP));
        assertSame(MainScreen.getCanvas(), current());
        assertTrue(MainScreen.getTopScreen() instanceof LoginScreen);
    }

    @Test
    public void emptyUserNameIsRefusedWithANoticeAndThePromptComesBack() throws Exception {
        final TextBox box = askUserName();
        box.setString("");
        command(MainScreen.OK);
        assertEquals("903", ((Alert) current()).getString());
        assertTrue(Emulator.await(new Emulator.Condition() {
            public boolean holds() {
                return current() == box;
            }
        }));
        command(MainScreen.CANCEL);
    }

    @Test
    public void userNameAndPasswordStartTheSessionAndFireOpensAContact() throws Exception {
        TextBox box = askUserName();
        box.setString("alice");
        command(MainScreen.OK);
        TextBox pass = (TextBox) current();
        assertEquals("902", pass.getTitle());
        assertEquals(TextField.PASSWORD, pass.getConstraints() & TextField.PASSWORD);
        if (ChatMessage.isLoggedIn()) {
            // another test class of this JVM already logged in: no second session
            command(MainScreen.CANCEL);
            MainScreen.getInstance().showContacts();
        } else {
            pass.setString("alice-secret");
            command(MainScreen.OK);
            assertTrue(Emulator.await(new Emulator.Condition() {
                public boolean holds() {
                    return ChatMessage.isLoggedIn();
                }
            }));
            assertEquals("alice", ChatMessage.getAccount().username);
        }
        assertTrue(MainScreen.getTopScreen() instanceof ContactListScreen);
        assertSame(MainScreen.getCanvas(), current());

        // the rows are the group Friends and bob: UP stays on the group, DOWN reaches bob, FIRE opens his chat
        press(key(Canvas.UP));
        press(key(Canvas.DOWN));
        press(key(Canvas.FIRE));
        assertTrue(MainScreen.getTopScreen() instanceof ChatState);
        RosterItem item = (RosterItem) MainScreen.getChatState().chatView.getSelectedItem();
        assertEquals("bob@chat.example", item.getJid());
        assertSame(item, ChatMessage.findContact("bob@chat.example").rosterItem);
        MainScreen.getInstance().showPrevious();
        assertTrue(MainScreen.getTopScreen() instanceof ContactListScreen);
    }
}
