package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class HttpRequest {

    public String url;
    public String method;
    public byte[] body;
    public HttpListener listener;
    // request properties to send
    public Hashtable headers = new Hashtable();
    // names of the response headers to capture
    public Vector expectedHeaders = new Vector();

    public void expectHeader(String name) {
        expectedHeaders.addElement(name);
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }
}
