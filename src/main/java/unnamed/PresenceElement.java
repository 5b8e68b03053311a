/*
 * Reads and writes presence stanzas. Type codes run from 1 to 8: getPresenceType reads the type
 * attribute as a code, and setPresenceType writes one. The show, priority, nick, status and
 * capability ext values are read from child elements. Nick and status return null when the child
 * is absent and "" when it has no text.
 */
package unnamed;

import java.util.Hashtable;

public final class PresenceElement extends XmlElement
{

    public final String getShow() {
        return getChildText("show");
    }

    public final String getCapabilitiesExt() {
        XmlElement xmlelement = getChild("c");
        if (xmlelement != null)
            return xmlelement.getAttribute("ext");
        else
            return null;
    }

    /**
     * A missing, "available" or unrecognized type gives 2, error gives 1, and unavailable through
     * unsubscribed give 3 to 8.
     */
    public final int getPresenceType() {
        int i = 2;
        String s = getAttribute("type");
        if (s == null)
            return i;
        if (s.equals("available"))
            return i;
        if (s.equals("unavailable"))
            return 3;
        if (s.equals("probe"))
            return 4;
        if (s.equals("subscribe"))
            return 5;
        if (s.equals("unsubscribe"))
            return 6;
        if (s.equals("subscribed"))
            return 7;
        if (s.equals("unsubscribed"))
            return 8;
        if (s.equals("error"))
            return 1;
        else
            return i;
    }

    /**
     * The s != null check covers a priority child with no text. A missing child gives "", which
     * the length check rejects. For example "5" gives 5, and "high" fails to parse and gives 0.
     */
    public final int getPriority() {
        String s = getChildText("priority");
        if (s != null && s.length() > 0)
            try {
                return Integer.valueOf(s);
            } catch (Exception exception) { }
        return 0;
    }

    /**
     * Only codes 3 to 8 write a type. Code 2 is expressed by having no type attribute, which
     * getPresenceType reads back as 2.
     */
    public final void setPresenceType(int i) {
        String s = null;
        switch (i)
        {
        case 3:
            s = "unavailable";
            break;

        case 4:
            s = "probe";
            break;

        case 5:
            s = "subscribe";
            break;

        case 6:
            s = "unsubscribe";
            break;

        case 7:
            s = "subscribed";
            break;

        case 8:
            s = "unsubscribed";
            break;
        }
        if (s != null)
            setAttribute("type", s);
    }

    /**
     * Returns null when the child is absent and "" when it has no text, so callers can tell the
     * two cases apart; getStatus follows the same rule.
     */
    public final String getNick() {
        XmlElement xmlelement = getChild("nick");
        if (xmlelement == null)
            return null;
        String s = xmlelement.getText();
        if (s == null)
            s = "";
        return s;
    }

    public final String getStatus() {
        XmlElement xmlelement = getChild("status");
        if (xmlelement == null)
            return null;
        String s = xmlelement.getText();
        if (s == null)
            s = "";
        return s;
    }

    private String getChildText(String s) {
        if (children != null)
        {
            for (int i = 0; i < children.size(); i++)
            {
                XmlElement xmlelement = (XmlElement)children.elementAt(i);
                if (xmlelement.name.equals(s))
                    return xmlelement.getText();
            }

        }
        return "";
    }

    /**
     * Creates a presence with no parent and no attributes; this resolves to the two-argument
     * parser constructor.
     */
    public PresenceElement() {
        this(null, null);
    }

    public PresenceElement(XmlElement xmlelement, Hashtable hashtable) {
        super("presence", xmlelement, hashtable);
    }
}
