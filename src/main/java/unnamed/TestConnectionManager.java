/*
 * Probes the session's two connection modes, starting with mode step (always 1), while it acts as
 * the session's listener. firstState and secondState track each mode with codes: 0 not tried, 1 in
 * progress, 2 reset, 3 finished. When an attempt finishes, the other mode is tried if it has not
 * been tried yet. Once both modes are finished, the session gets applyModeChange(false); a reset
 * during an attempt gets applyModeChange(true) at once. startWith must come first, because it sets
 * the session that run uses.
 */
package unnamed;

final class TestConnectionManager
    implements ConnectionListener, Runnable
{

    /**
     * The callbacks act only while a mode is in progress (state 1); later calls are ignored.
     */
    public final void onIdle() {
        if (firstState == 1 || secondState == 1)
            evaluateState();
    }

    public final void restartSession() {
        if (firstState == 1 || secondState == 1)
            evaluateState();
    }

    public final void startSession(boolean prompt) {
        if (firstState == 1 || secondState == 1)
            evaluateState();
    }

    public final void resetSession() {
        if (firstState != 1 && secondState != 1) {
            return;
        } else {
            session.setListener(previousListener);
            session.resetConnection();
            // Only one in-progress mode is marked as reset, and the first mode is checked first.
            if (firstState != 1)
            {
                if (secondState == 1)
                    secondState = 2;
            } else
            {
                firstState = 2;
            }
            // This applies applyModeChange(true) right after the reset without probing the other
            // mode.
            session.applyModeChange(true);
            return;
        }
    }

    public TestConnectionManager() {
        // step is never changed, so probing always begins with mode 1.
        step = 1;
        previousListener = null;
    }

    private void evaluateState() {
        session.setListener(previousListener);
        session.resetConnection();
        // Trace: run probes mode 1 (first becomes 1). Its callback sets first to 3 and, since
        // second is 0, probes mode 2 (second becomes 1). That callback sets second to 3, and with
        // both at 3 applyModeChange(false) runs.
        if (firstState != 1)
        {
            if (secondState == 1)
            {
                secondState = 3;
                if (firstState == 0)
                    sendStep(1);
            }
        } else
        {
            firstState = 3;
            if (secondState == 0)
                sendStep(2);
        }
        if (firstState == 3 && secondState == 3)
            session.applyModeChange(false);
    }

    private void sendStep(int mode) {
        // A mode moves to in progress only from state 0, so a finished or reset mode keeps its
        // state if it is probed again.
        if (mode == 1 && firstState == 0)
            firstState = 1;
        if (mode == 2 && secondState == 0)
            secondState = 1;
        previousListener = session.getListener();
        session.setListener(this);
        session.setMode(mode);
        session.notifyProbeAttempt();
        session.connect();
    }

    public final void run() {
        try {
            sendStep(step);
        } catch (OutOfMemoryError _ex) {
            MainScreen.logError("ServerTestConnectionManager");
        } catch (SecurityException _ex) {
            session.onConnectError();
        } catch (Throwable _ex) { }
    }

    /**
     * Runs the first probe on a new thread, so the caller is not blocked by the connect.
     */
    public final void startWith(ServerConnectionController serverconnectioncontroller) {
        session = serverconnectioncontroller;
        (new Thread(this)).start();
    }

    private int step;
    private ServerConnectionController session;
    private int firstState;
    private int secondState;
    private ConnectionListener previousListener;
}
