/*
 * Exercises the program's web-service requests against a separate JVM running
 * stubs/WebServices.java on a temporary copy of stubs/data, with the JVM's HTTP proxy set to that
 * process. The tests run in name order because they share the emulator, the stub's log and the
 * copied data files. Some tests move or rewrite those files to force error paths and put them back
 * afterwards. Results arrive asynchronously: request callbacks land in a Listener's event queue,
 * alerts are read off the display, and the stub's output lines, collected in log, show what it
 * received, such as captcha texts and ad URLs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * The web services against stubs/WebServices.java, started here on a free port as the HTTP proxy:
 * each request's answers through a recording listener, then the login screen's entries and the
 * chat screen's ad through the program's own screens. The ad ticker asks an ad only in the last test.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WebServicesTest {

    /**
     * The stub's JVM process, destroyed after the last test.
     */
    private static Process stub;
    /**
     * Temporary copy of stubs/data that the stub serves from, so tests can move and rewrite files
     * without touching the source tree.
     */
    private static File data;
    /**
     * Every output line of the stub after the first, appended by the reader thread while tests
     * search it.
     */
    private static final Vector log = new Vector();

    @BeforeClass
    public static void startStandIn() throws Exception {
        data = Files.createTempDirectory("stubs").toFile();
        Path from = new File("stubs/data").toPath();
        // Files.walk visits a directory before its contents. A directory entry therefore creates
        // the empty target directory that its files are then copied into. The root itself maps
        // onto data, which is still empty at that point.
        for (Path p : (Iterable<Path>) Files.walk(from)::iterator) {
            Files.copy(p, data.toPath().resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        // The stub runs as a single-file source program with port 0 and the data directory as
        // arguments. Stderr is merged into stdout so its messages also land in log.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
            "stubs/WebServices.java", "0", data.getPath()).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        // The first line ends in the port after its last colon, for example "...:41234" gives
        // 41234. Reading it blocks until the stub has printed it.
        String first = out.readLine();
        // Points the JVM's HTTP proxy at the stub, so the program's HTTP requests reach it
        // whatever host their URLs name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", first.substring(first.lastIndexOf(':') + 1));
        // Draining stdout keeps the stub from blocking on a full pipe and fills log. The loop ends
        // when the stub exits and its output closes.
        new Thread() {
            public void run() {
                try {
                    for (String line; (line = out.readLine()) != null;) {
                        log.addElement(line);
                    }
                } catch (Exception e) {
                }
            }
        }.start();
        Emulator.start();
        // no ad request of the ticker in between
        AdsController.refreshStarted = true;
        AdsController.refreshRequested = false;
        AdsController.chatScreen = MainScreen.getTopScreen() instanceof ChatState;
        // Stamping the last refresh as now, together with the flags above, leaves the ticker
        // nothing to do until g_adBarOnTheChatScreen sets refreshRequested.
        AdsController.lastRefreshTime = System.currentTimeMillis();
    }

    @AfterClass
    public static void stopStandIn() {
        // Clearing the proxy keeps later test classes in the same JVM from sending HTTP to the
        // destroyed process.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        stub.destroy();
    }

    /** Records the callbacks as events ("success 6", "error 7", "image 120", "list", "data", "ad"). */
    static class Listener implements RequestListener {
        /**
         * Event strings in arrival order; next takes them from the front.
         */
        final Vector events = new Vector();
        /**
         * Payloads of the last onList, onData and onAdReceived calls, read by a test after next
         * has returned the matching event.
         */
        Vector list;
        byte[] data;
        ChatMessage ad;

        public void onSuccess(int i) {
            events.addElement("success " + i);
        }

        public void onError(int i) {
            events.addElement("error " + i);
        }

        public void onList(Vector v) {
            list = v;
            events.addElement("list");
        }

        public void onData(byte[] d) {
            data = d;
            events.addElement("data");
        }

        /**
         * Only the width is recorded, so "image 120" checks that the image matches the width
         * passed to requestInit.
         */
        public void onImage(Image image) {
            events.addElement("image " + image.getWidth());
        }

        public void onAdReceived(ChatMessage a) {
            ad = a;
            events.addElement("ad");
        }

        /**
         * Waits until an event exists, then removes and returns the oldest. If the wait ran out it
         * returns "none", so the caller's assertEquals shows that nothing arrived.
         */
        String next() throws InterruptedException {
            Emulator.await(() -> !events.isEmpty());
            String e = events.isEmpty() ? "none" : (String) events.elementAt(0);
            events.removeElement(e);
            return e;
        }
    }

    /**
     * Waits until the stub's newest log line is a captcha line, then returns the four characters
     * after the "captcha " prefix of the latest such line. It returns null if there is none.
     */
    private static String captcha() throws InterruptedException {
        Emulator.await(() -> !log.isEmpty() && log.lastElement().toString().startsWith("captcha "));
        for (int i = log.size() - 1; i >= 0; i--) {
            String line = (String) log.elementAt(i);
            if (line.startsWith("captcha ")) {
                return line.substring(8, 12);
            }
        }
        return null;
    }

    /**
     * Returns the alert's text, then puts the canvas back and waits for the alert to leave, so the
     * next step starts with no alert showing. It returns null if no alert came within the wait.
     */
    private static String alertText() throws InterruptedException {
        Emulator.await(() -> MainScreen.getDisplay().getCurrent() instanceof Alert);
        Object current = MainScreen.getDisplay().getCurrent();
        String text = current instanceof Alert ? ((Alert) current).getString() : null;
        MainScreen.getDisplay().setCurrent((Displayable) MainScreen.getCanvas());
        Emulator.await(() -> !(MainScreen.getDisplay().getCurrent() instanceof Alert));
        return text;
    }

    @Test
    public void a_registration() throws Exception {
        Listener l = new Listener();
        // The stub logs the captcha of this init, and captcha() hands it to the registration
        // below.
        ContentScreen.requestInit(120, 40, l);
        assertEquals("image 120", l.next());
        // A time-based name keeps repeated runs from registering a user that already exists.
        String name = "user" + System.currentTimeMillis();
        ContentScreen.requestRegistration(name, "secret", null, captcha(), l);
        assertEquals("success 6", l.next());
        assertTrue(AppState.registered);
        // Once a registration has completed, a further requestInit must report error 2.
        ContentScreen.requestInit(0, 0, l);
        assertEquals("error 2", l.next());
    }

    @Test
    public void b_passwordSmsForAnUnknownNumber() throws Exception {
        Listener l = new Listener();
        ContentScreen.requestPasswordSms("123", l);
        assertEquals("error 3", l.next());
    }

    @Test
    public void c_languageListAndPack() throws Exception {
        Listener l = new Listener();
        UiHelper.selectedId = "de";
        ContentScreen.requestRegistrationVersion(l);
        assertEquals("list", l.next());
        String order = "";
        // Each row is a String array, and columns 1 and 3 are joined per row. So "dedeenenfrfr"
        // means three rows, de, en and fr, each with the same value in both columns.
        for (int i = 0; i < l.list.size(); i++) {
            order += ((String[]) l.list.elementAt(i))[1] + ((String[]) l.list.elementAt(i))[3];
        }
        assertEquals("dedeenenfrfr", order);
        ContentScreen.requestUpdate("en", l);
        assertEquals("data", l.next());
        // The delivered pack must equal the bytes of lang/en in the copied data.
        assertEquals(new String(Files.readAllBytes(new File(data, "lang/en").toPath())), new String(l.data));
        // A rejected pack name shows an alert with text 20 and reaches no listener callback, as
        // the empty event queue checks.
        ContentScreen.requestUpdate("en-bad", l);
        assertEquals("20", alertText());
        assertTrue(l.events.isEmpty());
        File list = new File(data, "languages.txt");
        // With languages.txt moved away, the list request must report error 11. The file is moved
        // back so later tests see it.
        Path saved = Files.move(list.toPath(), new File(data, "languages.saved").toPath());
        ContentScreen.requestRegistrationVersion(l);
        assertEquals("error 11", l.next());
        Files.move(saved, list.toPath());
    }

    @Test
    public void d_versionCheckWithoutItsFile() throws Exception {
        File version = new File(data, "version.txt");
        Path saved = Files.move(version.toPath(), new File(data, "version.saved").toPath());
        // fetchLatestVersion takes no listener, so its failure can only be seen as the alert.
        ContentScreen.fetchLatestVersion();
        assertEquals("14", alertText());
        Files.move(saved, version.toPath());
    }

    @Test
    public void e_adAndUnavailableAd() throws Exception {
        Listener l = new Listener();
        // The first ad must reach the listener and also become AdsController's current ad. The
        // stub's log then has to show the impression URL being fetched.
        ContentScreen.requestAds(l, null);
        assertEquals("ad", l.next());
        ChatMessage good = l.ad;
        assertEquals("Stand-in ad: try the chat", good.text);
        assertSame(good, AdsController.getCurrentAd());
        assertTrue(Emulator.await(() -> log.toString().indexOf("http://mobileads.chat.example/imp.html?id=1") != -1));
        Path ad = new File(data, "ad.txt").toPath();
        byte[] saved = Files.readAllBytes(ad);
        // With ad.txt marking the ad unavailable, the callback still fires but hands back the same
        // object as before. The earlier ad is kept.
        Files.write(ad, "available=no\n".getBytes());
        ContentScreen.requestAds(l, null);
        assertEquals("ad", l.next());
        assertSame(good, l.ad);
        // The original ad.txt is restored so g_adBarOnTheChatScreen gets the ad text again.
        Files.write(ad, saved);
    }

    /** Each entry of the login screen reaches the stand-in and its answer shows on the screen. */
    @Test
    public void f_loginScreenEntries() throws Exception {
        // The login screen is found by type among MainScreen.screens.
        LoginScreen login = null;
        for (int i = 0; login == null && i < MainScreen.screens.size(); i++) {
            if (MainScreen.screens.elementAt(i) instanceof LoginScreen) {
                login = (LoginScreen) MainScreen.screens.elementAt(i);
            }
        }
        // Action 910 is expected to put up a form with an image first and three text fields after
        // it, which are filled here with name, password and the logged captcha.
        login.run((short) 910);
        assertTrue(Emulator.await(() -> MainScreen.getDisplay().getCurrent() instanceof Form));
        Form form = (Form) MainScreen.getDisplay().getCurrent();
        assertTrue(form.get(0) instanceof ImageItem);
        ((TextField) form.get(1)).setString("alice");
        ((TextField) form.get(2)).setString("secret");
        ((TextField) form.get(3)).setString(captcha());
        // OK goes through the form's own CommandListener.
        command(form, MainScreen.OK);
        assertEquals("7", alertText());

        login.run((short) 911);
        assertTrue(Emulator.await(() -> MainScreen.getDisplay().getCurrent() instanceof TextBox));
        TextBox phone = (TextBox) MainScreen.getDisplay().getCurrent();
        phone.setString("+49 151 12345678");
        // The phone number box is confirmed through MainScreen.commandAction directly.
        MainScreen.getInstance().commandAction(MainScreen.OK, phone);
        assertEquals("5", alertText());

        // selectedId is cleared so that only the choice from the list can set it. Index 2 is fr in
        // the de, en, fr order checked in c_languageListAndPack.
        UiHelper.selectedId = "";
        login.run((short) 913);
        assertTrue(Emulator.await(() -> MainScreen.getDisplay().getCurrent() instanceof List));
        List languages = (List) MainScreen.getDisplay().getCurrent();
        languages.setSelectedIndex(2, true);
        command(languages, List.SELECT_COMMAND);
        assertEquals("fr", alertText());
        assertEquals("fr", UiHelper.selectedId);

        LoginScreen screen = login;
        // Action 914 must hand the phone the download URL for the .jad, which platformRequestOf
        // captures.
        assertEquals("http://services.chat.example/download/1.9.4.jad", platformRequestOf(() -> screen.run((short) 914)));
    }

    /** The URL the MIDlet hands to the phone while the action runs (MicroEmulator's platformRequest). */
    static String platformRequestOf(Runnable action) throws Exception {
        // Swaps MIDletBridge's MicroEmulator for a dynamic proxy that forwards every call except
        // platformRequest, which it records and answers with true. The one-element array lets the
        // lambda store the URL. The result is null if the wait ran out, and the finally block puts
        // the real emulator back even when the action throws.
        MicroEmulator real = MIDletBridge.getMicroEmulator();
        String[] asked = new String[1];
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] { MicroEmulator.class }, (proxy, m, args) -> {
                    if (!m.getName().equals("platformRequest")) {
                        return m.invoke(real, args);
                    }
                    asked[0] = (String) args[0];
                    return Boolean.TRUE;
                }));
        try {
            action.run();
            Emulator.await(() -> asked[0] != null);
            return asked[0];
        } finally {
            MIDletBridge.setMicroEmulator(real);
        }
    }

    /** The ticker's refresh on the chat screen: the ad line with the stand-in's text, painted as the bar. */
    @Test
    public void g_adBarOnTheChatScreen() throws Exception {
        ContactGroup room = new ContactGroup("ads");
        // Opening a chat on a new group puts the chat screen on top, where the ad bar is painted.
        MainScreen.getInstance().openChat(room);
        ChatState chat = MainScreen.getChatState();
        // Setting refreshRequested is what starts the ticker's ad request. endsWith allows text in
        // the ad line before the ad's own text, and scrollOffset 0 waits for the line to start at
        // its beginning.
        AdsController.refreshRequested = true;
        assertTrue(Emulator.await(() -> AdsController.currentAd != null
            && AdsController.currentAd.text.endsWith("Stand-in ad: try the chat") && AdsController.scrollOffset == 0));
        // The stub's log must show the ad request naming the chat screen's bottom position,
        // URL-encoded.
        assertTrue(log.toString().indexOf("pos=MIDP%20chat%20screen%20bottom") != -1);
        Image screen = Image.createImage(DisplayScreen.getScreenWidth(), DisplayScreen.getScreenHeight());
        chat.paint(new Graphics2(screen.getGraphics()));
        int[] pixel = new int[1];
        // Samples the pixel 6 columns in, one row below the bar's top edge, with the bar sitting
        // above the chat footer. For example, a 320-high screen, a 20-high bar and a 30-high
        // footer give y = 320 - 20 - 30 + 1 = 271.
        screen.getRGB(pixel, 0, 1, 6, DisplayScreen.getScreenHeight() - AdsController.barHeight - chat.getFooterHeight() + 1, 1, 1);
        // The expected colour depends on AdsController.active. Masking with 0xFFFFFF drops alpha
        // so only RGB is compared.
        assertEquals(AdsController.active ? 52428 : 5086913, pixel[0] & 0xFFFFFF);
        // With active set, the OK key on the chat screen must open the ad's click URL through
        // platformRequest.
        AdsController.active = true;
        assertEquals("http://mobileads.chat.example/go.html?id=1",
                platformRequestOf(() -> chat.keyPressed(-5, MainScreen.keyOk)));
        // Removing the group's entry leaves the chat list as it was before the test.
        chat.chatView.removeEntry(room);
        AdsController.currentAd = null; // the ad line would follow into every chat painted later
    }

    private static void command(Displayable d, Command c) throws Exception {
        // getCommandListener is fetched by reflection and made accessible, so the command reaches
        // the same listener the screen registered.
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        ((CommandListener) m.invoke(d)).commandAction(c, d);
    }
}
