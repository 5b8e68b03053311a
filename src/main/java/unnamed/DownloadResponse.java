package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;

/**
 * An HTTP response to download: its headers are known before the body is opened. open() reads the
 * URL when no body stream was given.
 */
public class DownloadResponse {

    public int id;
    public String url;
    public Hashtable headers;
    public InputStream inputStream;
    public boolean cancelled;

    public DownloadResponse(int id, String url, Hashtable headers, InputStream inputStream) {
        this.id = id;
        this.url = url;
        this.headers = headers;
        this.inputStream = inputStream;
    }

    public int getId() {
        return id;
    }

    public String getHeader(String name) {
        return (String) headers.get(name);
    }

    public String getUrl() {
        return url;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void open() throws IOException {
        if (inputStream == null) {
            inputStream = Connector.openInputStream(url);
        }
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void close() throws IOException {
        if (inputStream != null) {
            inputStream.close();
            inputStream = null;
        }
    }
}
