import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Test;

/** Issue 5 part 4: the finish, the results, the unlock, the next level and the end of the game. */
public class LevelEndTest {
    static Phone p;

    @AfterClass
    public static void end() throws Exception {
        p.stop();
    }

    /** Rides to the finish; returns the level's score. */
    static int finish() throws Exception {
        int fin = p.i("cameraX") - 1, anim = ((byte[][]) p.get("animData"))[p.i("level") - 1][6] == 1 ? 13 : 10;
        int before = p.i("bonusValue");
        Rider.hold(p, Phone.RIGHT);
        Phone.until(() -> p.i("currentIndex") == fin, 20000, "finish");
        int riders = p.i("actionCount"), time = p.i("lives2");
        assertEquals("finish animation", anim + riders - 1, Rider.seq(p));
        Thread.sleep(300);
        Rider.release(p, Phone.RIGHT);
        assertEquals("stops at the finish", fin, p.i("currentIndex"));
        Phone.until(() -> (Boolean) p.get("bossActive"), 20000, "results");
        assertEquals(time, p.i("lives2"));
        assertEquals("total", before + riders * time, p.i("bonusValue"));
        Rider.panel(p);
        return riders * time;
    }

    @Test
    public void finishShowsResultsUnlocksAndGoesOnToTheEndOfTheGame() throws Exception {
        p = Rider.toGrid();
        p.set("bulletLife", 20);
        Rider.play(p, 20);
        int score20 = finish();
        assertTrue(score20 > 0);
        assertEquals("unlocked", 21, p.i("bulletLife"));
        assertEquals("saved", 21, Phone.record()[1]);
        assertFalse("total below the table", (Boolean) p.get("circular"));

        p.press(Phone.SOFT_LEFT);
        Rider.ready(p, 5);
        p.press(Phone.FIRE); // "continue" in the pause menu
        Rider.ready(p, 8);
        assertTrue((Boolean) p.get("drawn"));
        p.press(Phone.SOFT_RIGHT);
        Rider.riding(p);
        assertEquals(21, p.i("level"));
        assertEquals(500, p.i("lives2"));
        assertEquals(3, p.i("actionCount"));

        int score21 = finish();
        int total = score20 + score21;
        assertEquals(total, p.i("bonusValue"));
        assertTrue("entered the table", (Boolean) p.get("circular"));
        int row = p.i("highScoreRank");
        assertEquals(total, ((int[][]) p.get("highScores"))[row][3]);
        assertEquals(total, Phone.record()[5 + 4 * row + 3]);
        assertEquals(21, p.i("bulletLife"));
        p.press(Phone.SOFT_RIGHT); // no level after the last
        assertEquals(21, p.i("level"));
        p.press(Phone.SOFT_LEFT);
        Rider.ready(p, 1);
    }
}
