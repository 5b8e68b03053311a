/*
 * Runs one worker thread that takes parsed XML elements from a FIFO queue, oldest first, and
 * passes each to the session's processBlock. Parsing and element handling therefore run on
 * separate threads. The constructor starts the worker at once. enqueue and stop wake the worker
 * when it is waiting. When the queue is empty it waits at most 5 seconds per pass, and it exits
 * when running is cleared or it is not the thread the constructor started.
 */
package unnamed;

import java.util.Vector;

public final class DataBlockDispatcher
    implements Runnable
{

    /**
     * The notify wakes a waiting worker, so it rechecks running straight away instead of after the
     * 5-second timeout; any queued elements are dropped unprocessed.
     */
    public final void stop() {
        running = false;
        synchronized (queue) {
            queue.removeAllElements();
            queue.notify();
        }
    }

    public final void enqueue(XmlElement xmlelement) {
        synchronized (queue) {
            queue.addElement(xmlelement);
            queue.notify();
        }
    }

    public final void run() {
        try {
            Thread thread = Thread.currentThread();
            do {
                // Any thread other than the one started in the constructor returns from run at
                // once.
                if (!running || !thread.equals(worker))
                    break;
                XmlElement xmlelement = null;
                synchronized (queue) {
                    if (queue.size() > 0)
                    {
                        xmlelement = (XmlElement)queue.elementAt(0);
                        queue.removeElementAt(0);
                    } else
                    {
                        try
                        {
                            // The timed wait means running is rechecked at least every 5 seconds,
                            // even if no notify arrives.
                            if (queue.size() == 0)
                                queue.wait(5000);
                        }
                        catch (InterruptedException _ex) { }
                    }
                }
                // Processing happens outside the lock, so enqueue is not blocked while an element
                // is being handled.
                if (xmlelement != null && session != null)
                    session.processBlock(xmlelement);
            } while (true);
        } catch (OutOfMemoryError _ex) {
            // An OutOfMemoryError is logged and ends the worker, so later enqueued elements are
            // not processed.
            MainScreen.logError("JabberDataBlockDispatcher");
        }
    }

    public DataBlockDispatcher(ServerConnectionController serverconnectioncontroller) {
        queue = new Vector(30);
        running = true;
        session = serverconnectioncontroller;
        worker = new Thread(this);
        worker.start();
    }

    public final void notifyDisconnected() {
        session.onDisconnected();
    }

    private Vector queue;
    private ServerConnectionController session;
    private boolean running;
    private Thread worker;
}
