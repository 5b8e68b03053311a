/*
 * Exercises the MIDlet class in the emulator the test JVM shares and once more in a JVM of its
 * own. One test reads the values that apply when the project JAD sets only the soft keys. Another
 * pauses and resumes through MicroEmulator's MIDletAccess while counting paints of a screen pushed
 * on top. The third writes a temporary JAD and launches this class's main in a child java process.
 * That process starts the headless emulator on the JAD, checks the parsed keys and version, quits,
 * and prints a marker line that the parent takes as proof that every check passed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.quabedor.Quabedor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The MIDlet's properties and key codes, pause and resume, and quit (in a JVM of its own). */
public class QuabedorTest {

    @Test
    public void propertyDefaultsAndKeyCodesWithoutJadKeys() throws Exception {
        Emulator.start();
        // the project's JAD sets only the soft keys
        assertEquals(-6, Quabedor.getLskCode());
        assertEquals(-7, Quabedor.getRskCode());
        // With no JAD entries, the OK and arrow getters return the Canvas game-action constants
        // themselves, and MainScreen.keyOk holds the same value.
        assertEquals(Canvas.FIRE, Quabedor.getOkCode());
        assertEquals(Canvas.UP, Quabedor.getUpCode());
        assertEquals(Canvas.DOWN, Quabedor.getDownCode());
        assertEquals(Canvas.LEFT, Quabedor.getLeftCode());
        assertEquals(Canvas.RIGHT, Quabedor.getRightCode());
        assertEquals(Canvas.FIRE, MainScreen.keyOk);
        assertEquals("1.9.3", Quabedor.getFullVersion());
        assertTrue(Quabedor.isAutoUpgradeEnabled());
        // 30 days in milliseconds is 30*24*60*60*1000 = 2 592 000 000, which is beyond int range,
        // hence the long factor. The second identical call shows that reading the period does not
        // change it.
        assertEquals(30L * 24 * 60 * 60 * 1000, Quabedor.getExpiryPeriod());
        assertEquals(30L * 24 * 60 * 60 * 1000, Quabedor.getExpiryPeriod());
    }

    /**
     * Increased by the counting screen's paint on the emulator's paint thread and read by the test
     * thread; it is static so the anonymous screen can reach it.
     */
    static int paints;

    @Test
    public void pauseStopsRepaintsAndResumeRepaints() throws Exception {
        Emulator.start();
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(Quabedor.getInstance());
        LoginScreenTest.showCanvas();
        // The screen only counts its paints. The first wait proves that painting works, so a count
        // of zero later is caused by the pause.
        MainScreen.getInstance().showScreen(new DisplayScreen() {
            public void paint(Graphics2 g) {
                paints++;
            }
        });
        try {
            assertTrue(Emulator.await(new Emulator.Condition() {
                public boolean holds() {
                    return paints > 0;
                }
            }));
            // The count is reset after the pause, both refresh calls are made and 500 ms pass: any
            // paint in that time means a repaint got through while paused.
            midlet.pauseApp();
            assertFalse(AdsController.started);
            paints = 0;
            MainScreen.refreshDisplay();
            MainScreen.updateView();
            Thread.sleep(500);
            assertEquals(0, paints);
            midlet.startApp();
            assertTrue(Emulator.await(new Emulator.Condition() {
                public boolean holds() {
                    return paints > 0;
                }
            }));
        } finally {
            // Clears the paused state and pops the counting screen, so later tests in this JVM
            // find the screen that was on top before.
            MainScreen.getInstance().setPaused(false);
            MainScreen.getInstance().showPrevious();
        }
    }

    /**
     * Runs main below in a fresh JVM with a JAD that sets the key codes (one of them invalid), a
     * partner id and AutoUpgrade-Enabled, and no Device-* keys.
     */
    @Test
    public void jadKeysAndQuitInAJvmOfTheirOwn() throws Exception {
        // LEFT gets "x", which is not a number, and RIGHT is absent; quitWith expects both getters
        // to fall back to the Canvas constants.
        File jad = File.createTempFile("quit", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-Name: Quabedor\nMIDlet-Version: 2.0\nMIDlet-Vendor: Quabedor\n"
                + "MIDlet-1: Quabedor,,com.quabedor.Quabedor\nMicroEdition-Profile: MIDP-2.0\n"
                + "MicroEdition-Configuration: CLDC-1.1\nQuabedor-PartnerID: 77\nAutoUpgrade-Enabled: true\n"
                + "Quabedor-LSK: -21\nQuabedor-RSK: -22\nQuabedor-OK: 53\nQuabedor-UP: 50\nQuabedor-DOWN: 56\n"
                + "Quabedor-LEFT: x\n");
        w.close();
        // The child runs this class's main with the same java, classpath and headless AWT. Errors
        // are merged into the output, so a single stream is read to its end.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
                System.getProperty("java.class.path"), QuabedorTest.class.getName(), jad.getPath())
                .redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        String last = null;
        while ((line = r.readLine()) != null) {
            last = line;
        }
        // main always exits with 0, even after a failed assert, so the marker line that quitWith
        // prints only after all its checks is the real test.
        assertEquals("quit done", last);
        assertEquals(0, p.waitFor());
    }

    /**
     * Catching every Throwable lets a failure print its trace instead of the marker, and
     * System.exit also ends the threads the emulator leaves running.
     */
    public static void main(String[] args) {
        try {
            quitWith(args[0]);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        System.exit(0);
    }

    static void quitWith(String jad) throws Exception {
        // Loads the MIDlet through the system class loader with an in-memory record store and the
        // JAD as properties, then waits up to 10 s (100 rounds of 100 ms) for a top screen.
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory",
            "com.quabedor.Quabedor", "--propertiesjad", jad });
        for (int i = 0; i < 100 && MainScreen.getTopScreen() == null; i++) {
            Thread.sleep(100);
        }
        // started although the JAD has no Device-* keys
        assertTrue(MainScreen.getTopScreen() instanceof LoginScreen);
        Hashtable info = MainScreen.getDeviceInfo();
        // Because the JAD has no Device-* keys, the vendor and Properties entries are empty
        // strings.
        assertEquals("", info.get("vendor"));
        assertEquals("", info.get("Properties"));
        assertEquals(-21, Quabedor.getLskCode());
        assertEquals(-22, MainScreen.keyRsk);
        assertEquals(53, Quabedor.getOkCode());
        assertEquals(50, Quabedor.getUpCode());
        assertEquals(56, Quabedor.getDownCode());
        assertEquals(Canvas.LEFT, Quabedor.getLeftCode());
        assertEquals(Canvas.RIGHT, Quabedor.getRightCode());
        // The full version joins MIDlet-Version and the partner id with a hyphen: "2.0" and "77"
        // give "2.0-77".
        assertEquals("2.0-77", Quabedor.getFullVersion());
        assertFalse(Quabedor.isAutoUpgradeEnabled());

        // Set by hand so that quit resetting it to false can be seen.
        MainScreen.streamEstablished = true;
        Quabedor.quit();
        // destroyApp closed the session and shut the engine down; the MIDlet has ended
        assertFalse(MainScreen.streamEstablished);
        assertFalse(AdsController.started);
        assertNotSame(Quabedor.getInstance(), MIDletBridge.getCurrentMIDlet());
        System.out.println("quit done");
    }
}
