/*
 * Callbacks for a start tag with attributes, an end tag, text and a parse error.
 */
package unnamed;

import java.util.Hashtable;

public interface XmlHandler {

    public abstract void onStartTag(String name, Hashtable attributes);

    public abstract void onEndTag(String name);

    public abstract void onText(String text);

    public abstract void onParseError();
}
