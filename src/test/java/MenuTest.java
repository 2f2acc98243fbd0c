/*
 * Checks the main menu after a first start with sound on, with one Phone per test. It covers key
 * and digit navigation, the one-item scroll window and its arrows, the high-score, help and about
 * screens, the exit prompt and the more-games request. Keys go through go, which waits for each
 * screen change to settle; state is read from the canvas's fields.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Issue 4, jobs 2, 5, 6 and 7: the main menu and the screens it opens. One Phone per test. */
public class MenuTest {
    static final int START = 0, MORE = 1, SOUND = 2, SCORES = 3, HELP = 4, ABOUT = 5, EXIT = 6;
    Phone p;

    @Before
    public void start() throws Exception {
        p = Phone.firstStart(true);
    }

    @After
    public void end() throws Exception {
        p.stop();
    }

    /**
     * Steps one settled DOWN or UP at a time until selectedIndex equals item; item must lie in 0
     * to 6 for the loops to end.
     */
    void to(int item) throws Exception {
        while (p.i("selectedIndex") < item) {
            p.go(Phone.DOWN);
        }
        while (p.i("selectedIndex") > item) {
            p.go(Phone.UP);
        }
    }

    /** The scroll arrows are the white blocks above and below the one visible item (drifting stars aside). */
    boolean arrow(boolean up) throws Exception {
        // Row 233 lies above the visible item and row 279 below it. The three centre pixels must
        // be opaque white in each of three paints, 100 ms apart.
        int y = up ? 233 : 279;
        for (int k = 0; k < 3; k++) {
            int[] px = p.screen();
            for (int x = 119; x <= 121; x++) {
                // The pixel array is row-major, 240 per row.
                if (px[y * 240 + x] != 0xffffffff) {
                    return false;
                }
            }
            Thread.sleep(100);
        }
        return true;
    }

    @Test
    public void job2_upDownAndDigitsMoveOneItemAndFireFiveLeftSoftChoose() throws Exception {
        assertEquals(0, p.i("mode"));
        assertEquals(0, p.i("selectedIndex"));
        p.go(Phone.DOWN);
        assertEquals(1, p.i("selectedIndex"));
        // Digit 8 acts as DOWN and 2 as UP, and 5 chooses like FIRE.
        p.go('8');
        assertEquals(2, p.i("selectedIndex"));
        assertEquals(2, p.i("scrollIndex"));
        assertTrue(arrow(true) && arrow(false));
        p.go('2');
        p.go(Phone.UP);
        assertEquals(0, p.i("selectedIndex"));
        assertEquals(0, p.i("scrollIndex"));

        // Left soft enters name entry (mode 6), and right soft returns to the menu.
        p.go(Phone.SOFT_LEFT); // start
        assertEquals(6, p.i("mode"));
        p.go(Phone.SOFT_RIGHT);
        assertEquals(0, p.i("mode"));
        to(SCORES);
        p.go('5');
        assertEquals(1, p.i("mode"));
        p.go(Phone.SOFT_RIGHT);
        to(HELP);
        p.go(Phone.FIRE);
        assertEquals(3, p.i("mode"));
    }

    @Test
    public void menuStopsAtBothEndsAndScrollsWithTheCursor() throws Exception {
        assertFalse("no up arrow on the first item", arrow(true));
        assertTrue(arrow(false));
        p.go(Phone.UP);
        assertEquals(0, p.i("selectedIndex"));
        // Eight DOWNs from item 0 must stop at EXIT (6), with scrollIndex following the cursor at
        // each step.
        for (int k = 1; k <= 8; k++) {
            p.go(Phone.DOWN);
            assertEquals(Math.min(k, EXIT), p.i("selectedIndex"));
            assertEquals(Math.min(k, EXIT), p.i("scrollIndex"));
        }
        assertTrue(arrow(true));
        assertFalse("no down arrow on the last item", arrow(false));
        // Items are 38 pixels apart, so with EXIT shown the list's target is 240 - 6 * 38 = 12.
        assertEquals(240 - EXIT * 38, p.i("menuTargetY"));
        p.go(Phone.UP);
        assertEquals(5, p.i("selectedIndex"));
        assertEquals(5, p.i("scrollIndex"));
    }

