package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class MessageElement extends XmlElement
{

    public final int getChatState() {
        XmlElement state = getChild("active");
        if (state != null)
            return 11;
        state = getChild("composing");
        if (state != null)
            return 12;
        state = getChild("paused");
        if (state != null)
            return 13;
        state = getChild("inactive");
        if (state != null)
            return 14;
        state = getChild("gone");
        if (state != null)
            return 15;
        else
            return -1;
    }

    public final int getMessageType() {
        int normal = 1;
        String s = getAttribute("type");
        if (s == null)
            return normal;
        if (s.equals("normal"))
            return normal;
        if (s.equals("chat"))
            return 2;
        if (s.equals("groupchat"))
            return 3;
        if (s.equals("headline"))
            return 4;
        if (s.equals("error"))
            return 5;
        else
            return normal;
    }

    public MessageElement(String to) {
        this(to, null);
    }

    public MessageElement() {
        this(null);
    }

    public MessageElement(String to, String text) {
        super("message");
        if (to != null)
            setAttribute("to", to);
        if (text != null)
        {
            XmlElement body = new XmlElement("body");
            body.setText(text);
            addChild(body);
        }
    }

    public final void setMessageType(int type) {
        String s = null;
        switch (type)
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

    public final String getDelayStamp() {
        Vector vector = getChildren();
        if (vector != null)
        {
            int i = vector.size();
            for (int j = 0; j < i; j++)
            {
                XmlElement child = (XmlElement)vector.elementAt(j);
                if (child.name.equals("x"))
                {
                    String s = child.getAttribute("xmlns");
                    if (s != null && s.equals("jabber:x:delay"))
                        return child.getAttribute("stamp");
                }
            }

        }
        return null;
    }

    public final XmlElement getErrorElement() {
        if (getMessageType() == 5)
        {
            Vector vector = getChildren();
            if (vector != null)
            {
                int i = vector.size();
                for (int j = 0; j < i; j++)
                {
                    XmlElement child = (XmlElement)vector.elementAt(j);
                    if (child.name.equals("error"))
                        return child;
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
                XmlElement child = (XmlElement)children.elementAt(i);
                if (child.name.equals(s))
                    return child;
            }

        }
        return null;
    }

    public final String getThread() {
        XmlElement thread = getChild("thread");
        if (thread == null)
            return null;
        return thread.getText();
    }

    public String getChildText(String s) {
        if (children != null)
        {
            for (int i = 0; i < children.size(); i++)
            {
                XmlElement child = (XmlElement)children.elementAt(i);
                if (child.name.equals(s))
                    return child.getText();
            }

        }
        return "";
    }

    public MessageElement(XmlElement parent, Hashtable attributes) {
        super("message", parent, attributes);
    }
}
