/*
 * Holds one account's identity and profile fields as strings that default to empty, so they are
 * non-null unless a field is assigned null directly. The four-argument constructor fills the
 * identity fields and builds jid from them. Each call to setAvatar stores the image and starts a
 * new background task.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Account {

    public String username = "";
    public String displayName = "";
    public String domain = "";
    /** username@domain, set by the constructor that takes them. */
    public String jid = "";
    public boolean isDefault;
    public int statusCode;
    public String signature = "";
    public String location = "";
    public Image avatar;

    /**
     * A null argument keeps the empty default, so a null username and a null domain give the jid
     * "@".
     */
    public Account(String username, String displayName, String domain, boolean isDefault) {
        if (username != null) {
            this.username = username;
        }
        if (displayName != null) {
            this.displayName = displayName;
        }
        if (domain != null) {
            this.domain = domain;
        }
        this.isDefault = isDefault;
        jid = this.username + "@" + this.domain;
    }

    /**
     * Equality looks only at username, domain and displayName, and all three must match exactly;
     * jid, status, signature, location and avatar are ignored.
     */
    public final boolean equals(Object obj) {
        if (obj != null && (obj instanceof Account)) {
            Account other = (Account) obj;
            if (other.username.compareTo(username) == 0
                    && other.domain.compareTo(domain) == 0
                    && other.displayName.compareTo(displayName) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Leaves every string empty, jid included, since only the other constructor builds it.
     */
    public Account() {
    }

    public final void setLocation(String loc) {
        if (loc != null) {
            location = loc;
        }
    }

    public final void setSignature(String sig) {
        if (sig != null) {
            signature = sig;
        }
    }

    public final void setAvatar(Image img) {
        avatar = img;
        new AccountImageTask(this).start();
    }
}
