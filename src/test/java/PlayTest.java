/*
 * Checks a day's setup and its play by stepping with key and reading the canvas's reflected
 * fields. The winning and losing checks wait on gameState and loseFlag.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class PlayTest extends Game {

    @Test
    public void aDayBuildsItsMazeShowsItsBannerThenAStepMovesAndCollects() {
        day();
        // Value 7 is the life tile, as the gem test below shows.
        assertEquals(7, maze()[3][3]);
        // A day starts with the player at (17,17) and 3 lives.
        assertArrayEquals(new int[] {17, 17, 3}, java.util.Arrays.copyOf(player(), 3));
        assertEquals(30, get("targetScore"));
        quiet(17, 17);
        maze()[17][18] = 5;
        key(RIGHT);
        assertEquals(18, player()[0]);
        // Value 5 is worth 2, so one step onto it makes collected 2.
        assertEquals(2, get("collected"));
    }

    @Test
    public void reachingTheTargetStartsTheNextDayAndWinningTheEighthShowsTheEnding() {
        quietPlay(17, 17);
        winDay();
        waitFor(() -> state() == 7);
        // State 7 shows before the next day's banner.
        waitFor(() -> state() == 8);
        assertEquals(1, get("level"));
        assertEquals(40, get("targetScore"));
        quiet(17, 17);
        set("level", 7);
        winDay();
        waitFor(() -> state() == 91);
        key(FIRE);
        waitFor(() -> state() == 21);
    }

    @Test
    public void losingTheLastLifeShowsTheFailureAndTheNextKeyReturnsToMenu() {
        quietPlay(17, 17);
        player()[2] = 1;
        player()[4] = 0;
        // With one life left, a bomb is laid on (18,17), whose 3x3 blast covers the player's cell,
        // so its blast takes the last life.
        key(FIRE);
        key(RIGHT);
        waitFor(() -> (Integer) get("loseFlag") == 1);
        key(UP);
        waitFor(() -> state() == 21);
    }

    @Test
    public void movesWrapAcrossEveryEdgeAndStopAtWallsAndGhosts() {
        // At (0,0) each direction is blocked: a ghost to the left, a wall above at (0,34), a wall
        // to the right at (1,0) and a ghost below.
        quietPlay(0, 0);
        ghosts()[0] = new int[] {34, 0, 0, 8};
        ghosts()[1] = new int[] {0, 1, 0, 8};
        maze()[34][0] = 1;
        maze()[0][1] = 1;
        int[] keys = {LEFT, UP, RIGHT, DOWN};
        for (int code : keys) {
            key(code);
        }
        assertArrayEquals(new int[] {0, 0}, java.util.Arrays.copyOf(player(), 2));
        // Moving both ghosts to row 30 and clearing the walls frees a square path through the
        // edges: (34,0), (34,34), (0,34) and back to (0,0).
        ghosts()[0][1] = ghosts()[1][1] = 30;
        maze()[34][0] = maze()[0][1] = 0;
        int[][] steps = {{34, 0}, {34, 34}, {0, 34}, {0, 0}};
        for (int i = 0; i < keys.length; i++) {
            key(keys[i]);
            assertArrayEquals(steps[i], java.util.Arrays.copyOf(player(), 2));
        }
    }

    @Test
    public void gemsPayOneToThreeAndTheLifeTileGivesLivesUpToThree() {
        quietPlay(17, 17);
        player()[2] = 2;
        int[] row = maze()[17];
        row[18] = 4;
        row[19] = 5;
        row[20] = 6;
        row[21] = 7;
        row[22] = 7;
        // Tiles 4, 5 and 6 add 1, 2 and 3 to give 1, 3 and 6; the first 7 raises lives from 2 to
        // 3, and the second 7 is used up with lives kept at 3.
        int[] collected = {1, 3, 6, 6, 6};
        int[] lives = {2, 2, 2, 3, 3};
        for (int i = 0; i < 5; i++) {
            key(RIGHT);
            assertEquals(collected[i], get("collected"));
            assertEquals(lives[i], player()[2]);
            assertEquals(0, row[18 + i]);
        }
    }
}
