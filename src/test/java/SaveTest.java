/*
 * Checks the game's saved record through Phone: the defaults on a first start with nothing stored,
 * the record's layout (two values, three letters, then ten rows of three letters and a score), how
 * a new high score is ranked, and the unlock saved when a level is finished. Each test opens its
 * phone with first(), restart() opens a new one at the menu that must read back what was saved,
 * and end() stops whichever phone is current.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Issue 4, job 11 and its rules: record store LANCHE2, the first-start defaults, the top ten, level unlocking. */
public class SaveTest {
    Phone p;

    @After
    public void end() throws Exception {
        p.stop();
    }

    Phone first(boolean sound) throws Exception {
        return p = Phone.firstStart(sound);
    }

    /**
     * The phone is stopped without a wipe, so the next one starts from the stored record; the
     * round-trip checks depend on that.
     */
    Phone restart() throws Exception {
        p.stop();
        p = Phone.atMenu(false);
        p.settle();
        return p;
    }

    @Test
    public void firstStartWithoutRecordHasDefaultTableLettersAndOnlyLevelOne() throws Exception {
        first(false);
        assertNull("nothing saved yet", Phone.record());
        int[][] t = (int[][]) p.get("highScores");
        for (int i = 0; i < 10; i++) {
            // Default row i is three letters 53 and 20000 - 2000i points, from 20000 at row 0 down
            // to 2000 at row 9.
            assertArrayEquals("row " + i, new int[] {53, 53, 53, 20000 - 2000 * i}, t[i]);
        }
        assertArrayEquals(new int[] {53, 53, 53}, (int[]) p.get("initials"));
        assertEquals(1, p.i("unlockedLevels"));
    }

    @Test
    public void saveFormatIsSoundLevelLettersThenTableAndRoundTrips() throws Exception {
        first(true);
        int[][] t = new int[10][];
        for (int i = 0; i < 10; i++) {
            t[i] = new int[] {54 + i, 60 + i, 66 + i, 9000 - 500 * i};
        }
        p.set("highScores", t);
        p.set("initials", new int[] {70, 71, 72});
        p.set("unlockedLevels", 9);
        p.call("saveState");
        int[] r = Phone.record();
        // 45 is 5 leading values (50 here with sound on, then the unlocked level and the three
        // letters) plus 10 rows of 4.
        assertEquals(45, r.length);
        assertArrayEquals(new int[] {50, 9, 70, 71, 72}, java.util.Arrays.copyOf(r, 5));
        for (int i = 0; i < 10; i++) {
            // Row i sits at 5 + 4i to 8 + 4i, so row 9 ends at index 44, the record's last value.
            assertArrayEquals("row " + i, t[i], java.util.Arrays.copyOfRange(r, 5 + 4 * i, 9 + 4 * i));
        }
        restart();
        assertEquals(9, p.i("unlockedLevels"));
        assertArrayEquals(new int[] {70, 71, 72}, (int[]) p.get("initials"));
        assertTrue(java.util.Arrays.deepEquals(t, (int[][]) p.get("highScores")));
    }

    int insert(int[] letters, int score) throws Exception {
        p.set("initials", letters);
        p.set("totalScore", score);
        // Reset to -1 so the rank read back is the one saveHighScore set for this score.
        p.set("highScoreRank", -1);
        p.call("saveHighScore");
        return p.i("highScoreRank");
    }

    @Test
    public void newHighScoreTakesItsPlaceInOrderAndIsSaved() throws Exception {
        first(false);
        // On the default table 15000 ranks 3, after 20000, 18000 and 16000; 30000 then goes first,
        // pushing 4000 and 2000 out; 6000 ties the last row and replaces it.
        assertEquals(3, insert(new int[] {54, 55, 56}, 15000));
        assertEquals(0, insert(new int[] {57, 58, 59}, 30000));
        assertEquals("a tie with the last row takes the last row", 9, insert(new int[] {60, 61, 62}, 6000));
        int[] scores = {30000, 20000, 18000, 16000, 15000, 14000, 12000, 10000, 8000, 6000};
        int[][] t = (int[][]) p.get("highScores");
        for (int i = 0; i < 10; i++) {
            assertEquals("row " + i, scores[i], t[i][3]);
        }
        assertArrayEquals(new int[] {57, 58, 59, 30000}, t[0]);
        assertArrayEquals(new int[] {54, 55, 56, 15000}, t[4]);
        assertArrayEquals(new int[] {53, 53, 53, 14000}, t[5]);
        assertArrayEquals(new int[] {60, 61, 62, 6000}, t[9]);
        assertEquals("the table page shows the new row", 0, p.i("rankScroll"));
        int[] r = Phone.record();
        // Rows 4 and 9 start at 5 + 4*4 = 21 and 5 + 4*9 = 41, showing the inserts reached the
        // record.
        assertArrayEquals(t[4], java.util.Arrays.copyOfRange(r, 21, 25));
        assertArrayEquals(t[9], java.util.Arrays.copyOfRange(r, 41, 45));
    }

    @Test
    public void job11_finishingALevelUnlocksTheNextAndLettersAndLevelComeBackAfterRestart() throws Exception {
        first(false);
        p.go(Phone.FIRE);
        p.press(Phone.DOWN); // first letter B
        p.go(Phone.FIRE);
        p.set("unlockedLevels", 2); // as if level 1 was done
        p.press(Phone.RIGHT);
        p.press(Phone.FIRE);
        p.waitFor("mode", 8, 20000);
        p.riding();
        // Set 3 points short of finishIndex at speed 20, the car finishes on its own; finishing
        // level 2 raises unlockedLevels to 3 and writes the record.
        p.set("currentIndex", p.i("finishIndex") - 3); // close to the finish, riding on
        p.set("speed", 20);
        p.waitFor("unlockedLevels", 3, 20000);
        int[] r = Phone.record();
        assertNotNull("saved when unlocked", r);
        assertEquals(3, r[1]);
        assertEquals(54, r[2]);

        restart();
        assertEquals(3, p.i("unlockedLevels"));
        assertEquals(54, ((int[]) p.get("initials"))[0]);
        p.go(Phone.FIRE);
        p.go(Phone.FIRE);
        for (int k = 0; k < 3; k++) {
            p.press(Phone.RIGHT);
        }
        // Three moves right reach level 4, beyond the 3 unlocked, so FIRE leaves the game in the
        // grid (mode 2); one move left reaches level 3, which starts.
        p.go(Phone.FIRE); // level 4 still locked
        Thread.sleep(300);
        assertEquals(2, p.i("mode"));
        p.press(Phone.LEFT);
        p.press(Phone.FIRE);
        p.waitFor("mode", 8, 20000);
        assertEquals(3, p.i("level"));
    }
}
