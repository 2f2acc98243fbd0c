/*
 * Covers sound, name entry, level loading, the pause menu, pausing the MIDlet, taps and the level
 * grid, each on a fresh first start. phone keeps the new Phone in p so that end stops it even
 * after a failed assertion, and end skips stopping when no Phone was made. Steps go through go or
 * the local tap, which wait for screen changes to finish. Results are read from canvas fields such
 * as mode, currentTrack, musicVolume and levelCursor.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Issue 4, jobs 3, 4, 8, 9 and 10, and the level grid's bounds. One Phone per test, first start each. */
public class PlayTest {
    Phone p;

    Phone phone(boolean sound) throws Exception {
        return p = Phone.firstStart(sound);
    }

    @After
    public void end() throws Exception {
        if (p != null) {
            p.stop();
        }
    }

    /**
     * Sends n DOWNs, each followed by a settle.
     */
    void down(int n) throws Exception {
        for (int k = 0; k < n; k++) {
            p.go(Phone.DOWN);
        }
    }

    @Test
    public void job3_soundItemsToggleMusicZeroOnMenusOneInPlay() throws Exception {
        phone(true);
        // With sound on, the menu plays track 0. The sound item, two down, sets musicVolume to 0,
        // stops the track (-1) and drops the player; FIRE again restores it.
        p.waitFor("currentTrack", 0, 5000);
        down(2);
        p.go(Phone.FIRE);
        assertEquals(0, p.i("musicVolume"));
        p.waitFor("currentTrack", -1, 5000);
        assertNull(p.get("midiPlayer"));
        p.go(Phone.FIRE);
        assertTrue(p.i("musicVolume") != 0);
        p.waitFor("currentTrack", 0, 5000);

        // Back up to start, then into level 2, whose track is 1.
        p.go(Phone.UP);
        p.go(Phone.UP);
        p.toPlay(2);
        p.waitFor("currentTrack", 1, 5000);
        p.go(Phone.SOFT_LEFT);
        assertEquals(5, p.i("mode"));
        // Sound is two items down in the pause menu too; toggling it off and on brings track 1
        // back, and continue keeps it playing.
        down(2);
        p.go(Phone.FIRE); // pause menu: sound
        assertEquals(0, p.i("musicVolume"));
        p.waitFor("currentTrack", -1, 5000);
        p.go(Phone.FIRE);
        p.waitFor("currentTrack", 1, 5000);
        p.go(Phone.UP);
        p.go(Phone.UP);
        p.go(Phone.FIRE); // continue
        assertEquals(8, p.i("mode"));
        assertEquals(1, p.i("currentTrack"));
    }

    @Test
    public void job4_nameEntryThenOnlyUnlockedLevelThenLoaderThreadFillsBarThenPlay() throws Exception {
        phone(false);
        p.go(Phone.FIRE);
        assertEquals(6, p.i("mode"));
        p.press(Phone.DOWN);  // letter 1: A -> B
        p.press(Phone.RIGHT);
        p.press(Phone.UP);    // letter 2: A -> Z
        p.press(Phone.LEFT);
        p.press(Phone.LEFT);  // from letter 1 round to letter 3
        assertArrayEquals(new int[] {54, 78, 53}, (int[]) p.get("initials"));
        assertEquals(2, p.i("initialIndex"));
        p.go(Phone.FIRE);
        assertEquals(2, p.i("mode"));
        // A first start unlocks only level 1.
        assertEquals(1, p.i("unlockedLevels"));

        p.press(Phone.RIGHT);
        p.go(Phone.FIRE); // level 2 is locked
        // FIRE on a locked cell starts no transition, and the game stays in the grid.
        Thread.sleep(500);
        assertEquals(2, p.i("mode"));
        assertFalse((Boolean) p.get("transitioning"));
        p.press(Phone.LEFT);
        // FIRE is sent without press's 200 ms wait, so the loop can watch the loading screen (mode
        // 7) from its start.
        p.display().keyPressed(Phone.FIRE);
        p.display().keyReleased(Phone.FIRE);
        String loader = null;
        // bars counts changes of loadProgress strictly between 0 and its full 120, which shows at
        // least two steps. loader records the class of the loader thread while the field is set.
        int bars = 0, last = -1;
        long end = System.currentTimeMillis() + 20000;
        while (p.i("mode") != 8 && System.currentTimeMillis() < end) {
            Object t = p.get("loaderThread");
            if (t != null) {
                loader = t.getClass().getName();
            }
            int bar = p.i("loadProgress");
            if (p.i("mode") == 7 && bar > 0 && bar < 120 && bar != last) {
                bars++;
                last = bar;
            }
            Thread.sleep(5);
        }
        assertEquals("LevelLoader", loader);
        assertTrue("the bar filled step by step", bars >= 2);
        assertEquals(8, p.i("mode"));
        assertEquals(1, p.i("level"));
        assertEquals(120, p.i("loadProgress"));
        // Once play starts, loading is off, the bar stays full and the thread field is cleared.
        assertFalse("level loaded", (Boolean) p.get("loading"));
        assertNull(p.get("loaderThread"));
    }

