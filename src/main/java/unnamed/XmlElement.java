/*
 * Builds a tree node for XML stanzas, holding a name, an attribute table, text, an ordered child
 * list and a parent link. The parser creates nodes with their parent and attribute table, and
 * callers attach children with addChild. toString serializes the node recursively with escaped
 * attribute values and text. getAttribute and getText re-decode values as UTF-8 when MainScreen
 * enables it. Lookups by child name match the name exactly and go in child order.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class XmlElement
{

    public final XmlElement getParent() {
        return parent;
    }

    public final Vector getChildren() {
        return children;
    }

    /**
     * Attributes come out in the Hashtable's enumeration order, which is not their insertion
     * order; each value is quoted with single quotes.
     */
    public String toString() {
        StringBuffer stringbuffer = new StringBuffer(100);
        stringbuffer.append("<");
        stringbuffer.append(name);
        if (attributes != null && !attributes.isEmpty())
        {
            Enumeration enumeration = attributes.keys();
            while (enumeration.hasMoreElements()) 
            {
                String s = (String)enumeration.nextElement();
                stringbuffer.append(' ');
                stringbuffer.append(s);
                stringbuffer.append("='");
                appendEscaped(stringbuffer, (String)attributes.get(s));
                stringbuffer.append('\'');
            }
        }
        // An element with no children and no text self-closes, so new XmlElement("presence") gives
        // "<presence/>". The exception is stream:stream, which gets a bare ">" and no closing tag,
        // leaving the stream element open.
        if ((children == null || children.isEmpty()) && text == null)
        {
            needsClosingTag = false;
            String s1;
            if (name.equals("stream:stream"))
                s1 = ">";
            else
                s1 = "/>";
            stringbuffer.append(s1);
        } else
        {
            stringbuffer.append(">");
        }
        // Text is written before any children, so for mixed content the text comes first.
        if (text != null)
            appendEscaped(stringbuffer, text);
        if (children != null && !children.isEmpty())
        {
            int j = children.size();
            for (int k = 0; k < j; k++)
                stringbuffer.append(children.elementAt(k).toString());

        }
        // The closing tag string is built once and cached for later calls.
        if (needsClosingTag)
        {
            if (closingTag == null)
            {
                StringBuffer closing = new StringBuffer("</");
                closing.append(name);
                closing.append(">");
                closingTag = closing.toString();
            }
            stringbuffer.append(closingTag);
        }
        return stringbuffer.toString();
    }

    /**
     * Escapes the five XML special characters and copies every other character unchanged; it is
     * used for both attribute values and text.
     */
    private static void appendEscaped(StringBuffer stringbuffer, String s) {
        int i = s.length();
        for (int j = 0; j < i; j++)
        {
            char c = s.charAt(j);
            switch (c)
            {
            case '&':
                stringbuffer.append("&amp;");
                break;

            case '<':
                stringbuffer.append("&lt;");
                break;

            case '>':
                stringbuffer.append("&gt;");
                break;

            case '\'':
                stringbuffer.append("&apos;");
                break;

            case '"':
                stringbuffer.append("&quot;");
                break;

            default:
                stringbuffer.append(c);
                break;
            }
        }
    }

    public final boolean hasChildren() {
        return children != null && !children.isEmpty();
    }

    /**
     * The first pass counts the matches so the result Vector is sized exactly. With no children
     * the result is null, but with children and no match it is an empty Vector.
     */
    public final Vector getChildrenNamed(String s) {
        if (children == null || children.isEmpty())
            return null;
        int i = 0;
        int j = children.size();
        for (int k = 0; k < j; k++)
            if (((XmlElement)children.elementAt(k)).name.equals(s))
                i++;

        Vector vector = new Vector(i);
        for (int l = 0; l < j; l++)
        {
            XmlElement xmlelement = (XmlElement)children.elementAt(l);
            if (xmlelement.name.equals(s))
                vector.addElement(xmlelement);
        }

        return vector;
    }

    public XmlElement getChild(String s) {
        if (children == null || children.isEmpty())
            return null;
        int i = children.size();
        for (int j = 0; j < i; j++)
        {
            XmlElement xmlelement = (XmlElement)children.elementAt(j);
            if (xmlelement.name.equals(s))
                return xmlelement;
        }

        return null;
    }

    /**
     * With UTF-8 enabled, the value's bytes in the platform default charset are decoded again as
     * UTF-8. A missing attribute or an empty table gives null.
     */
    public String getAttribute(String s) {
        if (attributes == null || attributes.isEmpty())
            return null;
        String s1 = null;
        Object obj = attributes.get(s);
        if (obj != null)
        {
            s1 = obj.toString();
            if (MainScreen.isUtf8Enabled())
                try {
                    s1 = new String(s1.getBytes(), "UTF-8");
                } catch (UnsupportedEncodingException _ex) { }
        }
        return s1;
    }

    /**
     * Applies the same UTF-8 re-decoding as getAttribute.
     */
    public final String getText() {
        String s = text;
        if (s != null && MainScreen.isUtf8Enabled())
            try {
                s = new String(text.getBytes(), "UTF-8");
            } catch (UnsupportedEncodingException _ex) { }
        return s;
    }

    /**
     * A null name or value is ignored; the table is created on the first stored value.
     */
    public void setAttribute(String s, String s1) {
        if (s == null || s1 == null)
            return;
        if (attributes == null)
            attributes = new Hashtable();
        attributes.put(s, s1);
    }

    /**
     * The child's parent is not set here; a parent is set only through the constructor.
     */
    public final void addChild(XmlElement xmlelement) {
        if (children == null)
            children = new Vector();
        children.addElement(xmlelement);
    }

    /**
     * The given table is used as the attribute table itself, so later setAttribute calls write
     * into it.
     */
    public XmlElement(String s, XmlElement xmlelement, Hashtable hashtable) {
        needsClosingTag = true;
        name = s;
        parent = xmlelement;
        attributes = hashtable;
    }

    /**
     * With the flag false, toString never writes a closing tag, even when the element has content;
     * for example "a" with text "t" gives "<a>t".
     */
    public XmlElement(String s, boolean flag) {
        this(s, null, null);
        needsClosingTag = false;
    }

    public XmlElement(String s) {
        this(s, null, null);
    }

    public final void setText(String s) {
        text = s;
    }

    private XmlElement parent;
    public String name;
    public Vector children;
    private Hashtable attributes;
    private String text;
    private String closingTag;
    private boolean needsClosingTag;
}
