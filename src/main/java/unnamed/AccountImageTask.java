/*
 * Runs the avatar upload on its own thread and logs an error if memory runs out.
 */
package unnamed;

final class AccountImageTask extends Thread {

    public final void run() {
        try {
            ChatMessage.uploadAvatar();
        } catch (OutOfMemoryError ignored) {
            MainScreen.logError("Account");
        }
    }

    AccountImageTask(Account account) {
    }
}
