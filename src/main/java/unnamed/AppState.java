package unnamed;

/**
 * Global flags: registration done, and the UI busy (no ad banner then).
 */
public class AppState {

    public static boolean registered;
    public static boolean busy;
}
