/*
 * Opens a socket connection to host s and port i through ContentScreen, and wraps its streams in
 * byte counters, plus a UTF-8 writer when UTF-8 is enabled. It sends the stream header, then
 * starts a reader thread that parses the input. The parser calls onStartTag, onText and onEndTag,
 * which build an element tree. Each completed top-level element goes to a DataBlockDispatcher,
 * whose own thread hands it to the session. send writes outgoing text and reports the bytes sent
 * to ChatMessage. The second constructor creates a listener-only instance that passes player stop
 * events to a UiHelper.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;

import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class XmppStreamConnection
    implements Runnable, XmlHandler, PlayerListener
{

    /**
     * The header goes through send, so it is counted like any other outgoing data.
     */
    public void openStream() throws IOException {
        send(MainScreen.getStreamHeader());
    }

    /**
     * Only the next completed top-level element is dropped instead of queued; onEndTag then clears
     * the flag.
     */
    public final void close() {
        closed = true;
    }

    public final void resetCounters() {
        if (isStreamBased())
        {
            ((ByteCounterOutput)output).setCount(0);
            ((ByteCounterInput)input).setCount(0);
        }
    }

    /**
     * The same array is reused, so a later call overwrites it. Index 0 holds the bytes sent and
     * index 1 the bytes received. The result is null when the output is not counted.
     */
    public final int[] readCounters() {
        if (isStreamBased())
        {
            counters[0] = ((ByteCounterOutput)output).getCount();
            counters[1] = ((ByteCounterInput)input).getCount();
            return counters;
        } else
        {
            return null;
        }
    }

    /**
     * With neither output nor writer this does nothing. When the writer exists (UTF-8 mode) it is
     * used; otherwise the default-charset bytes are written directly.
     */
    public final void send(String s) throws IOException {
        try {
            if (output == null && writer == null) {
                return;
            } else {
                byte[] bytes = s.getBytes();
                if (writer != null)
                {
                    writer.write(s);
                    writer.flush();
                } else
                {
                    output.write(bytes);
                    output.flush();
                }
                // With counters, the bytes counted since the last reset are reported and then both
                // counters are reset, so each send reports only the bytes counted for itself;
                // bytes.length is the fallback.
                int[] counts = readCounters();
                if (counts == null)
                {
                    ChatMessage.startTiming();
                    ChatMessage.addSentBytes(bytes.length);
                } else
                {
                    ChatMessage.startTiming();
                    ChatMessage.addSentBytes(counts[0]);
                    resetCounters();
                }
            }
        } catch (Throwable throwable) {
            // rethrow passes the original throwable on unchanged, including a checked IOException.
            throw rethrow(throwable);
        }
    }

    /**
     * Blocks in the parser until the stream ends or fails, then reports the lost stream to the
     * dispatcher unless disconnected is already set.
     */
    public final void run() {
        try {
            InputStreamReader inputstreamreader = new InputStreamReader(input, "UTF-8");
            xmlParser.parse(inputstreamreader);
            if (!disconnected)
                dispatcher.notifyDisconnected();
            inputstreamreader.close();
            if (input != null)
                input.close();
        } catch (OutOfMemoryError _ex) {
            // An OutOfMemoryError is only logged; no disconnect is reported and the input is not
            // closed.
            MainScreen.logError("SocketStream");
        } catch (Throwable _ex) {
            if (!disconnected)
                dispatcher.notifyDisconnected();
            try {
                input.close();
            } catch (Throwable t) { }
        }
    }

    /**
     * Order matters: the dispatcher exists before the reader thread starts, because parser
     * callbacks enqueue into it, and the header is sent before reading begins.
     */
    public XmppStreamConnection(String s, int i, ServerConnectionController serverconnectioncontroller) {
        try {
            output = null;
            input = null;
            socketConnection = null;
            writer = null;
            disconnected = false;
            currentElement = null;
            closed = false;
            helper = null;
            counters = new int[2];
            socketConnection = new ContentScreen(s, i);
            dispatcher = new DataBlockDispatcher(serverconnectioncontroller);
            output = new ByteCounterOutput(((OutputConnection)socketConnection.streamConnection).openOutputStream());
            input = new ByteCounterInput(((InputConnection)socketConnection.streamConnection).openInputStream());
            // The writer wraps the counting output, so bytes written through it are counted as
            // well.
            if (MainScreen.isUtf8Enabled())
                writer = new OutputStreamWriter(output, "UTF-8");
            openStream();
            xmlParser = new ContentScreen(this);
            (new Thread(this)).start();
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Instance for player events only: it has no socket, dispatcher, parser or counters array, and
     * isStreamBased is false.
     */
    XmppStreamConnection(UiHelper ui) {
        output = null;
        input = null;
        socketConnection = null;
        writer = null;
        disconnected = false;
        currentElement = null;
        closed = false;
        helper = ui;
    }

    /**
     * Text goes to the innermost open element and replaces any text set on it earlier.
     */
    public final void onText(String s) {
        if (currentElement != null)
            currentElement.setText(s);
    }

    /**
     * Moves up one level. A finished nested element is attached to its parent only now, so a
     * parent's children list holds only completed children.
     */
    public final void onEndTag(String s) {
        if (currentElement != null)
        {
            XmlElement xmlelement = currentElement.getParent();
            if (xmlelement == null)
            {
                if (!closed)
                    dispatcher.enqueue(currentElement);
                closed = false;
            } else
            {
                xmlelement.addChild(currentElement);
            }
            currentElement = xmlelement;
        }
    }

    /**
     * The stream:stream start is queued at once as a childless element and never becomes
     * currentElement, so the stanzas inside it are top-level and are queued one by one.
     */
    public final void onStartTag(String s, Hashtable hashtable) {
        if (s.equals("stream:stream"))
        {
            dispatcher.enqueue(new XmlElement(s, null, hashtable));
        } else
        {
            currentElement = createElement(s, currentElement, hashtable);
        }
    }

    /** The element of a stanza tag (iq, presence, message) or any other, under its parent. */
    static XmlElement createElement(String s, XmlElement parent, Hashtable hashtable) {
        if (s.equals("iq"))
            return new IqElement(parent, hashtable);
        if (s.equals("presence"))
            return new PresenceElement(parent, hashtable);
        if (s.equals("message"))
            return new MessageElement(parent, hashtable);
        return new XmlElement(s, parent, hashtable);
    }

    /** The parse then ends, and run reports the lost stream once. */
    public final void onParseError() {
    }

    /**
     * Four terminal player events call helper.onPlayerStopped; other events are ignored.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals(PlayerListener.STOPPED) || event.equals(PlayerListener.ERROR) || event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.DEVICE_UNAVAILABLE))
            helper.onPlayerStopped();
    }

    /**
     * Byte counts are available only when output is the counting wrapper.
     */
    private boolean isStreamBased() {
        if (output != null && (output instanceof ByteCounterOutput))
            return true;
        else
            return false;
    }

    public final void sendElement(XmlElement xmlelement) throws IOException {
        send(xmlelement.toString());
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    public OutputStream output;
    public InputStream input;
    public ContentScreen xmlParser;
    public ContentScreen socketConnection;
    public DataBlockDispatcher dispatcher;
    public OutputStreamWriter writer;
    public boolean disconnected;
    private XmlElement currentElement;
    private boolean closed;
    private UiHelper helper;
    private int counters[];
}
