package unnamed;

import com.quabedor.Quabedor;
import com.quabedor.controller.datatypes.RosterItem;

import java.util.Vector;

/**
 * The contact list: the roster contacts with a presence square each (green online, orange away,
 * grey offline). UP/DOWN select, FIRE or the left soft key opens the selected contact's chat, the
 * right soft key quits. Kind 5 is the list that shows ads: the ad bar's space above the footer is
 * left free.
 */
public class ContactListScreen extends DisplayScreen {

    private static final int[] PRESENCE_COLORS = {0x999999, 0x33AA33, 0xFF9900};

    public int kind;
    private int selected;

    public ContactListScreen(int kind) {
        this.kind = kind;
        this.footer = true;
    }

    public void paint(Graphics2 g) {
        Vector contacts = ChatMessage.getContacts();
        String[] rows = new String[contacts.size()];
        int[] marks = new int[rows.length];
        for (int i = 0; i < rows.length; i++) {
            ContactRef ref = (ContactRef) contacts.elementAt(i);
            rows[i] = ref.getName();
            marks[i] = PRESENCE_COLORS[ref.status];
        }
        // a roster push may have removed contacts below the selection
        if (this.selected >= rows.length) {
            this.selected = Math.max(0, rows.length - 1);
        }
        int bottom = getScreenHeight() - getFooterHeight() - (this.kind == 5 ? AdsController.barHeight : 0);
        paintList(g, rows, marks, this.selected, bottom);
        paintFooter(g, ChatMessage.getString((short) 906), ChatMessage.getString((short) 905));
    }

    public void keyPressed(int keyCode, int action) {
        Vector contacts = ChatMessage.getContacts();
        if (keyCode == MainScreen.keyRsk) {
            Quabedor.quit();
        } else if (keyCode == MainScreen.keyLsk || action == MainScreen.keyOk) {
            if (this.selected < contacts.size()) {
                open((ContactRef) contacts.elementAt(this.selected));
            }
        } else {
            this.selected = moveSelection(this.selected, contacts.size(), action);
        }
    }

    /**
     * Opens the contact's chat through ContentScreen.openTarget, with the contact's RosterItem.
     */
    private void open(ContactRef ref) {
        RosterItem item = ref.rosterItem == null ? new RosterItem(ref) : ref.rosterItem;
        ContentScreen c = new ContentScreen(false, false);
        ContentScreen.actionMode = 1;
        c.clearTarget();
        c.setTarget(item);
        c.openTarget();
    }
}
