package unnamed;

import java.util.Vector;

/**
 * A named group of contacts, also used for a group chat (id) and as a contact-list tab
 * (selectedIndex).
 */
public class ContactGroup {

    public String name;
    public String id;
    public int selectedIndex;
    private Vector members = new Vector();

    public ContactGroup(String name) {
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The ContactRef members, not a copy.
     */
    public Vector getMembers() {
        return members;
    }

    public void addContact(Object contact) {
        members.addElement(contact);
    }

    public void removeContact(ContactRef contact) {
        members.removeElement(contact);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }
}