    @Test
    public void job8_pauseMenuContinueRetryWrapsScoresHelpAndQuitAsks() throws Exception {
        phone(false);
        p.toPlay(2);
        p.go(Phone.SOFT_LEFT);
        assertEquals(5, p.i("mode"));
        assertEquals(0, p.i("selectedIndex"));
        p.go(Phone.FIRE); // continue
        assertEquals(8, p.i("mode"));
        // Continue keeps the 500 limit; retry below restarts level 2 with 100 less, 400.
        assertEquals(500, p.i("timeLimit"));

        p.riding();
        p.go(Phone.SOFT_LEFT);
        p.go(Phone.DOWN);
        p.go(Phone.FIRE); // retry
        assertEquals(8, p.i("mode"));
        assertEquals(400, p.i("timeLimit"));
        assertEquals(2, p.i("level"));

        p.riding();
        p.go(Phone.SOFT_LEFT);
        // The pause menu wraps: UP from continue reaches item 6, quit, and DOWN returns to 0.
        // Three DOWNs reach scores (mode 1) and the next item help (mode 3); two more reach quit.
        p.go(Phone.UP);
        assertEquals("wraps to quit", 6, p.i("selectedIndex"));
        p.go(Phone.DOWN);
        assertEquals("wraps to continue", 0, p.i("selectedIndex"));
        down(3);
        p.go(Phone.FIRE);
        assertEquals(1, p.i("mode"));
        p.go(Phone.SOFT_RIGHT);
        assertEquals(5, p.i("mode"));
        p.go(Phone.DOWN);
        p.go(Phone.FIRE);
        assertEquals(3, p.i("mode"));
        p.go(Phone.SOFT_RIGHT);
        assertEquals(5, p.i("mode"));
        down(2);
        p.go(Phone.FIRE); // quit
        assertTrue("quit asks", (Boolean) p.get("quitPrompt"));
        p.go(Phone.SOFT_RIGHT);
        assertFalse((Boolean) p.get("quitPrompt"));
        assertEquals(5, p.i("mode"));
        p.go(Phone.FIRE);
        p.go(Phone.SOFT_LEFT);
        assertEquals(0, p.i("mode"));
    }

    /**
     * Compares the centre pixel, row 120 and column 120, with the box colour.
     */
    boolean box() throws Exception {
        return p.screen()[120 * 240 + 120] == 0xffffbb00;
    }

    @Test
    public void job9_hiddenPausesWithBoxStopsMusicAndResumesOnRightSoftOrTap() throws Exception {
        phone(true);
        p.toPlay(2);
        p.waitFor("currentTrack", 1, 5000);
        // After pauseApp the game sets hidden, draws the box, stops the music and freezes
        // animTick.
        MIDletBridge.getMIDletAccess(p.midlet).pauseApp();
        Thread.sleep(300);
        assertTrue((Boolean) p.get("hidden"));
        assertTrue("游戏暂停中 box", box());
        assertEquals(-1, p.i("currentTrack"));
        int tick = p.i("animTick");
        Thread.sleep(500);
        assertEquals("the game stands still", tick, p.i("animTick"));
        // FIRE is ignored while hidden; right soft or a tap resumes.
        p.press(Phone.FIRE);
        assertTrue("only right soft resumes", (Boolean) p.get("hidden"));
        p.press(Phone.SOFT_RIGHT);
        assertFalse((Boolean) p.get("hidden"));
        assertFalse(box());
        p.waitFor("currentTrack", 1, 5000);
        assertTrue(p.i("animTick") > tick);

        MIDletBridge.getMIDletAccess(p.midlet).pauseApp();
        Thread.sleep(300);
        // A tap also resumes play (mode 8), and track 1 returns.
        p.tap(120, 200);
        assertFalse((Boolean) p.get("hidden"));
        assertEquals(8, p.i("mode"));
        p.waitFor("currentTrack", 1, 5000);
    }

