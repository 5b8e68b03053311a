package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MidletStartTest {

    @Test
    public void startShowsLoginScreen() throws Exception {
        Emulator.start();
        assertNotNull(MainScreen.getInstance());
        assertTrue(MainScreen.getTopScreen() instanceof LoginScreen);
    }
}
