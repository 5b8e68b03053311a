/*
 * Receives a request's outcome: a success or error code, or a result list, byte array or Image.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public interface RequestListener extends AdsListener
{

    public abstract void onSuccess(int code);

    public abstract void onError(int code);

    public abstract void onList(Vector list);

    public abstract void onData(byte[] data);

    public abstract void onImage(Image image);
}
