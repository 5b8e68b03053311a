/*
 * Builds outgoing message stanzas with an optional recipient and body child, and reads incoming
 * ones. The readers cover the message type, the chat state, the delay stamp, the error child and
 * the thread text. Message types are numeric codes 1 to 5, which getMessageType returns and
 * setMessageType accepts. Child lookups match by element name only and return the first match.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class MessageElement extends XmlElement
{

    /**
     * Checks for the children in a fixed order (active, composing, paused, inactive, gone) and
     * returns 11 to 15 for the first one present, so if both active and gone are present the
     * result is 11; with none present it returns -1.
     */
    public final int getChatState() {
        XmlElement xmlelement = getChild("active");
        if (xmlelement != null)
            return 11;
        xmlelement = getChild("composing");
        if (xmlelement != null)
            return 12;
        xmlelement = getChild("paused");
        if (xmlelement != null)
            return 13;
        xmlelement = getChild("inactive");
        if (xmlelement != null)
            return 14;
        xmlelement = getChild("gone");
        if (xmlelement != null)
            return 15;
        else
            return -1;
    }

    /**
     * A missing, "normal" or unrecognized type all give 1; chat, groupchat, headline and error
     * give 2 to 5.
     */
    public final int getMessageType() {
        int i = 1;
        String s = getAttribute("type");
        if (s == null)
            return i;
        if (s.equals("normal"))
            return i;
        if (s.equals("chat"))
            return 2;
        if (s.equals("groupchat"))
            return 3;
        if (s.equals("headline"))
            return 4;
        if (s.equals("error"))
            return 5;
        else
            return i;
    }

    public MessageElement(String s) {
        this(s, null);
    }

    public MessageElement() {
        this(null);
    }

    /**
     * Either argument may be null: a null s adds no to attribute, and a null s1 adds no body
     * child.
     */
    public MessageElement(String s, String s1) {
        super("message");
        if (s != null)
            setAttribute("to", s);
        if (s1 != null)
        {
            XmlElement xmlelement = new XmlElement("body");
            xmlelement.setText(s1);
            addChild(xmlelement);
        }
    }

    /**
     * A code outside 1 to 5 leaves any existing type attribute unchanged.
     */
    public final void setMessageType(int i) {
        String s = null;
        switch (i)
        {
        case 1:
            s = "normal";
            break;

        case 2:
            s = "chat";
            break;

        case 3:
            s = "groupchat";
            break;

        case 4:
            s = "headline";
            break;

        case 5:
            s = "error";
            break;
        }
        if (s != null)
            setAttribute("type", s);
    }

    /**
     * Returns the stamp of the first x child whose xmlns is jabber:x:delay; the result is null
     * when there is no such child or when that child has no stamp.
     */
    public final String getDelayStamp() {
        Vector vector = getChildren();
        if (vector != null)
        {
            int i = vector.size();
            for (int j = 0; j < i; j++)
            {
                XmlElement xmlelement = (XmlElement)vector.elementAt(j);
                if (xmlelement.name.equals("x"))
                {
                    String s = xmlelement.getAttribute("xmlns");
                    if (s != null && s.equals("jabber:x:delay"))
                        return xmlelement.getAttribute("stamp");
                }
            }

        }
        return null;
    }

    /**
     * Only messages of type 5 are searched; any other type returns null even if an error child
     * exists.
     */
    public final XmlElement getErrorElement() {
        if (getMessageType() == 5)
        {
            Vector vector = getChildren();
            if (vector != null)
            {
                int i = vector.size();
                for (int j = 0; j < i; j++)
                {
                    XmlElement xmlelement = (XmlElement)vector.elementAt(j);
                    if (xmlelement.name.equals("error"))
                        return xmlelement;
                }

            }
        }
        return null;
    }

    public final XmlElement getChild(String s) {
        if (children != null)
        {
            for (int i = 0; i < children.size(); i++)
            {
                XmlElement xmlelement = (XmlElement)children.elementAt(i);
                if (xmlelement.name.equals(s))
                    return xmlelement;
            }

        }
        return null;
    }

    /**
     * Returns null when there is no thread child; if the child exists, its text may still be null.
     */
    public final String getThread() {
        XmlElement xmlelement = getChild("thread");
        if (xmlelement == null)
            return null;
        return xmlelement.getText();
    }

    /**
     * Returns "" when no child matches; a matching child with no text gives null.
     */
    public String getChildText(String s) {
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
     * Used by the parser, which supplies the attribute table and the enclosing element.
     */
    public MessageElement(XmlElement xmlelement, Hashtable hashtable) {
        super("message", xmlelement, hashtable);
    }
}