    /**
     * Taps, then waits for the screen change to settle, as go does for keys.
     */
    void tap(int x, int y) throws Exception {
        p.tap(x, y);
        p.settle();
    }

    @Test
    public void job10_tapsOnEachScreenDoWhatTheirKeysDo() throws Exception {
        phone(false);
        tap(120, 290); // below the item: down
        assertEquals(1, p.i("selectedIndex"));
        tap(120, 100); // above: up
        assertEquals(0, p.i("selectedIndex"));
        tap(120, 250); // on the chosen item: fire
        assertEquals(6, p.i("mode"));
        tap(119, 160); // letter 2
        assertEquals(1, p.i("initialIndex"));
        tap(119, 145); // above it: up
        assertEquals(78, ((int[]) p.get("initials"))[1]);
        tap(10, 305); // left soft
        assertEquals(2, p.i("mode"));
        // Level 2 is unlocked directly so that its cell can be chosen.
        p.set("unlockedLevels", 2);
        tap(63, 93); // cell 2 chosen
        assertEquals(1, p.i("levelCursor"));
        tap(63, 93); // and again: fire
        p.waitFor("mode", 8, 20000);
        p.riding();
        tap(10, 305);
        assertEquals(5, p.i("mode"));
        tap(120, 111); // pause menu item 2 (retry)
        assertEquals(1, p.i("selectedIndex"));
        tap(120, 111);
        assertEquals(8, p.i("mode"));
        // Retry by tap lowers the limit to 400, as it does by keys.
        assertEquals(400, p.i("timeLimit"));
    }

    @Test
    public void levelGridKeepsTheCursorInsideItsTwentyOneCells() throws Exception {
        phone(false);
        p.go(Phone.FIRE);
        p.go(Phone.FIRE);
        assertEquals(2, p.i("mode"));
        // Cells 0 to 20 lie in rows of six. LEFT and RIGHT stop at row ends, DOWN adds six and UP
        // subtracts six, and digits 2, 4, 6 and 8 act as arrows. DOWN from 17 would give 23, so it
        // stops at 20, the last cell.
        int[][] steps = { // key, cell after it
            {Phone.UP, 0}, {Phone.LEFT, 0}, {'6', 1}, {Phone.RIGHT, 2}, {Phone.RIGHT, 3}, {Phone.RIGHT, 4},
            {Phone.RIGHT, 5}, {Phone.RIGHT, 5}, {'8', 11}, {Phone.DOWN, 17}, {Phone.DOWN, 20}, {Phone.DOWN, 20},
            {Phone.RIGHT, 20}, {'4', 19}, {Phone.LEFT, 18}, {Phone.LEFT, 18}, {'2', 12}, {Phone.UP, 6}, {Phone.UP, 0}};
        for (int[] s : steps) {
            p.press(s[0]);
            assertEquals("after key " + s[0], s[1], p.i("levelCursor"));
        }
        assertEquals("all four rows fit, no scrolling", 0, p.i("gridScroll"));
        // Cells are 33 px wide from x 25 and 50 px tall from y 88. Column 4 of row 3 is index 22,
        // past the last cell, so the cursor stays at 0; column 2 of row 3 is index 20.
        p.tap(25 + 4 * 33 + 5, 88 + 3 * 50 + 5); // where cell 23 would be
        assertEquals(0, p.i("levelCursor"));
        p.tap(25 + 2 * 33 + 5, 88 + 3 * 50 + 5); // cell 21, the last
        assertEquals(20, p.i("levelCursor"));
    }
}
