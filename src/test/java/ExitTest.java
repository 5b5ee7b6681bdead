/*
 * Picks main menu item 4 and expects the MIDlet's canvas to leave the display.
 */
import org.junit.Test;

public class ExitTest extends Game {

    @Test
    public void exitItemEndsTheMidlet() {
        menu();
        select(4);
        display().keyPressed(FIRE);
        waitFor(() -> canvas() == null);
    }
}
