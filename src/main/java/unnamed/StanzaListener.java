package unnamed;

public interface StanzaListener
{

    public abstract void onStanza(HttpConnection httpconnection, ChatMessage chatmessage);

    public abstract void onError(Throwable throwable);
}
