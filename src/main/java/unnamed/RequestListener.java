package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public interface RequestListener extends AdsListener
{

    public abstract void onSuccess(int i);

    public abstract void onError(int i);

    public abstract void onList(Vector vector);

    public abstract void onData(byte abyte0[]);

    public abstract void onImage(Image image);
}
