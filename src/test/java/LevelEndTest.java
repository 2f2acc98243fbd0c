/*
 * Unlocks level 20 and rides it to the finish. It then takes the pause menu's continue back to the
 * results and right soft on to level 21, the last. finish rides the current level and checks the
 * finish animation, that the rider stops, and the score added. After level 21 the total must enter
 * the high-score table and the saved record, and right soft must not go past the last level.
 */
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
        // Expected finish sequence: 13 when byte 6 of the level's cell data is 1, else 10, plus
        // one per rider beyond the first. Three riders on a 10 level give 12.
        int fin = p.i("finishIndex") - 1, anim = ((byte[][]) p.get("levelCells"))[p.i("level") - 1][6] == 1 ? 13 : 10;
        int before = p.i("totalScore");
        Rider.hold(p, Phone.RIGHT);
        Phone.until(() -> p.i("currentIndex") == fin, 20000, "finish");
        // The level's score is riders times time left. For example, 3 riders with 250 left give
        // 750.
        int riders = p.i("riders"), time = p.i("timeLeft");
        assertEquals("finish animation", anim + riders - 1, Rider.seq(p));
        // RIGHT is kept down past the finish to show the rider stays on the last index.
        Thread.sleep(300);
        Rider.release(p, Phone.RIGHT);
        assertEquals("stops at the finish", fin, p.i("currentIndex"));
        Phone.until(() -> (Boolean) p.get("resultOpen"), 20000, "results");
        assertEquals(time, p.i("timeLeft"));
        assertEquals("total", before + riders * time, p.i("totalScore"));
        Rider.panel(p);
        return riders * time;
    }

    @Test
    public void finishShowsResultsUnlocksAndGoesOnToTheEndOfTheGame() throws Exception {
        p = Rider.toGrid();
        p.set("unlockedLevels", 20);
        Rider.play(p, 20);
        int score20 = finish();
        assertTrue(score20 > 0);
        assertEquals("unlocked", 21, p.i("unlockedLevels"));
        // Word 1 of the saved record holds the unlocked count.
        assertEquals("saved", 21, Phone.record()[1]);
        assertFalse("total below the table", (Boolean) p.get("newHighScore"));

        p.press(Phone.SOFT_LEFT);
        Rider.ready(p, 5);
        p.press(Phone.FIRE); // "continue" in the pause menu
        Rider.ready(p, 8);
        assertTrue((Boolean) p.get("resultDrawn"));
        p.press(Phone.SOFT_RIGHT);
        Rider.riding(p);
        assertEquals(21, p.i("level"));
        assertEquals(500, p.i("timeLeft"));
        assertEquals(3, p.i("riders"));

        int score21 = finish();
        int total = score20 + score21;
        assertEquals(total, p.i("totalScore"));
        assertTrue("entered the table", (Boolean) p.get("newHighScore"));
        int row = p.i("highScoreRank");
        assertEquals(total, ((int[][]) p.get("highScores"))[row][3]);
        assertEquals(total, Phone.record()[5 + 4 * row + 3]);
        assertEquals(21, p.i("unlockedLevels"));
        p.press(Phone.SOFT_RIGHT); // no level after the last
        assertEquals(21, p.i("level"));
        p.press(Phone.SOFT_LEFT);
        Rider.ready(p, 1);
    }
}