    @Test
    public void job5_highScoresFitOnePageAndRightSoftGoesBack() throws Exception {
        to(SCORES);
        p.go(Phone.FIRE);
        assertEquals(1, p.i("mode"));
        assertEquals(10, p.i("rowsPerPage"));
        p.go(Phone.DOWN);
        p.go(Phone.UP);
        assertEquals("the ten rows fit on 240x320, so no paging", 0, p.i("rankScroll"));
        p.go(Phone.SOFT_RIGHT);
        assertEquals(0, p.i("mode"));
        assertEquals(SCORES, p.i("selectedIndex"));
    }

    @Test
    public void job6_helpScrollsWhileAKeyIsHeldAboutFitsAndRightSoftGoesBack() throws Exception {
        to(HELP);
        p.go(Phone.FIRE);
        assertEquals(3, p.i("mode"));
        // Help shows the first wrapped page and about the second; assertSame checks that they are
        // the same array objects.
        assertSame(((Object[]) p.get("wrappedPages"))[0], p.get("pageLines"));
        assertEquals(70, p.i("textScrollY"));
        // Text starts at 70; holding DOWN scrolls it up, and holding 2 for two seconds brings it
        // back and stops at 70.
        p.hold(Phone.DOWN, 600);
        int down = p.i("textScrollY");
        assertTrue("help text scrolled up: " + down, down < 70);
        Thread.sleep(300);
        assertEquals("stops when the key is let go", down, p.i("textScrollY"));
        p.hold('2', 2000);
        assertEquals("back at the top, no further", 70, p.i("textScrollY"));
        p.go(Phone.SOFT_RIGHT);
        assertEquals(0, p.i("mode"));

        to(ABOUT);
        p.go(Phone.FIRE);
        assertEquals(4, p.i("mode"));
        assertSame(((Object[]) p.get("wrappedPages"))[1], p.get("pageLines"));
        p.hold(Phone.DOWN, 600);
        assertEquals("the short about text does not scroll", 70, p.i("textScrollY"));
        p.go(Phone.SOFT_RIGHT);
        assertEquals(0, p.i("mode"));
    }

    @Test
    public void job7_exitAsksMoreGamesRequestsAndYesQuits() throws Exception {
        // requests is static and shared by every Phone, so it is emptied before counting.
        Phone.requests.clear();
        to(EXIT);
        p.go(Phone.FIRE);
        assertTrue("exit asks", (Boolean) p.get("exitPrompt"));
        p.go(Phone.SOFT_RIGHT);
        assertFalse((Boolean) p.get("exitPrompt"));
        assertEquals(0, p.i("mode"));

        to(MORE);
        p.go(Phone.FIRE);
        // More games hands one URL to the platform and leaves the MIDlet running.
        waitRequests(1);
        assertTrue(Phone.requests.get(0).indexOf("http://portal.example/") >= 0);
        assertTrue("still running", (Boolean) p.get("running"));

        to(EXIT);
        p.go(Phone.FIRE);
        // Yes on the exit prompt shows the more-games page without a new request; the next left
        // soft sends the second request and quits.
        p.go(Phone.SOFT_LEFT);
        assertTrue("yes opens the more-games page", (Boolean) p.get("moreGamesShown"));
        assertEquals(1, Phone.requests.size());
        p.press(Phone.SOFT_LEFT);
        waitRequests(2);
        // Polls up to 100 times at 50 ms, about five seconds, for MicroEmulator to drop the
        // MIDlet's context.
        for (int k = 0; k < 100 && MIDletBridge.getMIDletContext(p.midlet) != null; k++) {
            Thread.sleep(50);
        }
        assertNull("the MIDlet quit", MIDletBridge.getMIDletContext(p.midlet));
    }

    /**
     * Polls the same way for n recorded requests, then requires exactly n, so an extra request
     * also fails.
     */
    void waitRequests(int n) throws Exception {
        for (int k = 0; k < 100 && Phone.requests.size() < n; k++) {
            Thread.sleep(50);
        }
        assertEquals(n, Phone.requests.size());
    }
}
