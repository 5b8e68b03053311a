package unnamed;

/** Starts the MIDlet once per test run in headless MicroEmulator, as README's start command does. */
public final class Emulator {

    private static boolean started;

    public static synchronized void start() throws InterruptedException {
        if (!started) {
            started = true;
            org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory",
                "com.quabedor.Quabedor", "--propertiesjad", "src/main/resources/quabedor.jad" });
        }
        for (int i = 0; i < 100 && MainScreen.getTopScreen() == null; i++) {
            Thread.sleep(100);
        }
    }

    /** Waits until the condition holds, at most five seconds. */
    public static boolean await(Condition c) throws InterruptedException {
        for (int i = 0; i < 100 && !c.holds(); i++) {
            Thread.sleep(50);
        }
        return c.holds();
    }

    public interface Condition {
        boolean holds();
    }
}
