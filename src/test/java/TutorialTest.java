import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Test;

/** Issue 5 part 5: the level 1 tutorial boxes, where they open and which key closes them. */
public class TutorialTest {
    static Phone p;

    @AfterClass
    public static void end() throws Exception {
        p.stop();
    }

    /** Waits for text box n fully open; checks it opened within two cells of cell column cx (-1: at the back-stop). */
    static void box(int n, int cx, boolean top) throws Exception {
        // Mode 9 is a text box; it is fully open at width 240 and at its target height.
        Phone.until(() -> p.i("mode") == 9 && p.i("textIndex") == n && p.i("boxWidth") == 240
                && p.i("boxHeight") == p.i("boxTargetHeight"), 20000, "text box " + n);
        int x = Rider.path(p)[p.i("currentIndex")][0];
        if (cx < 0) {
            assertEquals(p.i("startIndex"), p.i("currentIndex"));
        } else {
            // Within 32 px, two cells, of the centre of cell column cx.
            assertEquals("box " + n + " place", cx * 16 + 8, x, 32);
        }
        // top means the box centre lies in the upper half of the 320-px screen.
        assertEquals(top, p.i("dialogCenterY") < 160);
    }

    /**
     * Each key must leave the box open and must not start closing it.
     */
    static void refused(int... keys) throws Exception {
        for (int k : keys) {
            p.press(k);
            assertEquals("key " + k, 9, p.i("mode"));
            assertFalse((Boolean) p.get("boxClosing"));
        }
    }

    /** Holds key (left held) until the box is gone and the car has moved. */
    static void goOn(int key) throws Exception {
        int at = p.i("currentIndex");
        Rider.hold(p, key);
        // Mode 8 alone is not enough: the key must also have moved the car.
        Phone.until(() -> p.i("mode") == 8 && p.i("currentIndex") != at, 10000, "box closed by " + key);
    }

    static void closeWithFire() throws Exception {
        p.press(Phone.FIRE);
        assertTrue((Boolean) p.get("boxClosing"));
        Phone.until(() -> p.i("mode") == 8, 5000, "box closed");
    }

    @Test
    public void tutorialBoxesOpenOnTheWayAndOnlyTheAskedKeyGoesOn() throws Exception {
        p = Rider.toGrid();
        Rider.play(p, 1);
        byte[] objs = ((byte[][]) p.get("levelData"))[0]; // shape 16 triggers: text, side, ..., cell x, cell y
        box(2, -1, true);
        // 52, 53 and 54 are the MIDP codes of number keys 4, 5 and 6.
        refused(Phone.FIRE, 53, 52, Phone.LEFT, Phone.UP);
        goOn(Phone.RIGHT);
        // The object row gives the text at +1, the side at +2 (0 is top) and the cell column at
        // +5.
        box(objs[1], objs[5], objs[2] == 0);
        Rider.release(p, Phone.RIGHT);
        assertEquals(3, objs[1]);
        refused(Phone.FIRE, 54, Phone.RIGHT);
        goOn(52);
        box(4, -1, true);
        Rider.release(p, 52);
        closeWithFire();
        for (int k = 1; k < 3; k++) { // the slope hint and the enemies
            Rider.hold(p, 54);
            box(objs[k * 7 + 1], objs[k * 7 + 5], objs[k * 7 + 2] == 0);
            Rider.release(p, 54);
            closeWithFire();
        }
        Rider.hold(p, 54);
        // Box 9 opens at cell column 37, in the lower half.
        box(9, 37, false);
        Rider.release(p, 54);
        assertEquals(p.i("finishIndex") - 1, p.i("currentIndex"));
        assertEquals("level 2 unlocked", 2, p.i("unlockedLevels"));
        p.press(Phone.FIRE);
        Rider.riding(p);
        assertEquals(2, p.i("level"));
    }
}
