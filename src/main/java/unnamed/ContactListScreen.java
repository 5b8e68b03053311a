package unnamed;

import com.quabedor.Quabedor;
import com.quabedor.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * The contact list: the roster contacts with a presence square each (green online, orange away,
 * grey offline), after the roster groups; "* " marks a contact with unread messages.
 * UP/DOWN select; see keyPressed for the commands. Kind 5 is the list that shows ads: the ad bar's space above the footer is
 * left free.
 */
public class ContactListScreen extends DisplayScreen {

    private static final int[] PRESENCE_COLORS = {0x999999, 0x33AA33, 0xFF9900};

    public int kind;
    private int selected;
    // one opener for every row: making it sets ContentScreen's group counter back to 0
    private ContentScreen opener;

    public ContactListScreen(int kind) {
        this.kind = kind;
        this.footer = true;
    }

    public void paint(Graphics2 g) {
        Vector rows = getRows();
        String[] names = new String[rows.size()];
        int[] marks = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            Object row = rows.elementAt(i);
            if (row instanceof ContactGroup) {
                names[i] = "[" + ((ContactGroup) row).name + "]";
                marks[i] = PRESENCE_COLORS[0];
            } else {
                ContactRef ref = (ContactRef) row;
                names[i] = (ref.rosterItem != null && ref.rosterItem.unread ? "* " : "") + ref.getName();
                marks[i] = PRESENCE_COLORS[ref.status];
            }
        }
        // a roster push may have removed contacts below the selection
        if (this.selected >= names.length) {
            this.selected = Math.max(0, names.length - 1);
        }
        int bottom = getScreenHeight() - getFooterHeight() - (this.kind == 5 ? AdsController.barHeight : 0);
        paintList(g, names, marks, this.selected, bottom);
        ChatMessage ad = AdsController.getSecondaryAd();
        if (this.kind == 5 && AdsController.isValidAd(ad)) {
            Font font = UiHelper.getFont(UiHelper.getDefaultFont());
            AdsController.paintBar(g, ad.text, 0, this, font, font.getBaselinePosition() + 2, 0);
        }
        paintFooter(g, ChatMessage.getString((short) 906), ChatMessage.getString((short) 905));
    }

    /**
     * The roster groups (a ContactGroup of the contacts in each) followed by the contacts.
     */
    static Vector getRows() {
        Vector contacts = ChatMessage.getContacts();
        Vector rows = new Vector();
        for (int i = 0; i < contacts.size(); i++) {
            ContactRef ref = (ContactRef) contacts.elementAt(i);
            for (int k = 0; ref.groups != null && k < ref.groups.length; k++) {
                ContactGroup group = null;
                for (int j = 0; j < rows.size() && group == null; j++) {
                    if (((ContactGroup) rows.elementAt(j)).name.equals(ref.groups[k])) {
                        group = (ContactGroup) rows.elementAt(j);
                    }
                }
                if (group == null) {
                    group = new ContactGroup(ref.groups[k]);
                    rows.addElement(group);
                }
                group.addContact(ref);
            }
        }
        for (int i = 0; i < contacts.size(); i++) {
            rows.addElement(contacts.elementAt(i));
        }
        return rows;
    }

    /**
     * FIRE or the left soft key opens the chat (a group's: its group chat); '*' writes one message
     * (a group's: to all its members); the right soft key quits.
     */
    public void keyPressed(int keyCode, int action) {
        Vector rows = getRows();
        if (keyCode == MainScreen.keyRsk) {
            Quabedor.quit();
        } else if (keyCode == MainScreen.keyLsk || action == MainScreen.keyOk || keyCode == Canvas.KEY_STAR) {
            if (this.selected < rows.size()) {
                open(rows.elementAt(this.selected), keyCode == Canvas.KEY_STAR ? 2 : 1);
            }
        } else {
            this.selected = moveSelection(this.selected, rows.size(), action);
        }
    }

    /**
     * Opens the row through ContentScreen.openTarget: a contact with its RosterItem, or a group.
     */
    private void open(Object row, int mode) {
        Object target = row;
        if (row instanceof ContactRef) {
            ContactRef ref = (ContactRef) row;
            target = ref.rosterItem == null ? new RosterItem(ref) : ref.rosterItem;
        }
        if (opener == null) {
            opener = new ContentScreen(false, false);
        }
        ContentScreen.actionMode = mode;
        opener.clearTarget();
        opener.setTarget(target);
        opener.openTarget();
    }
}
