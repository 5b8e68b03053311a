/*
 * Drives the XMPP input path end to end. A local ServerSocket plays the server,
 * XmppStreamConnection connects to it, and raw stream bytes written to the accepted socket must
 * change a roster contact's status. The roster is seeded first so the presence stanzas have a
 * contact to update.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** XML read from a socket goes ContentScreen.parse -> XmppStreamConnection -> DataBlockDispatcher -> processBlock. */
public class StreamPipelineTest {

    @Test
    public void presenceFromSocketReachesProcessBlock() throws Exception {
        Emulator.start();
        ChatMessage.getRoster().setContacts(new ContactRef[] { new ContactRef("bob@chat.example", "Bob", null) });
        // Port 0 makes the system pick a free port, which getLocalPort hands to the connection.
        ServerSocket server = new ServerSocket(0);
        ServerConnectionController scc = ServerConnectionController.getInstance(MainScreen.getInstance(), ChatMessage.getInstance());
        new XmppStreamConnection("127.0.0.1", server.getLocalPort(), scc);
        Socket peer = server.accept();
        OutputStream out = peer.getOutputStream();
        // Bob sends two resources: first one with show away, then one with no show. The test
        // expects the later presence to leave him ONLINE.
        out.write(("<?xml version='1.0'?><stream:stream xmlns='jabber:client' from='chat.example'>"
                + "<presence from='bob@chat.example/phone'><show>away</show></presence>"
                + "<presence from='bob@chat.example/pc'/>").getBytes("UTF-8"));
        out.flush();
        ContactRef bob = ChatMessage.findContact("bob@chat.example");
        // The result of await is ignored here, so the assertEquals below is what reports a wait
        // that ran out.
        Emulator.await(new Emulator.Condition() {
            public boolean holds() {
                return ChatMessage.findContact("bob@chat.example").status == ContactRef.ONLINE;
            }
        });
        assertEquals(ContactRef.ONLINE, bob.status);
        peer.close();
        server.close();
    }
}
