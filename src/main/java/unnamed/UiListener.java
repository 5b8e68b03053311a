package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public interface UiListener
{

    public abstract void onStatus(int i);

    public abstract void onStanza(ChatMessage chatmessage);

    public abstract void onProgress(int i);

    public abstract void onRosterReceived(Vector vector);

    public abstract void onData(byte abyte0[]);

    public abstract void onAvatar(Image image);
}
