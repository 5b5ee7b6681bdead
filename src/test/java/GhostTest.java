/*
 * Checks ghost steps by releasing one move at a time with moveGhosts and reading the ghosts array,
 * where [0] and [1] are the cell and [2] is the gem carried. Each test starts from quietPlay so
 * that only the ghosts it places are near the player.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class GhostTest extends Game {

    @Test
    public void aNearGhostStepsTowardThePlayerAndItsTouchCostsALifeThenTenFramesOfSafety() {
        quietPlay(17, 17);
        // The ghost starts two cells right of the player, so one step reaches (18,17) and the next
        // lands on the player.
        ghosts()[0] = new int[] {19, 17, 0, 8};
        moveGhosts();
        assertEquals(18, ghosts()[0][0]);
        moveGhosts();
        // The time is taken right after the touching step, so the later check measures how long
        // player()[5] stays set.
        long touched = System.currentTimeMillis();
        assertEquals(17, ghosts()[0][0]);
        assertEquals(2, player()[2]);
        assertEquals(1, player()[5]);
        waitFor(() -> player()[5] == 0);
        // player()[5] goes from 1 back to 0 no sooner than 800 ms after the touch.
        assertTrue(System.currentTimeMillis() - touched >= 800);
    }

    @Test
    public void ghostsChaseAcrossTheEdges() {
        quietPlay(1, 1);
        // From (1,1), a ghost at x 33 is 3 steps away through the edge (33, 34, 0) and 31 steps
        // away the other way, so it is expected to cross.
        ghosts()[0] = new int[] {33, 1, 0, 8};
        ghosts()[1] = new int[] {1, 33, 0, 8};
        moveGhosts();
        assertEquals(34, ghosts()[0][0]);
        assertEquals(34, ghosts()[1][1]);
        moveGhosts();
        assertEquals(0, ghosts()[0][0]);
        assertEquals(0, ghosts()[1][1]);
    }

    @Test
    public void aGhostOnAGemTakesItAndFlees() {
        quietPlay(17, 17);
        ghosts()[0] = new int[] {19, 17, 0, 8};
        // A gem 5 lies on the ghost's path: the first step takes it into [2], and the second step
        // goes back to x 19, away from the player.
        maze()[17][18] = 5;
        moveGhosts();
        assertEquals(5, ghosts()[0][2]);
        assertEquals(0, maze()[17][18]);
        moveGhosts();
        assertEquals(19, ghosts()[0][0]);
    }

    @Test
    public void aFarGhostDropsItsGemAndIsPlacedNearThePlayerAgain() {
        quietPlay(17, 17);
        // The ghost is 13 columns away while quiet still holds the ghost timer, so the drop and
        // re-placing come without a ghost step.
        ghosts()[0] = new int[] {30, 17, 6, 8};
        waitFor(() -> ghosts()[0][2] == 0);
        assertEquals(6, maze()[17][30]);
        // Only the column distance is checked: 4 to 6, on a cell that is not a wall.
        int away = Math.abs(ghosts()[0][0] - 17);
        assertTrue(away >= 4 && away <= 6);
        assertNotEquals(1, maze()[ghosts()[0][1]][ghosts()[0][0]]);
    }
}
