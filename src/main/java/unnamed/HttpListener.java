/*
 * Callback for an HttpRequest: its response as a ChatMessage, or the Throwable raised instead.
 */
package unnamed;

public interface HttpListener
{

    public abstract void handleResponse(HttpRequest request, ChatMessage response);

    public abstract void onError(Throwable throwable);
}
