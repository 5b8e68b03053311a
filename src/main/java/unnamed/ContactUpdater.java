package unnamed;

import com.quabedor.controller.datatypes.RosterItem;

/**
 * Shows a changed contact in the views.
 */
public class ContactUpdater {

    public static void update(RosterItem item) {
        MainScreen.refreshView();
    }
}
