/*
 * Calls the model types directly with fixed inputs and checks their results: Profile's static
 * helpers and completeness, equality in Account and Record, Record's ordering and removal,
 * Folder's lookups and Command2's names. The avatar test is the exception. It logs alice in
 * through RosterChangesTest.login, sets her avatar in the program, and then reads her vCard back
 * as bob over a second connection to the server. Every other test builds its own objects.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Profile, Account (its avatar in prosody's vCard store), Record, Folder, Command2. */
public class ModelTest {

    @Test
    public void profileFlagsWithTheTextsAndCompleteness() {
        // With true as the second argument, surrounding spaces are ignored, so " 415 " and "0"
        // match and "1" does not; with false, "412" matches.
        assertTrue(Profile.matchesFlag(" 415 ", true) && Profile.matchesFlag("0", true) && !Profile.matchesFlag("1", true));
        assertTrue(Profile.matchesFlag("412", false) && Profile.isUnsetValue("2"));
        // normalizeFlag turns "0" and "1" into the two texts and returns anything else, here " 1"
        // with its space, unchanged.
        assertEquals("415", Profile.normalizeFlag("0"));
        assertEquals("412", Profile.normalizeFlag("1"));
        assertEquals(" 1", Profile.normalizeFlag(" 1"));
        assertEquals("0", Profile.boolToFlag(true, true));
        assertEquals("1", Profile.boolToFlag(false, true));
        assertEquals("", Profile.boolToFlag(false, false));
        // These nine values make a complete profile; after the second call, which gives a
        // lower-case name and a blank value, it is no longer complete.
        Profile p = new Profile(" 1", "2", "1990", "f", "ir", "teh", "x", "ally", "hi ");
        assertTrue(p.isComplete());
        p.setProfileField("Region", "r");
        p.setProfileField("region", "  ");
        assertFalse(p.isComplete());
    }

    @Test
    public void accountEqualityIgnoresStatusAndAvatar() {
        // Equality compares user name, display name and domain only: a and b differ in the fourth
        // argument, statusCode and avatar and are still equal, while a changed display name breaks
        // equality. Null fields equal empty strings, and jid is user@domain.
        Account a = new Account("alice", "Ally", "chat.example", true);
        Account b = new Account("alice", "Ally", "chat.example", false);
        b.statusCode = 3;
        b.avatar = Image.createImage(1, 1);
        assertEquals(a, b);
        assertEquals("alice@chat.example", a.jid);
        assertNotEquals(a, new Account("alice", "Al", "chat.example", true));
        assertEquals(new Account(null, null, null, false), new Account("", "", "", true));
    }

    @Test
    public void avatarSetByAliceIsReadBackFromProsodyByBob() throws Exception {
        RosterChangesTest.login();
        // Only the first pixel of the 2x1 image is painted, with a random opaque colour so a
        // picture left by an earlier run cannot pass. The second pixel must read back as -1, which
        // is opaque white.
        int color = 0xFF000000 | new Random().nextInt(0x1000000);
        Image img = Image.createImage(2, 1);
        Graphics g = img.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 1, 1);
        ChatMessage.getAccount().setAvatar(img);
        XmppPeer bob = new XmppPeer("bob", "bob-secret");
        try {
            BufferedImage png = null;
            // The upload is asynchronous, so bob queries up to 30 times, 100 ms apart, with a new
            // id each time, until the first pixel matches. Offset 8 skips "<BINVAL>", and the MIME
            // decoder skips line breaks inside the base64.
            for (int i = 0; i < 30 && (png == null || png.getRGB(0, 0) != color); i++) {
                Thread.sleep(100);
                bob.send("<iq type='get' id='a" + i + "' to='alice@chat.example'><vCard xmlns='vcard-temp'/></iq>");
                String r = bob.waitFor("id='a" + i + "'");
                if (r != null && r.contains("<BINVAL>")) {
                    String b64 = r.substring(r.indexOf("<BINVAL>") + 8, r.indexOf("</BINVAL>"));
                    png = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(b64)));
                }
            }
            // If no round produced a picture, png is still null here and this line throws.
            assertEquals(color, png.getRGB(0, 0));
            assertEquals(-1, png.getRGB(1, 0));
        } finally {
            bob.close();
        }
    }

    @Test
    public void recordEqualsOnNormalizedKeysLaterAndRemoveFirstN() {
        // Equality uses the two ints and the key after trimming and ignoring case; the last two
        // arguments do not count, and a null key equals a blank one.
        Record r = new Record(1, 2, " Key ", "a", null);
        assertEquals(r, new Record(1, 2, "key", "b", new byte[1]));
        assertNotEquals(r, new Record(1, 3, "key", null, null));
        assertEquals(new Record(1, 2, null, null, null), new Record(1, 2, " ", null, null));
        // A pair is later when its first number is greater, or equal with a greater second: (5,1)
        // beats (4,12), (5,2) beats (5,1), and (4,12) does not beat (5,1).
        assertTrue(Record.isLaterThan(5, 1, 4, 12) && Record.isLaterThan(5, 2, 5, 1) && !Record.isLaterThan(4, 12, 5, 1));
        Record other = new Record(1, 2, "other", null, null);
        Vector target = new Vector(Arrays.asList(r, other));
        // Only the first 2 records of the second vector are used: "KEY" removes r, (9,9) matches
        // nothing, and other is third, so it stays.
        Record.removeFirstN(target, new Vector(Arrays.asList(new Record(1, 2, "KEY", null, null),
                new Record(9, 9, "x", null, null), other)), 2);
        assertEquals(new Vector(Arrays.asList(other)), target);
    }

    @Test
    public void folderFindsCaseInsensitivelyAndCountsOnlineSkippingNulls() {
        // findItem needs the whole name but ignores case, so "bo" finds nothing; countOnline
        // passes over the null element and counts only bob.
        Folder f = new Folder("Friends");
        Item bob = new Item("Bob");
        bob.online = true;
        f.items.addElement(bob);
        f.items.addElement(new Item("bobby"));
        assertSame(bob, f.findItem("BOB"));
        assertNull(f.findItem("bo"));
        f.items.addElement(null);
        assertEquals(1, f.countOnline());
    }

    @Test
    public void command2NamesWithEmptyNameOrNamespace() {
        // toString joins namespace, name and arguments with spaces and leaves out an empty
        // namespace; with an empty name, getFullName gives null.
        assertEquals("ns cmd a b", new Command2("ns", "cmd", new String[] { "a", "b" }, null).toString());
        assertEquals("cmd", new Command2("", "cmd", null, null).toString());
        assertNull(new Command2(null, "", null, null).getFullName());
    }
}
