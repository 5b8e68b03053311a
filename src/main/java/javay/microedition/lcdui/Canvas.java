/*
 * Routes each canvas callback to the shared ContentScreen while it shows a layer, or else to
 * MainScreen's current DisplayScreen, and checks again on every call.
 */
package javay.microedition.lcdui;

import javax.microedition.lcdui.Graphics;

import unnamed.ContentScreen;
import unnamed.DisplayScreen;
import unnamed.Graphics2;
import unnamed.MainScreen;

/**
 * MainScreen's full-screen canvas. It paints the current DisplayScreen and passes it the keys
 * with their game actions. While the shared layered screen shows a layer, paint, keys and size
 * changes go to that screen instead.
 */
public class Canvas extends javax.microedition.lcdui.Canvas {

    public Canvas() {
        // Full-screen mode hands the screens the whole display, with no title or soft-key bar.
        setFullScreenMode(true);
    }

    /**
     * The shared screen counts as showing layers only while its fourth layer is non-null.
     */
    private static boolean layersShown() {
        return ContentScreen.getSharedScreen().getFourthLayer() != null;
    }

    protected void paint(Graphics g) {
        if (layersShown()) {
            ContentScreen.requestRepaint(true);
            ContentScreen.getSharedScreen().paint(g);
            return;
        }
        DisplayScreen screen = MainScreen.getCurrentScreen();
        if (screen == null) {
            // With no current screen yet, the canvas is cleared to white (0xFFFFFF).
            g.setColor(16777215);
            g.fillRect(0, 0, getWidth(), getHeight());
            return;
        }
        // Each paint wraps the native Graphics in a new Graphics2.
        screen.paint(new Graphics2(g));
    }

    protected void keyPressed(int keyCode) {
        if (layersShown()) {
            ContentScreen.getSharedScreen().onKeyPressed(keyCode);
            return;
        }
        DisplayScreen screen = MainScreen.getCurrentScreen();
        if (screen != null) {
            screen.keyPressed(keyCode, getGameAction(keyCode));
            // A press may change the screen's state, so the display is refreshed after it; a
            // release gets no refresh.
            MainScreen.refreshDisplay();
        }
    }

    protected void keyRepeated(int keyCode) {
        // Each auto-repeat is handled as a new press, with the same refresh.
        keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        if (layersShown()) {
            ContentScreen.getSharedScreen().onKeyReleased(keyCode);
            return;
        }
        DisplayScreen screen = MainScreen.getCurrentScreen();
        if (screen != null) {
            screen.keyReleased(keyCode, getGameAction(keyCode));
        }
    }

    protected void sizeChanged(int w, int h) {
        if (layersShown()) {
            ContentScreen.getSharedScreen().sizeChanged(w, h);
            return;
        }
        DisplayScreen screen = MainScreen.getCurrentScreen();
        if (screen != null) {
            screen.sizeChanged(w, h);
        }
    }
}
