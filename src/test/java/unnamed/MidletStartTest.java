package unnamed;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class MidletStartTest {

    @Test
    public void startShowsLoginScreen() throws Exception {
        Emulator.start();
        assertNotNull(MainScreen.getInstance());
        // still in the stack when another test class has logged in
        assertNotNull(LoginScreenTest.loginScreen());
    }
}
