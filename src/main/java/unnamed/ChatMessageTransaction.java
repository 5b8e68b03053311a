package unnamed;

/**
 * A pending group invitation: the invitee's nick, the group name and the invitee's JID.
 */
public class ChatMessageTransaction {

    public String nick;
    public String group;
    public String jid;

    public ChatMessageTransaction(String nick) {
        this.nick = nick;
    }
}
