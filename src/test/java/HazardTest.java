import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 5 parts 2 (hazards, rider loss, time out) and 3 (the lost dialog). */
public class HazardTest {
    static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        p = Rider.toGrid();
    }

    @AfterClass
    public static void end() throws Exception {
        p.stop();
    }

    /**
     * Part 2 on level 20 (a bomber, shape 5, and a shooter, shape 9): objects placed from the level data, bombs and
     * shots fly, a hit costs one rider with shake, corner marks, falling and flying rider; a run out of time stops at 0
     * and scores 0.
     */
    @Test
    public void hazardsShootAndCostRidersAndTimeStopsAtZero() throws Exception {
        Rider.toGrid(p);
        Rider.play(p, 20);
        // Level 20 is at index 19.
        byte[] data = ((byte[][]) p.get("levelData"))[19];
        Object[] objects = (Object[]) p.get("objects");
        assertEquals(data.length / 7, objects.length);
        for (int k = 0; k < objects.length; k++) {
            // Byte 0 of each 7-byte record is the shape, and bytes 5 and 6 are the position in
            // steps of 16 pixels. The objects may have moved a little by now, so up to 32 pixels
            // off is accepted.
            assertEquals((int) data[k * 7], Phone.get(objects[k], "shape"));
            assertEquals(data[k * 7 + 5] * 16, (Integer) Phone.get(objects[k], "x"), 32);
            assertEquals(data[k * 7 + 6] * 16, (Integer) Phone.get(objects[k], "y"), 32);
        }
        // With 3 time units left, the run times out before the finish, so the result is a
        // timed-out run.
        p.set("timeLeft", 3);
        Rider.hold(p, Phone.RIGHT);
        boolean bombs = false, shots = false, shake = false, corners = false, fall = false, fly = false;
        // Starts from the full 3 riders, so the first drop records the loss animation's sequence.
        int riders = 3, lossSeq = -1, fin = p.i("finishIndex") - 1;
        while (!(Boolean) p.get("resultOpen")) {
            for (int[] c : (int[][]) p.get("bombs")) {
                // -1 in slot 0 marks an unused bomb or shot.
                bombs |= c[0] != -1;
            }
            for (int[] b : (int[][]) p.get("shots")) {
                shots |= b[0] != -1;
            }
            if (p.i("riders") < riders) {
                riders = p.i("riders");
                lossSeq = Rider.seq(p);
            }
            // Counts only when both axes are offset in the same sample.
            shake |= p.i("shakeX") != 0 && p.i("shakeY") != 0;
            corners |= (Boolean) p.get("hitEffectOn") && p.i("cornerSlide") > 0;
            fall |= ((int[][]) p.get("fallingRiders"))[0][0] != -1;
            fly |= (Boolean) p.get("flyActive");
            assertTrue(p.i("timeLeft") >= 0 && p.i("currentIndex") <= fin);
            Thread.sleep(10);
        }
        Rider.release(p, Phone.RIGHT);
        assertTrue("bombs " + bombs + " shots " + shots, bombs && shots);
        assertEquals("one rider lost", 2, riders);
        assertEquals("losing-rider animation", 3 + 2, lossSeq);
        assertTrue("shake " + shake + " corners " + corners + " fall " + fall + " fly " + fly, shake && corners && fall && fly);
        assertEquals(0, p.i("timeLeft"));
        assertEquals("score of a run out of time", 0, p.i("totalScore"));
    }

    /** Level 6 with one rider: its enemy takes him, the level is lost. */
    static void loseLevel6(int total) throws Exception {
        assertEquals(6, p.i("level"));
        // With one rider, the first hit loses the level.
        p.set("riders", 1);
        p.set("totalScore", total); // as if earned on earlier levels
        Rider.hold(p, Phone.RIGHT);
        Phone.until(() -> (Boolean) p.get("levelFailed"), 15000, "loss");
        Rider.release(p, Phone.RIGHT);
        assertEquals(0, p.i("riders"));
        assertTrue(p.i("currentIndex") < p.i("finishIndex") - 1);
        Rider.panel(p);
    }

    /**
     * Presses DOWN until failChoice wraps back to 0, so the count is the number of choices and the
     * cursor ends on the first. The limit of 9 ends the loop if it never wraps.
     */
    static int choices() throws Exception {
        int n = 0;
        do {
            p.press(Phone.DOWN);
            n++;
        } while (p.i("failChoice") != 0 && n < 9);
        return n;
    }

    /** Part 3: continue retries with 100 less time, give up goes to the menu, a total for the table adds that choice. */
    @Test
    public void lostDialogContinuesGivesUpOrShowsTheTable() throws Exception {
        Rider.toGrid(p);
        Rider.play(p, 6);
        loseLevel6(0);
        assertFalse((Boolean) p.get("newHighScore"));
        assertEquals("continue, give up", 2, choices());
        p.press(Phone.FIRE);
        Rider.riding(p);
        // Continuing gives 100 less than the 500 a fresh level starts with.
        assertEquals(400, p.i("timeLeft"));
        assertEquals(3, p.i("riders"));
        assertEquals(p.i("startIndex"), p.i("currentIndex"));

        loseLevel6(5000);
        // A total of 5000 is enough to enter the table.
        assertTrue((Boolean) p.get("newHighScore"));
        int[][] table = (int[][]) p.get("highScores");
        int row = p.i("highScoreRank");
        assertEquals(5000, table[row][3]);
        // The saved record holds 5 ints, then 4 per table row, with the score at offset 3 of the
        // row.
        assertEquals(5000, Phone.record()[5 + 4 * row + 3]);
        assertEquals("continue, give up, high scores", 3, choices());
        // With three choices, two UPs from 0 wrap to 2 and then reach 1, give up.
        p.press(Phone.UP);
        p.press(Phone.UP);
        assertEquals(1, p.i("failChoice"));
        p.press(Phone.FIRE);
        // Give up leads to the main menu (mode 0).
        Rider.ready(p, 0);

        Rider.startToGrid(p);
        Rider.play(p, 6);
        loseLevel6(6000);
        // choices() is not called this time, so the cursor is still at 0; one UP wraps to 2, high
        // scores.
        p.press(Phone.UP);
        assertEquals(2, p.i("failChoice"));
        p.press(Phone.FIRE);
        Rider.ready(p, 1);
        assertEquals(6000, ((int[][]) p.get("highScores"))[p.i("highScoreRank")][3]);
    }
}
