package unnamed;

/**
 * The sign-in screen (user name and password come through MainScreen's text input).
 */
public class LoginScreen extends DisplayScreen {

    public void paint(Graphics2 g) {
        g.setColor(16777215);
        g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
    }
}
