package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MidletStartTest {

    @Test
    public void startShowsLoginScreen() throws Exception {
        Emulator.start();
        assertNotNull(MainScreen.getInstance());
        // the first screen: still at the bottom of the stack when another test class has logged in
        assertTrue(MainScreen.screens.firstElement() instanceof LoginScreen);
    }
}
