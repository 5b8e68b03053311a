/*
 * Notified when a Command is invoked on a Component item.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public interface ItemCommandListener {

    public abstract void onCommand(Command command, Component item);
}
