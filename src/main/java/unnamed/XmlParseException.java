/*
 * A checked exception that carries no message and no cause.
 */
package unnamed;

public class XmlParseException extends Exception {

    public XmlParseException() {
        super();
    }
}
