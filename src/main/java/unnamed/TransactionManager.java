/*
 * Sends queued entries one at a time through ChatMessage.dispatch on a worker thread. enqueue adds
 * to a static queue and starts a new worker when that entry is the only one queued and no worker
 * is marked running. The worker loops while entries remain or a send is in flight. After a
 * successful dispatch, state stays 1 until clearPending, tryClear or clearPendingIfCode resets it,
 * and the loop polls every 5 seconds meanwhile.
 */
package unnamed;

import java.util.Vector;

public final class TransactionManager extends Thread {

    private static TransactionManager instance;
    private static Vector queue;

    private int state = 0; // 0 = idle, 1 = sending
    /**
     * Code of the entry last dispatched; confirm, isPendingFor, tryClear and clearPendingIfCode
     * check against it.
     */
    private int currentCode = -1;
    private boolean running = false;
    private boolean initialized = false;
    /**
     * Set by confirm for the in-flight entry; tryClear requires it for codes 3 and 5.
     */
    private boolean confirmed = false;

    /**
     * The queue is static and created only once, so every instance shares it.
     */
    private TransactionManager() {
        if (!initialized) {
            if (queue == null) {
                queue = new Vector();
            }
            state = 0;
            currentCode = -1;
        }
        initialized = true;
    }

    public final void run() {
        try {
            running = true;

            while (hasWork()) {
                if (state == 1) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    DisplayScreen screen = MainScreen.getCurrentScreen();
                    // A head entry whose code is in the delayed set waits in 5-second steps while
                    // a screen other than LoginScreen is current; with no current screen, or on
                    // the login screen, it is sent at once.
                    if (screen != null && !(screen instanceof LoginScreen) && isHeadNeedsDelay()) {
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    Object[] entry = dequeue();
                    Object data = entry[0];
                    // Priority and code are read back from their decimal string form.
                    int priority = Integer.parseInt((String) entry[1]);
                    int code = Integer.parseInt((String) entry[2]);

                    state = 1;
                    currentCode = code;
                    // Resetting confirmed for each new send keeps a confirmation for the previous
                    // entry from carrying over.
                    confirmed = false;

                    ChatMessage.prepare();
                    boolean sent = false;
                    try {
                        sent = ChatMessage.dispatch(data, code);
                    } catch (RuntimeException e) {
                    }
                    // A failed or throwing dispatch frees the loop at once. A successful one leaves
                    // state at 1 until something outside clears it.
                    if (!sent) {
                        state = 0;
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            MainScreen.logError("TransactionManager");
        } catch (Throwable e) {
            running = false;
        }
    }

    /**
     * Checked under the lock that enqueue takes, so an entry added as the worker stops still finds
     * running cleared and starts a new worker.
     */
    private synchronized boolean hasWork() {
        running = !queue.isEmpty() || state == 1;
        return running;
    }

    /**
     * Priority and code are stored as strings beside the data. A worker starts only when this
     * entry is the only one queued and running is false; otherwise the current worker reaches it
     * in turn.
     */
    public final synchronized void enqueue(Object data, int priority, int code) {
        Object[] entry = new Object[3];
        entry[0] = data;
        entry[1] = Integer.toString(priority);
        entry[2] = Integer.toString(code);

        queue.addElement(entry);

        try {
            if (queue.size() == 1 && !running) {
                instance = new TransactionManager();
                instance.start();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Puts the entry at the head so it goes out next. The stored priority is always -1 and the
     * code always 9, and an empty queue goes through enqueue, which may start a worker.
     */
    public final synchronized void enqueueFirst(Object data, int priority, int code) {
        if (queue.isEmpty()) {
            enqueue(data, -1, 9);
            return;
        }

        Object[] entry = new Object[3];
        entry[0] = data;
        entry[1] = Integer.toString(-1);
        entry[2] = Integer.toString(9);

        queue.insertElementAt(entry, 0);
    }

    /**
     * removeElement matches by equality, which for arrays is identity, so the head entry itself is
     * removed.
     */
    private synchronized Object[] dequeue() {
        Object[] entry = (Object[]) queue.firstElement();
        queue.removeElement(entry);
        return entry;
    }

    private synchronized boolean isHeadNeedsDelay() {
        int code = -1;
        Object[] head = (Object[]) queue.firstElement();
        if (head != null && head.length > 2) {
            code = Integer.parseInt((String) head[2]);
        }

        switch (code) {
            case 0:
            case 2:
            case 5:
            case 6:
            case 7:
            case 10:
            case 11:
            case 12:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns true only when a send was in flight, so callers can tell whether anything was
     * cleared.
     */
    public final synchronized boolean clearPending() {
        if (state != 0) {
            state = 0;
            return true;
        }
        return false;
    }

    /**
     * Clears only when the in-flight code is 12.
     */
    public final synchronized boolean clearPendingIfCode(int code) {
        if (currentCode == 12) {
            return clearPending();
        }
        return false;
    }

    /**
     * Marks the in-flight entry as confirmed only when its code matches and a send is still
     * pending; this does not itself free the loop.
     */
    public final synchronized boolean confirm(int code) {
        if (currentCode == code && state == 1) {
            confirmed = true;
            return true;
        }
        return false;
    }

    public final boolean isPendingFor(int code) {
        if (state != 0 && currentCode == code) {
            return true;
        }
        return false;
    }

    public final synchronized boolean isInProgress() {
        if (state != 1) {
            return false;
        }
        return true;
    }

    /**
     * Codes 3 and 5 need a prior confirm before they clear, and every other code clears at once.
     * For example, after code 5 is sent, tryClear returns false until confirm(5) succeeds.
     */
    public final synchronized boolean tryClear() {
        int code = currentCode;
        switch (code) {
            case 3:
            case 5:
                if (!confirmed) {
                    return false;
                }
                break;
            default:
                break;
        }
        return clearPending();
    }

    /**
     * Creates the shared instance on first use; enqueue replaces it whenever it starts a new
     * worker.
     */
    public static synchronized TransactionManager getInstance() {
        if (instance == null) {
            instance = new TransactionManager();
        }
        return instance;
    }
}
