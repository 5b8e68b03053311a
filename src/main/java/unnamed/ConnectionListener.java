/*
 * Session lifecycle callbacks that ServerConnectionController invokes through its replaceable
 * listener.
 */
package unnamed;

public interface ConnectionListener {
    void startSession(boolean prompt);

    void resetSession();

    void onIdle();

    void restartSession();
}
