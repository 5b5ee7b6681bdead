/*
 * Walks the pause menu through each exit: FIRE resumes play, DOWN then SOFT_LEFT goes to the menu,
 * UP wrapping to item 2 then SOFT_RIGHT quits. SOFT_LEFT during play also goes straight to the
 * menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PauseTest extends Game {

    @Test
    public void pauseMenuResumesOrGoesToMenuOrQuitsAndLeftSoftKeyLeavesPlay() {
        play();
        key(SOFT_RIGHT);
        waitFor(() -> state() == 25);
        key(FIRE);
        waitFor(() -> state() == 5);
        key(SOFT_RIGHT);
        key(DOWN);
        key(SOFT_LEFT);
        waitFor(() -> state() == 21);
        play();
        key(SOFT_LEFT);
        waitFor(() -> state() == 21);
        play();
        key(SOFT_RIGHT);
        key(UP);
        assertEquals(2, get("pauseSelection"));
        // Pressed directly rather than through key, because key's cooldown wait reads a canvas
        // field, and this press removes the canvas.
        display().keyPressed(SOFT_RIGHT);
        waitFor(() -> canvas() == null);
    }
}
