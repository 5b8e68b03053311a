package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * User notification as an alert over the current screen.
 */
public class Notifier {

    public static void show(String title, String text) {
        Alert alert = new Alert(title, text, null, AlertType.INFO);
        MainScreen.getInstance().getDisplay().setCurrent(alert);
    }
}
