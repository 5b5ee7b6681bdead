import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** Drives the real MIDlet under MicroEmulator's headless mode: keys in, canvas fields out. */
class Game {
    /**
     * Negative codes are the arrow, fire and soft keys; digit keys are sent as character codes,
     * such as 54 for '6'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** What the MIDlet printed, the sound stand-in's lines among it. */
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Headless.main runs once per JVM, so all tests share one MIDlet and begin wherever the last
     * one left it.
     */
    private static boolean started;

    static void start() {
        if (!started) {
            started = true;
            // Set before launch so the MIDlet's prints, the sound stub's among them, land in out.
            System.setOut(new PrintStream(out, true));
            Headless.main(new String[] {"Aden"});
            // 32 is the title, reached after splash and loading.
            waitFor(() -> canvas() != null && state() == 32);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Object canvas() {
        Object current = display() == null ? null : display().getCurrent();
        // Any other displayable also gives null, so a closed MIDlet shows as canvas() turning
        // null.
        return current != null && current.getClass().getName().equals("WrapMazeCanvas") ? current : null;
    }

    private static Field field(String name) throws NoSuchFieldException {
        // Reads the class of the current displayable, so get and set work only while the game
        // canvas is shown.
        Field field = display().getCurrent().getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(String name) {
        try {
            return field(name).get(display().getCurrent());
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test.
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            field(name).set(display().getCurrent(), value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int state() {
        return (Integer) get("gameState");
    }

    static int[] player() {
        return (int[]) get("playerState");
    }

    static int[][] maze() {
        return (int[][]) get("mazeGrid");
    }

    static int[][] ghosts() {
        return (int[][]) get("ghosts");
    }

    static int[][] bombs() {
        return (int[][]) get("bombs");
    }

    /** Presses and releases a key once the game takes keys again, and waits until it is handled. */
    static void key(int code) {
        // The game takes no key while keyCooldown is above zero.
        waitFor(() -> (Integer) get("keyCooldown") == 0);
        display().keyPressed(code);
        // A cooldown of 1 to 3 is taken as proof the press was handled; releasing sooner could
        // lose it.
        waitFor(() -> (Integer) get("keyCooldown") > 0 && (Integer) get("keyCooldown") < 4);
        display().keyReleased(code);
    }

    static void waitFor(BooleanSupplier condition) {
        // Every wait fails after 8 seconds, polling every 10 ms, and reports the game state.
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; game state " + (canvas() == null ? "none" : String.valueOf(state())));
            }
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** From the title, or any screen a key leaves, on to the main menu. */
    static void menu() {
        start();
        // Play (5) is left with the left soft key; title, intro, credits, ending, sound, best and
        // help are left with fire; banners are waited out.
        long end = System.currentTimeMillis() + 15000;
        while (state() != 21 && System.currentTimeMillis() < end) {
            int state = state();
            if (state == 5) {
                key(SOFT_LEFT);
            } else if (state == 32 || state == 34 || state == 36 || state == 91 || state == 111 || state == 121 || state == 132) {
                key(FIRE);
            } else {
                sleep(20);
            }
        }
        waitFor(() -> state() == 21);
    }

    static void select(int item) {
        // item must be 0 to 4: RIGHT wraps round five items, so any other value loops forever.
        while ((Integer) get("mainMenuSelection") != item) {
            key(RIGHT);
        }
    }

    /** Starts a day from the menu and waits for its banner. */
    static void day() {
        menu();
        select(0);
        key(FIRE);
        waitFor(() -> state() == 8);
    }

    static void play() {
        day();
        waitFor(() -> state() == 5);
    }

    /**
     * During the day banner: clears the maze and the bombs, puts the player at (x,y) and the ghosts
     * in walled cells 6 columns away, and holds the ghosts still; then waits for play.
     */
    static void quiet(int x, int y) {
        // Must run during the day banner (state 8), so all is set before play (state 5) starts.
        for (int[] row : maze()) {
            java.util.Arrays.fill(row, 0);
        }
        // Walls fill columns x+5 to x+7 and rows y-5 to y+5, wrapped; for (17,17) that is columns
        // 22 to 24, rows 12 to 22.
        for (int r = -5; r <= 5; r++) {
            for (int c = 5; c <= 7; c++) {
                maze()[wrap(y + r)][wrap(x + c)] = 1;
            }
        }
        for (int g = 0; g < 5; g++) {
            // Ghosts sit in the middle wall column at rows y-4, y-2, y, y+2 and y+4, each on an
            // opened cell; element 2 is the carried gem.
            ghosts()[g] = new int[] {wrap(x + 6), wrap(y - 4 + 2 * g), 0, 8};
            maze()[ghosts()[g][1]][ghosts()[g][0]] = 0;
        }
        for (int[] bomb : bombs()) {
            java.util.Arrays.fill(bomb, 0);
            // x and y of -1 mark a free bomb slot.
            bomb[0] = bomb[1] = -1;
        }
        player()[0] = x;
        player()[1] = y;
        set("ghostTimer", 1000000);
        // A ghostTimer of a million keeps the ghosts still.
        waitFor(() -> state() == 5);
    }

    static void quietPlay(int x, int y) {
        day();
        quiet(x, y);
    }

    /** With the player at (17,17) in play, one gem short of the target: the step onto it wins the day. */
    static void winDay() {
        set("collected", (Integer) get("targetScore") - 1);
        // maze is indexed [y][x], so this is cell (18,17); tile 4 pays one gem.
        maze()[17][18] = 4;
        key(RIGHT);
    }

    static int wrap(int value) {
        // The maze is 35 by 35; adding 35 first covers -35 to -1: wrap(-1) = 34, wrap(36) = 1.
        return (value + 35) % 35;
    }

    /** Lets the ghosts take one step together at the next frame. */
    static void moveGhosts() {
        set("ghostTimer", 0);
        // A timer back between 1 and 14 shows one step was taken; holding it again stops a second.
        waitFor(() -> (Integer) get("ghostTimer") > 0 && (Integer) get("ghostTimer") < 15);
        set("ghostTimer", 1000000);
    }
}
