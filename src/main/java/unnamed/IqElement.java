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

    public final boolean hasValidFrom() {
        String s = super.getAttribute("from");
        if (s != null && !s.equals("") && !s.startsWith(ChatMessage.localPrefix()))
        {
            int i = s.indexOf("@");
            if (i != -1)
            {
                String s1 = s.substring(i + 1);
                if (s1.indexOf(ChatMessage.serverDomain()) == -1)
                    return false;
            } else
            if (!s.endsWith(ChatMessage.serverDomain()))
                return false;
        }
        return true;
    }

    public IqElement(XmlElement xmlelement, Hashtable hashtable) {
        super("iq", xmlelement, hashtable);
    }
}
