package unnamed;

import com.quabedor.controller.datatypes.RosterItem;

/**
 * Shows a changed contact in the views.
 */
public class ContactUpdater {

    /** The contact list shows the contact under the item's name (its phonebook name first). */
    public static void update(RosterItem item) {
        item.getContact().name = item.getName();
        MainScreen.refreshView();
    }
}
