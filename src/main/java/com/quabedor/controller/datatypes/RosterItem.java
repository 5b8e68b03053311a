package com.quabedor.controller.datatypes;

import java.util.Vector;

import unnamed.ContactRef;

/**
 * One chat partner: a roster contact, a group-chat member or any sender. The JID is kept bare; a
 * resource given with it goes to the resource.
 */
public class RosterItem {

    private String jid;
    private String resource;
    private String phonebookName;
    public String nickname;
    public String subscription;
    public String ask;
    public int status;
    public String[] groups;
    public boolean joined;
    public Vector features = new Vector();
    public boolean muted;
    public boolean unread;
    public Object tag;
    public boolean composing;
    private ContactRef contactRef;

    /**
     * name is the nickname; status is the presence code, 5 meaning offline but reachable when the
     * client advertises "notifiable-on".
     */
    public RosterItem(String jid, String name, String subscription, String ask, int status, String[] groups) {
        this.resource = getResource(jid);
        this.jid = this.resource == null ? jid : jid.substring(0, jid.indexOf('/'));
        this.nickname = name;
        this.subscription = subscription;
        this.ask = ask;
        this.status = status;
        this.groups = groups;
    }

    /**
     * A group-chat entry; joined tells whether the user is in it.
     */
    public RosterItem(String jid, String name, String subscription, String ask, int status, String[] groups, boolean joined) {
        this(jid, name, subscription, ask, status, groups);
        this.joined = joined;
    }

    /**
     * Built from a roster contact, which then holds this item.
     */
    public RosterItem(ContactRef ref) {
        this(ref.jid, ref.name, "none", "none", 0, ref.groups);
        this.contactRef = ref;
        ref.rosterItem = this;
    }

    /**
     * The text after the first "/", or null when the JID has none.
     */
    public static String getResource(String jid) {
        int slash = jid.indexOf('/');
        if (slash == -1) {
            return null;
        }
        return jid.substring(slash + 1);
    }

    public static String parseResource(String jid) {
        return getResource(jid);
    }

    public String getJid() {
        return jid;
    }

    public String getFullJid() {
        if (resource == null) {
            return jid;
        }
        return jid + "/" + resource;
    }

    /**
     * Phonebook name first, then the nickname, then the user id.
     */
    public String getName() {
        if (phonebookName != null && phonebookName.length() > 0) {
            return phonebookName;
        }
        if (nickname != null && nickname.length() > 0) {
            return nickname;
        }
        return getUserId();
    }

    /**
     * The part of the JID before "@", or the whole JID when it has none.
     */
    public String getUserId() {
        int at = jid.indexOf('@');
        if (at == -1) {
            return jid;
        }
        return jid.substring(0, at);
    }

    public int getStatus() {
        return status;
    }

    public boolean hasFeature(String feature) {
        return features.contains(feature);
    }

    /**
     * The contact is online or away.
     */
    public boolean isAvailable() {
        return getContact().isActive();
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * Same bare JID; the resource is not compared.
     */
    public boolean isSame(RosterItem other) {
        return jid.equals(other.jid);
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setPhonebookName(String name) {
        this.phonebookName = name;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    /**
     * An item made from a JID alone gets a contact for its JID and nickname the first time.
     */
    public ContactRef getContact() {
        if (contactRef == null) {
            contactRef = new ContactRef(jid, nickname, groups);
            contactRef.rosterItem = this;
        }
        return contactRef;
    }
}
