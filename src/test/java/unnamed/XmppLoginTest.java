package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Against the prosody that server/start-prosody.sh starts. */
public class XmppLoginTest {

    @Test
    public void aliceLogsInAndGetsBob() throws Exception {
        Emulator.start();
        ChatMessage.login("alice", "alice-secret");
        assertTrue(Emulator.await(new Emulator.Condition() {
            public boolean holds() {
                return ChatMessage.isLoggedIn();
            }
        }));
        assertNotNull(ChatMessage.findContact("bob@chat.example"));
        assertTrue(MainScreen.getTopScreen() instanceof ContactListScreen);
    }
}
