package unnamed;

import com.quabedor.controller.datatypes.RosterItem;

/**
 * A roster contact, also a phonebook entry (guid). status is the presence: OFFLINE until a
 * presence says otherwise.
 */
public class ContactRef {

    public static final int OFFLINE = 0;
    public static final int ONLINE = 1;
    public static final int AWAY = 2;

    public String jid;
    public String name;
    public String[] groups;
    public String subscription;
    public String action;
    public int status;
    public int guid;
    public RosterItem rosterItem;

    public ContactRef(String jid, String name, String[] groups) {
        this.jid = jid;
        this.name = name;
        this.groups = groups;
    }

    /**
     * The name, or the JID when there is none.
     */
    public String getName() {
        if (name == null || name.length() == 0) {
            return jid;
        }
        return name;
    }

    /**
     * Online or away.
     */
    public boolean isActive() {
        return status != OFFLINE;
    }

    public boolean isPaused() {
        return status == AWAY;
    }
}
