/*
 * An iq stanza element that maps its type attribute to a numeric code and checks its sender
 * address against the server domain.
 */
package unnamed;

import java.util.Hashtable;

public final class IqElement extends XmlElement
{

    public final void setAttribute(String s, String s1) {
        super.setAttribute(s, s1);
    }

    public IqElement() {
        super("iq");
    }

    public final String getAttribute(String s) {
        return super.getAttribute(s);
    }

    /**
     * get, set, result and error map to 1 to 4; a missing or any other type gives -1.
     */
    public final int getType() {
        String s = super.getAttribute("type");
        if (s != null)
        {
            if (s.equals("get"))
                return 1;
            if (s.equals("set"))
                return 2;
            if (s.equals("result"))
                return 3;
            if (s.equals("error"))
                return 4;
        }
        return -1;
    }

    /**
     * Returns true when from is missing, empty or starts with the local prefix. Otherwise the text
     * after '@' must contain the server domain, or a from with no '@' must end with it.
     */
    public final boolean hasValidFrom() {
        String from = super.getAttribute("from");
        if (from != null && !from.equals("") && !from.startsWith(ChatMessage.localPrefix()))
        {
            int at = from.indexOf("@");
            if (at != -1)
            {
                if (from.substring(at + 1).indexOf(ChatMessage.serverDomain()) == -1)
                    return false;
            } else
            if (!from.endsWith(ChatMessage.serverDomain()))
                return false;
        }
        return true;
    }

    /**
     * Used by the parser: the tag's attribute table and its enclosing element are passed straight
     * to XmlElement.
     */
    public IqElement(XmlElement xmlelement, Hashtable hashtable) {
        super("iq", xmlelement, hashtable);
    }
}
