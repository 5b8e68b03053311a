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

    public String toString() {
        StringBuffer sb = new StringBuffer(100);
        sb.append("<");
        sb.append(name);
        if (attributes != null && !attributes.isEmpty())
        {
            Enumeration keys = attributes.keys();
            while (keys.hasMoreElements()) 
            {
                String key = (String)keys.nextElement();
                sb.append(' ');
                sb.append(key);
                sb.append("='");
                appendEscaped(sb, (String)attributes.get(key));
                sb.append('\'');
            }
        }
        if ((children == null || children.isEmpty()) && text == null)
        {
            needsClosingTag = false;
            sb.append(name.equals("stream:stream") ? ">" : "/>");
        } else
        {
            sb.append(">");
        }
        if (text != null)
            appendEscaped(sb, text);
        if (children != null && !children.isEmpty())
        {
            int j = children.size();
            for (int k = 0; k < j; k++)
                sb.append(children.elementAt(k).toString());

        }
        if (needsClosingTag)
        {
            if (closingTag == null)
            {
                StringBuffer closing = new StringBuffer("</");
                closing.append(name);
                closing.append(">");
                closingTag = closing.toString();
            }
            sb.append(closingTag);
        }
        return sb.toString();
    }

    private static void appendEscaped(StringBuffer sb, String s) {
        int i = s.length();
        for (int j = 0; j < i; j++)
        {
            char c = s.charAt(j);
            switch (c)
            {
            case '&':
                sb.append("&amp;");
                break;

            case '<':
                sb.append("&lt;");
                break;

            case '>':
                sb.append("&gt;");
                break;

            case '\'':
                sb.append("&apos;");
                break;

            case '"':
                sb.append("&quot;");
                break;

            default:
                sb.append(c);
                break;
            }
        }
    }

    public final boolean hasChildren() {
        return children != null && !children.isEmpty();
    }

    public final Vector getChildrenNamed(String s) {
        if (children == null || children.isEmpty())
            return null;
        int count = 0;
        int j = children.size();
        for (int k = 0; k < j; k++)
            if (((XmlElement)children.elementAt(k)).name.equals(s))
                count++;

        Vector matches = new Vector(count);
        for (int l = 0; l < j; l++)
        {
            XmlElement child = (XmlElement)children.elementAt(l);
            if (child.name.equals(s))
                matches.addElement(child);
        }

        return matches;
    }

    public XmlElement getChild(String s) {
        if (children == null || children.isEmpty())
            return null;
        int i = children.size();
        for (int j = 0; j < i; j++)
        {
            XmlElement child = (XmlElement)children.elementAt(j);
            if (child.name.equals(s))
                return child;
        }

        return null;
    }

    public String getAttribute(String s) {
        if (attributes == null || attributes.isEmpty())
            return null;
        String value = null;
        Object found = attributes.get(s);
        if (found != null)
        {
            value = found.toString();
            if (MainScreen.isUtf8Enabled())
                try {
                    value = new String(value.getBytes(), "UTF-8");
                } catch (UnsupportedEncodingException _ex) { }
        }
        return value;
    }

    public final String getText() {
        String s = text;
        if (s != null && MainScreen.isUtf8Enabled())
            try {
                s = new String(text.getBytes(), "UTF-8");
            } catch (UnsupportedEncodingException _ex) { }
        return s;
    }

    public void setAttribute(String key, String value) {
        if (key == null || value == null)
            return;
        if (attributes == null)
            attributes = new Hashtable();
        attributes.put(key, value);
    }

    public final void addChild(XmlElement child) {
        if (children == null)
            children = new Vector();
        children.addElement(child);
    }

    public XmlElement(String name, XmlElement parent, Hashtable attributes) {
        needsClosingTag = true;
        this.name = name;
        this.parent = parent;
        this.attributes = attributes;
    }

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
