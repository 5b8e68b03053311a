/*
 * Builds forms, a select popup, a layer and a table straight from the client's classes and checks
 * them through key presses, the current Displayable, painted pixels and laid-out coordinates. One
 * local HttpServer, started once for the class, records each request in a queue the tests poll and
 * answers "saved", naming the download after the path except for /lost and /plain. user.home
 * points at a temporary directory for the class so files the client writes land there; tearDown
 * restores it and puts the canvas back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Forms, select popups, layers, table layout and the download of a form's answer. */
public class FormTest {

    private static HttpServer server;
    /**
     * Filled by the server's handler thread and polled by the tests; each entry holds method, raw
     * query, Content-Type and body.
     */
    private static final LinkedBlockingQueue<String[]> requests = new LinkedBlockingQueue<String[]>();
    private static String savedHome;
    private static File home;
    private static Canvas canvas;

    @BeforeClass
    public static void setUp() throws Exception {
        Emulator.start();
        canvas = (Canvas) MainScreen.getCanvas();
        // MicroEmulator's file:/// is ${user.home}/.microemulator/filesystem, roots c/ and e/
        savedHome = System.getProperty("user.home");
        home = Files.createTempDirectory("fs9").toFile();
        // Set before any download so saved files go under the temporary directory.
        System.setProperty("user.home", home.getPath());
        // Port 0 picks a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                requests.add(new String[] {x.getRequestMethod(), x.getRequestURI().getRawQuery(),
                    x.getRequestHeaders().getFirst("Content-Type"), new String(read(x.getRequestBody()), "UTF-8")});
                String path = x.getRequestURI().getPath();
                byte[] out = "saved".getBytes("UTF-8");
                if (!path.equals("/lost") && !path.equals("/plain")) {
                    // The filename is the path without its slash plus .txt, so /answer saves as
                    // answer.txt.
                    x.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + path.substring(1) + ".txt\"");
                }
                // /lost answers 404 so the failed-download notice can be tested.
                x.sendResponseHeaders(path.equals("/lost") ? 404 : 200, out.length);
                x.getResponseBody().write(out);
                x.close();
            }
        });
        server.start();
    }

    @AfterClass
    public static void tearDown() {
        server.stop(0);
        System.setProperty("user.home", savedHome);
        MainScreen.getDisplay().setCurrent(canvas);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read()) {
            out.write(b);
        }
        return out.toByteArray();
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static ContentScreen form(String path, String method) {
        // A form whose submit goes to the local server at path with the given method.
        return new ContentScreen(new ChatMessage(false, false, false, false, false), url(path), method, null);
    }

    /**
     * Adds a field to the form and returns it so a test can fire it and inspect its state.
     */
    private static FormField field(ContentScreen form, int type, String name, String value, String label, boolean on) {
        FormField f = new FormField((byte) type, name, value, label, on);
        form.addField(f);
        return f;
    }

    private static void fire(FormField f) {
        // Delivers the FIRE key straight to the field, not through the display.
        f.keyPressed(canvas.getKeyCode(Canvas.FIRE));
    }

    private static void showCanvas() throws InterruptedException {
        // Alerts replace the canvas; putting it back lets key presses and painting reach the form
        // again. The await result is not checked.
        MainScreen.getDisplay().setCurrent(canvas);
        Emulator.await(new Emulator.Condition() {
            public boolean holds() {
                return MainScreen.getDisplay().getCurrent() == canvas;
            }
        });
    }

    /**
     * Returns the current alert with that title, or null once about five seconds pass without it.
     */
    private static Alert awaitAlert(final String title) throws InterruptedException {
        Emulator.await(new Emulator.Condition() {
            public boolean holds() {
                Displayable d = MainScreen.getDisplay().getCurrent();
                return d instanceof Alert && title.equals(d.getTitle());
            }
        });
        Displayable d = MainScreen.getDisplay().getCurrent();
        return d instanceof Alert && title.equals(d.getTitle()) ? (Alert) d : null;
    }

    @Test
    public void formSubmitsGetAndPostAndSavesTheAnswer() throws Exception {
        ContentScreen get = form("/find", "GET");
        FormField text = field(get, 1, "q", "hi", "Query", false);
        FormField red = field(get, 2, "c", "red", "Red", true);
        FormField blue = field(get, 2, "c", "blue", "Blue", false);
        FormField box = field(get, 3, "x", "on", "X", false);
        FormField send = field(get, 6, "go", "Send", "Send", false);
        FormField reset = field(get, 7, "r", "", "Reset", false);

        // Firing the text field opens its FieldEditor; the new text is committed with the editor's
        // ok command.
        fire(text);
        assertTrue(Emulator.await(new Emulator.Condition() {
            public boolean holds() {
                return MainScreen.getDisplay().getCurrent() instanceof FieldEditor;
            }
        }));
        FieldEditor editor = (FieldEditor) MainScreen.getDisplay().getCurrent();
        editor.setString("a b");
        editor.commandAction(editor.ok, editor);
        fire(blue);
        fire(box);
        // Selecting blue cleared red, the other field named c.
        assertFalse("a radio group keeps one selected", red.selected);
        fire(send);
        String[] r = requests.poll(5, TimeUnit.SECONDS);
        assertNotNull(r);
        assertEquals("GET", r[0]);
        // Fields appear in the order added; the space arrives as +, the unselected radio and the
        // reset field are left out, and the submit field sends its own name and value.
        assertEquals("q=a+b&c=blue&x=on&go=Send", r[1]);
        assertNotNull(awaitAlert("786"));
        showCanvas();

        // Reset restores each field's initial value and selection.
        fire(reset);
        assertEquals("hi", text.getValue());
        assertTrue(red.selected);
        assertFalse(blue.selected || box.selected);
        fire(send);
        assertEquals("a second submit sends only its own values", "q=hi&c=red&go=Send", requests.poll(5, TimeUnit.SECONDS)[1]);
        assertNotNull(awaitAlert("786"));
        showCanvas();

        ContentScreen post = form("/answer", "POST");
        field(post, 1, "q", "x&y", "Query", false);
        FormField go = field(post, 6, "go", "Send", "Send", false);
        fire(go);
        r = requests.poll(5, TimeUnit.SECONDS);
        assertNotNull(r);
        assertEquals("POST", r[0]);
        assertEquals("application/x-www-form-urlencoded", r[2]);
        // The & in x&y is sent as %26 so it does not split the pair.
        assertEquals("q=x%26y&go=Send", r[3]);
        Alert done = awaitAlert("786");
        assertNotNull(done);
        File saved = new File(home, ".microemulator/filesystem/c/ChatGames/answer.txt");
        assertEquals("788\nfile:///c/ChatGames/answer.txt", done.getString());
        assertEquals("saved", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));

        // without a Content-Disposition the name is the last part of the url
        showCanvas();
        fire(field(form("/plain", "GET"), 6, "go", "Send", "Send", false));
        assertNotNull(requests.poll(5, TimeUnit.SECONDS));
        done = awaitAlert("786");
        assertNotNull(done);
        // The name is whatever follows the folder in the alert's path; a file of that name must
        // hold the answer.
        String name = done.getString().substring("788\nfile:///c/ChatGames/".length());
        assertTrue(name, name.startsWith("plain?go=Send time "));
        assertEquals("saved", new String(Files.readAllBytes(new File(saved.getParentFile(), name).toPath()), "UTF-8"));
    }

    @Test
    public void failedDownloadShowsTheFailureNotice() throws Exception {
        // The canvas is made current first so a leftover alert is not mistaken for the new one.
        showCanvas();
        fire(field(form("/lost", "GET"), 6, "go", "Send", "Send", false));
        assertNotNull(requests.poll(5, TimeUnit.SECONDS));
        Alert failed = awaitAlert("787");
        assertNotNull(failed);
        assertEquals("249", failed.getString());
    }

    private static int pixel(int x, int y) {
        // Paints the whole display into an offscreen image and returns one pixel with alpha
        // dropped.
        Image img = Image.createImage(canvas.getWidth(), canvas.getHeight());
        MIDletBridge.getMIDletAccess().getDisplayAccess().paint(img.getGraphics());
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void layerIsPaintedAndGetsKeysAndPopupSelectSetsLabel() throws Exception {
        ContentScreen form = form("/pick", "GET");
        FormCommand pick = new FormCommand("pick", 4, 1, url("/pick"), form);
        pick.group = "size";
        pick.visibleRows = 3;
        form.setCommand(pick);
        final FormField select = field(form, 8, "size", null, "S", false);
        final FormField small = field(form, 4, "size", "s", "S", true);
        final FormField large = field(form, 4, "size", "l", "L", false);
        form.setCommand(null);
        FormField reset = field(form, 7, "r", "", "Reset", false);
        // A 100x60 green panel holding the select; pixel (90,50) lies inside it, so green there
        // shows the layer was painted.
        Container panel = new Container(new ContentScreen(1));
        panel.setBackground(0x00FF00);
        panel.setSize(100, 60);
        panel.add(select);
        showCanvas();
        ContentScreen shared = ContentScreen.getSharedScreen();
        DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
        try {
            shared.addLayer(panel);
            assertEquals(0x00FF00, pixel(90, 50));
            // Keys go through the display rather than to a field, so the layer decides where they
            // land: DOWN focuses the select and FIRE opens its popup.
            keys.keyPressed(canvas.getKeyCode(Canvas.DOWN));
            assertTrue(Emulator.await(new Emulator.Condition() {
                public boolean holds() {
                    return select.focused;
                }
            }));
            keys.keyPressed(canvas.getKeyCode(Canvas.FIRE));
            assertTrue(Emulator.await(new Emulator.Condition() {
                public boolean holds() {
                    return large.parent != null && large.parent.parent instanceof PopupWindow;
                }
            }));
            Component popup = large.parent.parent;
            // The popup's corner reads 0 while it is open and 0xFFFFFF after a choice closes it.
            assertEquals("the popup is painted over the form", 0, pixel(popup.x, popup.y));
            keys.keyPressed(canvas.getKeyCode(Canvas.DOWN));
            keys.keyPressed(canvas.getKeyCode(Canvas.DOWN));
            keys.keyPressed(canvas.getKeyCode(Canvas.FIRE));
            assertTrue(Emulator.await(new Emulator.Condition() {
                public boolean holds() {
                    return "L".equals(select.getLabel());
                }
            }));
            assertTrue(large.selected);
            assertFalse(small.selected);
            assertEquals(0xFFFFFF, pixel(popup.x, popup.y));
            fire(reset);
            // Reset sets the select's label back to that of the initially selected option.
            assertEquals("S", select.getLabel());
            assertTrue(small.selected && !large.selected);
        } finally {
            // Removed in finally so the panel does not cover the canvas in later tests.
            shared.removeAllLayers();
        }
    }

    private static Component box(int w, int h) {
        // Paints nothing; only its size matters to the layout.
        Component c = new Component() {
            public void paint(Graphics g) {
            }
        };
        c.setSize(w, h);
        return c;
    }

    /**
     * Adds to row a cell with the given vertical alignment holding one w by h box.
     */
    private static ContentScreen cell(ContentScreen row, int valign, int w, int h) {
        ContentScreen cell = new ContentScreen(new CellModel(), false);
        cell.model.getContainer().verticalAlign = valign;
        cell.addChild(box(w, h));
        row.addChild(cell);
        return cell;
    }

    @Test
    public void tableLaysOutCellsAtRowHeightsAndAlignments() {
        CellModel model = new CellModel();
        model.setWidth(200);
        ContentScreen.sharedModel = model;
        ContentScreen table = new ContentScreen(model);
        table.previousChar = 2;
        ContentScreen row1 = new ContentScreen(new CellModel());
        ContentScreen row2 = new ContentScreen(new CellModel());
        table.addChild(row1);
        table.addChild(row2);
        ContentScreen bottom = cell(row1, 16, 40, 10);
        cell(row1, 0, 30, 30);
        ContentScreen middle = cell(row2, 32, 10, 8);
        ContentScreen top = cell(row2, 0, 10, 20);

        // Row heights come from the tallest cell: row1 is 30 from its 30x30 box, row2 is 20, so
        // row2 starts at 30 and the table is 50 high.
        table.layoutTable();

        Container r2 = row2.model.getContainer();
        assertEquals(30, row1.model.getContainer().height);
        assertEquals(30, r2.y);
        assertEquals(20, r2.height);
        assertEquals(50, model.getContainer().height);
        // The second column starts at x 100 in this 200-wide table.
        assertEquals(100, top.model.getContainer().x);
        // In row1 (30 high) alignment 16 puts the 10-high box at 30-10=20; in row2 (20 high)
        // alignment 32 puts the 8-high box at (20-8)/2=6 and alignment 0 keeps it at the top.
        assertEquals(20, ((Component) bottom.getItem(0)).y);
        assertEquals(6, ((Component) middle.getItem(0)).y);
        assertEquals(0, ((Component) top.getItem(0)).y);
    }
}
