/*
 * Unit checks for the XML layer. XmlElement serialisation and escaping, the attribute and child
 * lookups of the iq, presence and message element kinds, ContentScreen.parse driving an
 * XmlHandler, and ContentScreen.updateChecksum compared with known Adler-32 values. The parse
 * helper turns the handler's callbacks into one string, so each parse case is a single comparison.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.zip.Adler32;

import org.junit.Test;

/** XmlElement and its stanza kinds, ContentScreen.parse as the XML parser, ContentScreen.updateChecksum. */
public class XmlTest {

    @Test
    public void xmlElementEscapesAndSelfCloses() {
        XmlElement e = new XmlElement("x");
        e.setAttribute("a", "'<&\">");
        XmlElement b = new XmlElement("b");
        b.setText("1 < 2 & 3");
        e.addChild(b);
        e.addChild(new XmlElement("c"));
        // In attributes both quote kinds, <, & and > are escaped, while text escapes < and &. A
        // childless, textless element self-closes.
        assertEquals("<x a='&apos;&lt;&amp;&quot;&gt;'><b>1 &lt; 2 &amp; 3</b><c/></x>", e.toString());
        // stream:stream prints only its opening tag, so a stream header can be sent without
        // closing the element.
        assertEquals("<stream:stream>", new XmlElement("stream:stream").toString());
    }

    @Test
    public void iqFromLocalServerAndForeignSenders() throws Exception {
        Emulator.start();
        ChatMessage.getAccount().username = "alice";
        IqElement iq = new IqElement();
        // An iq without a from attribute counts as valid.
        assertTrue(iq.hasValidFrom());
        // Accepted are alice's full JID, the server domain and another user on that domain. Any
        // sender at another domain is rejected.
        for (String from : new String[] { "alice@chat.example/r", "chat.example", "bob@chat.example", "x@evil.org", "evil.org" }) {
            iq.setAttribute("from", from);
            assertEquals(from, !from.contains("evil"), iq.hasValidFrom());
        }
    }

    @Test
    public void presenceTypesAndPriority() {
        PresenceElement p = new PresenceElement();
        // A new presence reports type 2 and, with no priority child, priority 0.
        assertEquals(2, p.getPresenceType());
        assertEquals(0, p.getPriority());
        for (int t = 3; t <= 8; t++) {
            p.setPresenceType(t);
            assertEquals(t, p.getPresenceType());
        }
        p.setAttribute("type", "error");
        // A type attribute of error maps to type 1.
        assertEquals(1, p.getPresenceType());
        XmlElement prio = new XmlElement("priority");
        prio.setText("7");
        p.addChild(prio);
        assertEquals(7, p.getPriority());
        prio.setText("high");
        // A non-numeric priority falls back to 0 instead of throwing.
        assertEquals(0, p.getPriority());
    }

    @Test
    public void messageDelayStampAndErrorElement() {
        MessageElement m = new MessageElement("bob@chat.example", "hi");
        assertNull(m.getDelayStamp());
        XmlElement delay = MainScreen.element("x", "jabber:x:delay");
        delay.setAttribute("stamp", "20240101T10:00:00");
        m.addChild(delay);
        assertEquals("20240101T10:00:00", m.getDelayStamp());
        XmlElement error = new XmlElement("error");
        m.addChild(error);
        // The error child is returned only once the message type is 5.
        assertNull(m.getErrorElement());
        m.setMessageType(5);
        assertSame(error, m.getErrorElement());
    }

    /**
     * Records the handler's callbacks as one string: start tags with their attribute Hashtable,
     * end tags, text in brackets, and "!" for a parse error.
     */
    static String parse(String xml) throws Exception {
        final StringBuffer sb = new StringBuffer();
        new ContentScreen(new XmlHandler() {
            public void onStartTag(String name, Hashtable attrs) {
                sb.append("<" + name + (attrs == null ? "" : attrs.toString()) + ">");
            }

            public void onEndTag(String name) {
                sb.append("</" + name + ">");
            }

            public void onText(String text) {
                sb.append("[" + text + "]");
            }

            public void onParseError() {
                sb.append("!");
            }
        }).parse(new InputStreamReader(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8"));
        return sb.toString();
    }

    @Test
    public void parserEntitiesCdataCommentsAndParseErrors() throws Exception {
        // Each entity is decoded once: &amp;lt; becomes the text &lt; and &#65;&#66; becomes AB.
        // CDATA passes unchanged, the comment produces no event, and <e/> yields a start and an
        // end tag.
        assertEquals("<r{a=x < y}><t>[&lt; &amp; AB]</t><c>[<b> & </b>]</c><e></e></r>",
                parse("<?xml version='1.0'?><r a=\"x &lt; y\"><t>&amp;lt; &amp;amp; &#65;&#66;</t>"
                        + "<c><![CDATA[<b> & </b>]]></c><!-- <no/> --><e/></r>"));
        // ]]> in text is a parse error. It comes after <r> and ends the events, so no text or end
        // tag follows.
        assertEquals("<r>!", parse("<r>a ]]> b</r>"));
        // A DOCTYPE is rejected before any tag is reported.
        assertEquals("!", parse("<!DOCTYPE r><r/>"));
    }

    @Test
    public void updateChecksumIsAdler32() {
        byte[] w = "Wikipedia".getBytes();
        // The seed 1 is Adler-32's start value, and 0x11E60398 is the well-known Adler-32 of
        // "Wikipedia".
        assertEquals(0x11E60398L, ContentScreen.updateChecksum(1, w, 0, w.length));
        byte[] big = new byte[20000];
        new Random(1).nextBytes(big);
        Adler32 ref = new Adler32();
        ref.update(big);
        // Feeding the first 7000 bytes' result in as the seed for the other 13000 must equal one
        // pass of java.util.zip.Adler32. This shows the sums carry across calls and across long
        // inputs.
        assertEquals(ref.getValue(), ContentScreen.updateChecksum(ContentScreen.updateChecksum(1, big, 0, 7000), big, 7000, 13000));
    }
}
