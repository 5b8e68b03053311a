/*
 * Works like the initial connection manager: it runs rounds that try mode 1 and then mode 2,
 * installs itself as the session's listener for each connect, and restores the saved listener in
 * each callback. The differences are as follows. run starts only if the session is neither
 * disconnecting nor connecting. Up to ten rounds are made. resetSession sets a 5-second delay
 * before the next round. Only modes 1 and 2 are handled in the callbacks. Giving up clears active
 * but leaves stopped false, and hands command 7 to MainScreen instead of notifying the session.
 */
package unnamed;

final class ReconnectionManager
    implements ConnectionListener, Runnable
{

    public final void startSession(boolean prompt) {
        evaluateState();
    }

    public final void onIdle() {
        evaluateState();
    }

    public final void start() {
        stopped = false;
        (new Thread(this)).start();
    }

    public final void resetDelay() {
        delayMillis = 0;
    }

    /**
     * resolvedMode goes back to -1, so the next start asks the session to resolve the mode again.
     */
    public final void stop() {
        stopped = true;
        active = false;
        delayMillis = 0;
        attemptCount = 1;
        resolvedMode = -1;
    }

    public ReconnectionManager(ServerConnectionController serverconnectioncontroller) {
        previousListener = null;
        stopped = false;
        active = false;
        delayMillis = 0;
        attemptCount = 1;
        readyFirst = false;
        readySecond = false;
        doneFirst = false;
        doneSecond = false;
        resolvedMode = -1;
        session = serverconnectioncontroller;
    }

    /**
     * Unlike the initial manager, this does not call notifyConnectAttempt before connecting.
     */
    private void retryAfterDelay(int mode) {
        if (stopped)
            return;
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException interruptedexception) { }
        // stopped while waiting (the session was reset meanwhile): no attempt
        if (stopped)
            return;
        session.setMode(mode);
        previousListener = session.getListener();
        session.setListener(this);
        session.connect();
    }

    public final void run() {
        try {
            // active is set only here; until it is set, the callbacks routed through evaluateState
            // do nothing.
            if (!stopped && !session.isDisconnecting() && !session.isConnecting())
            {
                active = true;
                attemptConnect();
            }
        } catch (OutOfMemoryError _ex) {
            MainScreen.logError("ServerReconnectionManager");
        } catch (SecurityException _ex) {
            session.onConnectError();
        } catch (Throwable _ex) { }
    }

    private void attemptConnect() {
        readyFirst = false;
        readySecond = false;
        doneFirst = false;
        doneSecond = false;
        if (delayMillis > 0)
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException interruptedexception) { }
        // There is no active check here, so a round started from run or evaluateState proceeds
        // even if active was cleared during the sleep, as long as the manager is not stopped.
        if (stopped || session.isDisconnecting() || session.isConnecting())
            return;
        if (resolvedMode == -1)
            resolvedMode = session.resolveMode();
        retryAfterDelay(resolvedMode);
    }

    public final void resetSession() {
        if (stopped)
            return;
        readyFirst = false;
        readySecond = false;
        attemptCount = 1;
        session.setListener(previousListener);
        session.markDisconnecting();
        // The first round after a reset waits 5 seconds in attemptConnect.
        delayMillis = 5000;
    }

    public final void restartSession() {
        session.setListener(previousListener);
        session.resetState();
        // A mode other than 1 or 2 marks nothing and starts no attempt; notifyReady then fires
        // only if both modes were already done.
        switch (session.getConnectionMode())
        {
        case 1:
            doneFirst = true;
            if (!doneSecond)
                retryAfterDelay(2);
            break;

        case 2:
            doneSecond = true;
            if (!doneFirst)
                retryAfterDelay(1);
            break;
        }
        if (doneFirst && doneSecond)
            session.notifyReady();
    }

    private void evaluateState() {
        if (stopped || !active) {
            return;
        } else {
            session.setListener(previousListener);
            session.resetState();
            // A mode other than 1 or 2 sets no flag, so that callback cannot complete a round.
            switch (session.getConnectionMode())
            {
            case 1:
                readyFirst = true;
                if (!readySecond)
                    retryAfterDelay(2);
                break;

            case 2:
                readySecond = true;
                if (!readyFirst)
                    retryAfterDelay(1);
                break;
            }
            if (!readyFirst || !readySecond)
                return;
            // attemptCount starts at 1 and rises by one per completed round; after the tenth round
            // it reaches 11, which exceeds 10, so the manager gives up.
            delayMillis = 5000;
            attemptCount++;
            if (attemptCount > 10)
            {
                attemptCount = 1;
                delayMillis = 0;
                // stopped stays false, so start can run again without a stop first; until it does,
                // the cleared active flag makes evaluateState ignore callbacks.
                active = false;
                session.resetState();
                MainScreen.getInstance().dispatchCommand((short)7, false);
                return;
            }
            if (MainScreen.getInstance() != null)
            {
                MainScreen.getInstance().onFinished();
            }
            attemptConnect();
            return;
        }
    }

    private ServerConnectionController session;
    private ConnectionListener previousListener;
    private boolean stopped;
    private boolean active;
    private int delayMillis;
    private int attemptCount;
    private boolean readyFirst;
    private boolean readySecond;
    private boolean doneFirst;
    private boolean doneSecond;
    private int resolvedMode;
}
