/*
 * Checks bomb laying and blasts by writing the canvas's reflected arrays directly and then letting
 * the game loop act. Each test clears the area with quietPlay, places the player, ghosts, maze
 * cells or bomb slots, presses FIRE or a direction through key, and waits. player()[4] picks where
 * FIRE lays: 0 lays at x+1, 1 at y-1 and 3 at y+1. A bomb slot holds x and y first, and its x
 * reads -1 once the blast is over; moveGhosts lets a ghost step onto a bomb to set it off.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BombTest extends Game {

    /**
     * Counts matches rather than testing for one, so a second bomb laid on the same cell would
     * show as 2.
     */
    private static int bombsAt(int x, int y) {
        int count = 0;
        for (int[] bomb : bombs()) {
            count += bomb[0] == x && bomb[1] == y ? 1 : 0;
        }
        return count;
    }

    @Test
    public void fireLaysABombOnTheFacedCellThatAGhostSetsOffAndItsBlastClearsGems() {
        quietPlay(17, 17);
        // Facing 0 from (17,17) puts the bomb on (18,17).
        player()[4] = 0;
        key(FIRE);
        assertEquals(1, bombsAt(18, 17));
        // Gems at (19,16) and (18,18) lie diagonally from the bomb and below it, so losing both
        // shows that the blast covers the 3x3 square around the bomb.
        maze()[16][19] = 4;
        maze()[18][18] = 6;
        // A ghost two cells to the right steps left onto the bomb at its next move, which sets the
        // bomb off.
        ghosts()[0] = new int[] {19, 17, 0, 8};
        moveGhosts();
        waitFor(() -> bombsAt(18, 17) == 0);
        assertEquals(0, maze()[16][19]);
        assertEquals(0, maze()[18][18]);
    }

    @Test
    public void bombsAreRefusedOnGemWallGhostOrBombWrapAtTheEdgeAndNeedAFreeSlot() {
        quietPlay(17, 17);
        player()[4] = 0;
        int[] row = maze()[17];
        // The three FIREs face a gem, then a wall, then a ghost on (18,17), and the assertion
        // after them expects none of the three to lay a bomb.
        row[18] = 5;
        key(FIRE);
        row[18] = 1;
        key(FIRE);
        row[18] = 0;
        ghosts()[0] = new int[] {18, 17, 0, 8};
        key(FIRE);
        assertEquals(0, bombsAt(18, 17));
        ghosts()[0][1] = 20;
        key(FIRE);
        // The second FIRE faces the bomb just laid, so bombsAt stays at 1.
        key(FIRE);
        assertEquals(1, bombsAt(18, 17));
        // At y 0, facing 1 makes the cell above wrap to row 34.
        player()[1] = 0;
        player()[4] = 1;
        key(FIRE);
        assertEquals(1, bombsAt(17, 34));
        // Filling slots 0 to 9 overwrites the earlier bombs and leaves no free slot, so the FIRE
        // aimed at (17,1) lays nothing.
        for (int b = 0; b < 10; b++) {
            bombs()[b] = new int[] {10 + b, 2, 0, 0, 0, 0};
        }
        player()[4] = 3;
        key(FIRE);
        assertEquals(0, bombsAt(17, 1));
    }

    @Test
    public void blastsHurtOnceWhenOverlappingChainAndTurnWallsIntoGemsOrFloor() {
        quietPlay(17, 17);
        int[][] maze = maze();
        // The wall block spans x 17 to 19 and y 15 to 18, which is exactly the union of the 3x3
        // blasts of the bombs at (18,17) and (18,16).
        for (int y = 15; y <= 18; y++) {
            for (int x = 17; x <= 19; x++) {
                maze[y][x] = 1;
            }
        }
        maze[17][17] = 0;
        maze[17][18] = 2;
        maze[18][17] = 0;
        // This ghost carries gem 5 and stands at (17,18), inside the first blast.
        ghosts()[0] = new int[] {17, 18, 5, 8};
        bombs()[0] = new int[] {18, 17, 0, 0, 0, 0};
        bombs()[1] = new int[] {18, 16, 0, 0, 0, 0};
        key(RIGHT);
        waitFor(() -> bombs()[0][0] == -1 && bombs()[1][0] == -1);
        // Lives go from 3 to 2 only, even though the player at (17,17) lies inside both blasts.
        assertEquals(2, player()[2]);
        assertEquals(0, maze[17][18]);
        // The blasted ghost leaves its gem 5 on its own cell, and the next check shows it placed
        // somewhere else.
        assertEquals(5, maze[18][17]);
        assertTrue(ghosts()[0][1] != 18 || ghosts()[0][0] != 17);
        for (int y = 15; y <= 18; y++) {
            for (int x = 17; x <= 19; x++) {
                assertTrue(maze[y][x] == 0 || maze[y][x] >= 4);
            }
        }
        maze[17][19] = 0;
        // With player()[5] set, as it is after a ghost's touch, this blast is expected to cost no
        // life.
        player()[6] = 1000;
        player()[5] = 1;
        bombs()[2] = new int[] {19, 17, 0, 0, 0, 0};
        key(RIGHT);
        waitFor(() -> bombs()[2][0] == -1);
        assertEquals(2, player()[2]);
    }

    @Test
    public void aBlastAcrossTheEdgeHurtsThePlayer() {
        // At x 34 facing right, the bomb wraps to (0,17), and its 3x3 blast wraps back over column
        // 34 where the player stands.
        quietPlay(34, 17);
        player()[4] = 0;
        key(FIRE);
        assertEquals(1, bombsAt(0, 17));
        ghosts()[0] = new int[] {1, 17, 0, 8};
        moveGhosts();
        waitFor(() -> player()[2] == 2);
    }
}
