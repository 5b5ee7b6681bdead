import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MenuTest extends Game {

    @Test
    public void leftAndRightWrapAmongTheFiveItemsAndFireOpensTheOneShown() {
        menu();
        select(0);
        // LEFT from item 0 wraps to item 4, and key code 54 then steps forward from 4 back to 0.
        key(LEFT);
        assertEquals(4, get("mainMenuSelection"));
        key(54);
        assertEquals(0, get("mainMenuSelection"));
        key(54);
        // After 54 moves to item 1, key code 52 steps back to item 0.
        key(52);
        assertEquals(0, get("mainMenuSelection"));
        key(RIGHT);
        key(RIGHT);
        key(FIRE);
        // Two RIGHTs reach item 2, whose screen is state 111, the same screen the sound test uses.
        waitFor(() -> state() == 111);
    }

    @Test
    public void bestRecordReadsZeroAtFirstAndKeepsTheFurthestDayReached() {
        assertEquals(0, best());
        quietPlay(17, 17);
        winDay();
        // Winning the first day raises level to 1 and shows the next banner.
        waitFor(() -> state() == 8 && (Integer) get("level") == 1);
        assertEquals(1, best());
        day();
        // A new day starts from the menu, yet the best record stays at 1.
        assertEquals(1, best());
    }

    /**
     * Opens item 1 from the menu and reads bestScore once its screen, state 121, shows.
     */
    private int best() {
        menu();
        select(1);
        key(FIRE);
        waitFor(() -> state() == 121);
        return (Integer) get("bestScore");
    }

    @Test
    public void soundScreenTurnsSoundOnAndOffAndOffSilencesPickups() {
        quietPlay(17, 17);
        maze()[17][18] = 4;
        out.reset();
        key(RIGHT);
        assertTrue(out.toString().contains("Sound:"));
        menu();
        select(2);
        key(FIRE);
        waitFor(() -> state() == 111);
        key(RIGHT);
        assertFalse((Boolean) get("soundOn"));
        key(LEFT);
        assertTrue((Boolean) get("soundOn"));
        // This RIGHT leaves the sound off before FIRE leaves the screen.
        key(RIGHT);
        key(FIRE);
        quietPlay(17, 17);
        maze()[17][18] = 4;
        out.reset();
        key(RIGHT);
        assertEquals(1, get("collected"));
        // The pickup still counts, but no tune line is printed.
        assertFalse(out.toString().contains("Sound:"));
    }

    @Test
    public void helpShowsItsScreenAndAKeyReturns() {
        menu();
        select(3);
        // The help item also opens with SOFT_LEFT, not only with FIRE.
        key(SOFT_LEFT);
        waitFor(() -> state() == 132);
        key(UP);
        waitFor(() -> state() == 21);
    }
}
