package unnamed;

/**
 * The contact list; kind 5 is the list that shows ads.
 */
public class ContactListScreen extends DisplayScreen {

    public int kind;

    public ContactListScreen(int kind) {
        this.kind = kind;
    }

    public void paint(Graphics2 g) {
        g.setColor(16777215);
        g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
    }
}
