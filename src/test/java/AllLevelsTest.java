/*
 * Drives the game through all 21 levels in one session. From the level grid it first checks that
 * the locked second cell will not start, then for each level it picks the cell with choose, waits
 * for the ride, checks the loaded objects and track indices, rides with rideToFinish and returns
 * with backToGrid. Each finish must unlock the next level, with the count capped at 21. Standard
 * output is captured for the whole run and replayed afterwards, and any error text in it fails the
 * test.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Issue 5 part 7: every level is chosen in the grid once unlocked, loads and is ridden to its finish. */
public class AllLevelsTest {
    Phone p;

    /** Answers the tutorial boxes with the key each asks for, and continues after a lost level. */
    void rideToFinish() throws Exception {
        int fin = p.i("finishIndex") - 1;
        // Each level gets one minute; the assertion in the loop reports the level and position
        // once this runs out.
        long end = System.currentTimeMillis() + 60000;
        Rider.hold(p, Phone.RIGHT);
        // The rider stops one index before finishIndex, and the ride is over once he is there and
        // either the result panel is open or textIndex has reached 9.
        while (!(p.i("currentIndex") == fin && ((Boolean) p.get("resultOpen") || p.i("textIndex") == 9))) {
            assertTrue("level " + p.i("level") + " stuck at " + p.i("currentIndex"), System.currentTimeMillis() < end);
            // A tutorial box is answered only when it is fully open: mode 9, width 240 and height
            // at its target. The accelerate and brake lessons need RIGHT or LEFT held until play
            // (mode 8) resumes; other boxes close on FIRE.
            if (p.i("mode") == 9 && p.i("boxWidth") == 240 && p.i("boxHeight") == p.i("boxTargetHeight")) {
                Rider.release(p, Phone.RIGHT);
                int key = (Boolean) p.get("brakeLesson") ? Phone.LEFT : Phone.RIGHT;
                if ((Boolean) p.get("accelLesson") || (Boolean) p.get("brakeLesson")) {
                    Rider.hold(p, key);
                    Phone.until(() -> p.i("mode") == 8, 5000, "box closed");
                    Thread.sleep(300);
                    Rider.release(p, key);
                } else {
                    p.press(Phone.FIRE);
                }
                Rider.hold(p, Phone.RIGHT);
            }
            // A lost level's panel is answered with FIRE on its first choice, continue, and RIGHT
            // is held again once the ride restarts.
            if ((Boolean) p.get("levelFailed")) {
                Rider.release(p, Phone.RIGHT);
                Rider.panel(p);
                p.press(Phone.FIRE);
                Rider.riding(p);
                Rider.hold(p, Phone.RIGHT);
            }
            Thread.sleep(10);
        }
        Rider.release(p, Phone.RIGHT);
    }

    /** From the level's end back to the grid through the pause menu's quit and the main menu. */
    void backToGrid() throws Exception {
        // Level 1 can end on its last tutorial box (textIndex 9) instead of the result panel, so
        // that box is closed first.
        if (p.i("textIndex") == 9 && p.i("level") == 1) {
            Phone.until(() -> p.i("mode") == 9 && p.i("boxWidth") == 240 && p.i("boxHeight") == p.i("boxTargetHeight"), 10000, "last box");
            p.press(Phone.FIRE);
            Rider.riding(p);
        } else {
            Rider.panel(p);
        }
        p.press(Phone.SOFT_LEFT);
        // Mode 5 is the pause menu; UP from its first item wraps to quit, FIRE asks and left soft
        // confirms.
        Rider.ready(p, 5);
        p.press(Phone.UP); // "quit", the last item
        p.press(Phone.FIRE);
        p.press(Phone.SOFT_LEFT);
        Rider.startToGrid(p);
    }

    /**
     * The grid has rows of six, so DOWN (six cells) comes first, then RIGHT or LEFT along the row.
     * For level 14, index 13 lies in row 2: two DOWNs from row 0, then sideways to 13.
     */
    void choose(int level) throws Exception {
        while (p.i("levelCursor") / 6 < (level - 1) / 6) {
            p.press(Phone.DOWN);
        }
        while (p.i("levelCursor") != level - 1) {
            p.press(p.i("levelCursor") < level - 1 ? Phone.RIGHT : Phone.LEFT);
        }
        p.press(Phone.FIRE);
    }

    @Test
    public void everyLevelIsChosenLoadsAndIsRiddenToItsFinish() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            p = Rider.toGrid();
            p.set("frameDelay", 20); // a faster game clock; the rides are still driven by keys
            // FIRE on cell 2 must leave the game in the grid (mode 2); LEFT puts the cursor back
            // on cell 0.
            p.press(Phone.RIGHT);
            p.press(Phone.FIRE);
            assertEquals("level 2 is locked", 2, p.i("mode"));
            p.press(Phone.LEFT);
            for (int level = 1; level <= 21; level++) {
                choose(level);
                Rider.riding(p);
                assertEquals(level, p.i("level"));
                // Each level's data holds seven bytes per object, so the object count is its
                // length divided by seven.
                assertEquals(((byte[][]) p.get("levelData"))[level - 1].length / 7, ((Object[]) p.get("objects")).length);
                assertTrue(p.i("startIndex") < p.i("finishIndex") - 1);
                rideToFinish();
                assertEquals(Math.min(level + 1, 21), p.i("unlockedLevels"));
                if (level < 21) {
                    backToGrid();
                }
            }
            p.stop();
        } finally {
            System.setOut(out);
            System.out.print(log);
        }
        // (?s) lets the pattern span line breaks, so "Erro" or "Exception" anywhere in the log
        // fails the test.
        assertFalse("errors printed", log.toString().matches("(?s).*(Erro|Exception).*"));
    }
}
