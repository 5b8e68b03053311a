package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A download: the answer of the HTTP client (ChatMessage in its response role), whose headers
 * were captured and whose body is already open when it is handed over.
 */
public class DownloadResponse {

    private int id;
    private String url;
    private ChatMessage response;

    public DownloadResponse(int id, String url, ChatMessage response) {
        this.id = id;
        this.url = url;
        this.response = response;
    }

    public int getId() {
        return this.id;
    }

    public String getHeader(String name) {
        return this.response.getHeader(name);
    }

    public String getUrl() {
        return this.url;
    }

    /**
     * Nothing cancels a form's download.
     */
    public boolean isCancelled() {
        return false;
    }

    /**
     * The HTTP client has opened the body already.
     */
    public void open() throws IOException {
    }

    public InputStream getInputStream() {
        return this.response.inputStream;
    }

    public void close() {
        this.response.close();
    }
}
