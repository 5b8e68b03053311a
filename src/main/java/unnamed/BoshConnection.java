package unnamed;

/**
 * BOSH (XMPP over HTTP) transport, mode 2. Only the members the session controller calls exist so
 * far; the HTTP binding itself is not written yet, so a connect attempt reports failure to the
 * session listener and the connection managers go on with the other transport.
 */
public class BoshConnection {

    private static BoshConnection instance = null;

    private ServerConnectionController session;
    private String host;
    private String url;
    private boolean open;

    private BoshConnection(ServerConnectionController session) {
        this.session = session;
    }

    public static BoshConnection getInstance(ServerConnectionController session) {
        if (instance == null) {
            instance = new BoshConnection(session);
        }
        return instance;
    }

    public void connect(String host, String url) {
        this.host = host;
        this.url = url;
        open = false;
        session.getListener().startSession(false);
    }

    public void startStream() {
    }

    public void closeStream() {
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        open = false;
    }

    public void send(XmlElement element) {
    }
}
