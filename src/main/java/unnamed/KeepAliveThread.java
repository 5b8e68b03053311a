/*
 * Runs a background thread that checks once a second whether 270 seconds have passed with no
 * recorded activity, and if so sends a single space over the owner's socket handler. markActivity
 * resets the idle clock. startPinging and terminate start and end the thread. If there is no
 * socket handler, the stream owner's listener is asked to start a session instead, and if the send
 * fails the stream owner itself is asked.
 */
package unnamed;

final class KeepAliveThread implements Runnable
{

    public final void markActivity() {
        lastActivity = System.currentTimeMillis();
    }

    public final void run() {
        Thread thread;
        try
        {
            thread = Thread.currentThread();
            do {
                // terminate nulls worker and startPinging replaces it, so an older thread exits
                // even after a new one has started.
                if (stopped || thread != worker)
                    break;
                try {
                    Thread.sleep(1000L);
                } catch (Exception exception) { }
                try
                {
                    // ping only after 270 seconds without traffic
                    if (System.currentTimeMillis() - lastActivity < 270000L)
                        continue;
                    // With no socket handler there is nothing to ping, so the listener is asked to
                    // start a session without a prompt.
                    if (ContentScreen.getSocketHandler(owner) == null)
                        ContentScreen.getStreamOwner(owner).getListener().startSession(false);
                    else
                        ContentScreen.getSocketHandler(owner).send(" ");
                }
                catch (Exception _ex)
                {
                    ContentScreen.getStreamOwner(owner).startSession(false);
                }
                // The clock resets whether the ping, the session start or the fallback ran, so the
                // next try waits another 270 seconds.
                lastActivity = System.currentTimeMillis();
            } while (true);
        }
        catch (OutOfMemoryError _ex)
        {
            MainScreen.logError("TCPConnectionHandler.2");
        }
    }

    public final void terminate() {
        stopped = true;
        worker = null;
    }

    public final void startPinging() {
        stopped = false;
        worker = new Thread(this);
        worker.start();
    }

    KeepAliveThread(ContentScreen contentscreen) {
        this(contentscreen, (byte) 0);
    }

    private KeepAliveThread(ContentScreen contentscreen, byte byte0) {
        owner = contentscreen;
        stopped = false;
        // Because lastActivity starts at 0, the first check already exceeds 270 seconds and sends
        // a ping at once unless markActivity was called first.
        lastActivity = 0L;
        worker = null;
    }

    private final ContentScreen owner;
    private volatile boolean stopped;
    private volatile long lastActivity;
    private volatile Thread worker;
}
