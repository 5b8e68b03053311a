/*
 * Callback through which a received ad arrives as a ChatMessage.
 */
package unnamed;

public interface AdsListener {

    public abstract void onAdReceived(ChatMessage ad);
}
