/*
 * Checks the startup path from the first canvas state through to the main menu, and how the MIDlet
 * comes back after a platform pause and resume. Different keys (FIRE, code 53, SOFT_RIGHT) each
 * advance one screen.
 */
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertNotNull;

public class StartTest extends Game {

    @Test
    public void splashAndLoadingLeadToTitleThenKeysGoOnThroughIntroAndCreditsToMenu() {
        start();
        waitFor(() -> state() == 32);
        // Every entry in the images array must have loaded before the first key.
        for (Object image : (Object[]) get("images")) {
            assertNotNull(image);
        }
        key(FIRE);
        waitFor(() -> state() == 34);
        key(53);
        waitFor(() -> state() == 36);
        key(SOFT_RIGHT);
        waitFor(() -> state() == 21);
    }

    @Test
    public void platformPauseAndResumeShowAFreshCanvasThatStartsAgain() throws Exception {
        menu();
        Object before = canvas();
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        // After pauseApp and startApp, a new canvas object must appear and reach state 32 again,
        // the state start waits for.
        midlet.pauseApp();
        midlet.startApp();
        waitFor(() -> canvas() != null && canvas() != before && state() == 32);
    }
}
