package unnamed;

import com.quabedor.Quabedor;

import javax.microedition.lcdui.TextField;

/**
 * The sign-in screen: a menu painted on the canvas. UP/DOWN select an entry, FIRE or the left
 * soft key runs it, the right soft key quits. Each entry is a text id in ENTRIES (its label is
 * ChatMessage.getString(id)) with a case for that id in run. "Log in" asks for the user name and
 * then the password through MainScreen's text input and starts the session with them; an empty
 * user name is refused with a notice over the prompt.
 */
public class LoginScreen extends DisplayScreen implements TextInputListener {

    /**
     * Text ids of the menu entries, in menu order: 900 Log in, 910 Register, 911 Password by SMS,
     * 913 Language, 914 Update check.
     */
    static final short[] ENTRIES = {900, 910, 911, 913, 914};
    private int selected;
    /**
     * The user name while the password is asked for, else null.
     */
    private String user;

    public LoginScreen() {
        this.footer = true;
    }

    public void paint(Graphics2 g) {
        String[] rows = new String[ENTRIES.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ChatMessage.getString(ENTRIES[i]);
        }
        paintList(g, rows, null, this.selected, getScreenHeight() - getFooterHeight());
        paintFooter(g, ChatMessage.getString((short) 904), ChatMessage.getString((short) 905));
    }

    public void keyPressed(int keyCode, int action) {
        if (keyCode == MainScreen.keyRsk) {
            Quabedor.quit();
        } else if (keyCode == MainScreen.keyLsk || action == MainScreen.keyOk) {
            run(ENTRIES[this.selected]);
        } else {
            this.selected = moveSelection(this.selected, ENTRIES.length, action);
        }
    }

    /**
     * Runs the entry with that text id.
     */
    void run(short entry) {
        switch (entry) {
            case 900:
                this.user = null;
                MainScreen.getInstance().showTextInput(null, this, ChatMessage.getString((short) 901),
                        ChatMessage.getAccount().username, 64, TextField.ANY, true, null, null, false);
                break;
            case 910:
                // the captcha comes back to MainScreen.onImage, which asks for the rest
                ContentScreen.requestInit(getScreenWidth() / 2, getScreenHeight() / 8, MainScreen.getInstance());
                break;
            case 911:
                MainScreen.getInstance().showTextInput(null, new TextInputListener() {
                    public void submitText(String text) {
                        MainScreen.getInstance().closeTextInput();
                        ContentScreen.requestPasswordSms(text, MainScreen.getInstance());
                    }

                    public void onCancel(int commandId) {
                        MainScreen.getInstance().closeTextInput();
                    }
                }, ChatMessage.getString((short) 912), null, 20, TextField.PHONENUMBER, true, null, null, false);
                break;
            case 913:
                ContentScreen.requestRegistrationVersion(MainScreen.getInstance());
                break;
            case 914:
                ContentScreen.fetchLatestVersion();
                break;
            default:
                break;
        }
    }

    /**
     * The user name, then the password: with both the session starts.
     */
    public void submitText(String text) {
        MainScreen core = MainScreen.getInstance();
        if (this.user == null) {
            if (text.length() == 0) {
                core.showNotice(ChatMessage.getString((short) 903), true, false);
                return;
            }
            this.user = text;
            core.showTextInput(null, this, ChatMessage.getString((short) 902), null, 64, TextField.PASSWORD, true,
                    null, null, false);
        } else {
            String name = this.user;
            this.user = null;
            core.closeTextInput();
            ChatMessage.login(name, text);
        }
    }

    public void onCancel(int commandId) {
        this.user = null;
        MainScreen.getInstance().closeTextInput();
    }
}
