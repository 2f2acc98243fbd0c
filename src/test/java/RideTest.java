import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 5 parts 1 and 6 and the speed, slope and camera rules, on level 2 (one enemy off the rail). */
public class RideTest {
    /**
     * Shared by every test here; each test starts level 2 afresh through freshLevel2.
     */
    static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        p = Rider.toGrid();
    }

    @AfterClass
    public static void end() throws Exception {
        p.stop();
    }

    /** Level 2 from its start with the full 500 time: from the grid the first time, later by a retry. */
    static void freshLevel2() throws Exception {
        // Mode 2, the level grid, holds only before the first test; otherwise the previous ride is
        // retried.
        if (p.i("mode") == 2) {
            Rider.play(p, 2);
        } else {
            // A retry gives 100 less than timeLimit, so 600 makes it 500, the same as a first
            // start.
            p.set("timeLimit", 600);
            p.press(Phone.SOFT_RIGHT);
            Rider.riding(p);
        }
        assertEquals(2, p.i("level"));
        assertEquals(500, p.i("timeLeft"));
    }

    /** Part 1: start, accelerate, brake and reverse to the back-stop; camera, parallax, time and HUD. */
    @Test
    public void ridesWithKeysWhileCameraFollowsAndTimeCountsDown() throws Exception {
        freshLevel2();
        int stop = p.i("startIndex");
        assertEquals(stop, p.i("currentIndex"));
        assertEquals(3, p.i("riders"));
        int[] s = p.screen();
        // The screen is 240 px wide, so 9 * 240 + x is pixel x of row 9, which crosses the HUD
        // digits.
        for (int x : new int[] {20, 29, 38, 105, 114, 233}) { // time 500, level 02, riders 3: white digit cells
            assertEquals("HUD digit at x=" + x, 0xFFFFFF, s[9 * 240 + x] & 0xFFFFFF);
        }
        // A gap between digits must not be white, so the check cannot pass on an all-white row.
        assertNotEquals(0xFFFFFF, s[9 * 240 + 47] & 0xFFFFFF);

        Rider.hold(p, Phone.LEFT);
        Thread.sleep(600);
        assertEquals("stays at the back-stop", stop, p.i("currentIndex"));
        Rider.release(p, Phone.LEFT);

        Rider.hold(p, Phone.RIGHT);
        int maxSpeed = 0;
        // The camera is checked every 20 ms while accelerating, not only at the end.
        while (p.i("currentIndex") < 400) {
            maxSpeed = Math.max(maxSpeed, p.i("speed"));
            assertCamera();
            Thread.sleep(20);
        }
        Rider.release(p, Phone.RIGHT);
        assertTrue(maxSpeed > 20 && maxSpeed <= 48);
        assertTrue("camera scrolled", p.i("mapScrollX") < -100);
        assertTrue("background scrolled", ((Integer) Phone.get(p.get("bgView"), "scrollX")) < 0);
        assertTrue("time counts down", p.i("timeLeft") < 500);

        Rider.hold(p, Phone.LEFT);
        // Holding left first brakes, then reverses (negative speed).
        Phone.until(() -> p.i("speed") < 0, 5000, "reverse");
        Phone.until(() -> p.i("currentIndex") == stop, 15000, "back-stop");
        // Left is still held, yet after 300 ms the back-stop must still hold the car at speed 0.
        Thread.sleep(300);
        assertEquals(stop, p.i("currentIndex"));
        assertEquals(0, p.i("speed"));
        assertCamera();
        Rider.release(p, Phone.LEFT);
        assertEquals(3, p.i("riders"));
    }

    /** Camera inside the map, car on screen, background inside its own map and slower than the track. */
    static void assertCamera() throws Exception {
        Object base = p.get("baseLayer"), bg = p.get("bgView");
        int cx = p.i("mapScrollX"), cy = p.i("mapScrollY");
        int w = (Integer) Phone.get(base, "mapPixelWidth"), h = (Integer) Phone.get(base, "mapPixelHeight");
        assertEquals(cx, Phone.get(base, "scrollX"));
        assertEquals(cy, Phone.get(base, "scrollY"));
        // Scroll values are zero or negative: x from 0 down to 240 - w keeps the 240x320 view
        // inside the map.
        assertTrue("camera x " + cx, cx <= 0 && cx >= 240 - w);
        assertTrue("camera y " + cy, cy <= 0 && cy >= 320 - h);
        short[] at = Rider.path(p)[p.i("currentIndex")];
        // Path points are map pixels; adding the scroll gives screen pixels.
        assertTrue("car on screen", at[0] + cx >= 0 && at[0] + cx < 240 && at[1] + cy >= 0 && at[1] + cy < 320);
        int bx = (Integer) Phone.get(bg, "scrollX");
        // bx >= cx means the background moved no further than the track, which is the parallax.
        assertTrue("background x " + bx + " for " + cx, bx <= 0 && bx >= 240 - (Integer) Phone.get(bg, "mapPixelWidth") && bx >= cx);
    }

    /** Coasting: flat rail slows the car, the down slope speeds it up, the up slope slows it more than flat. */
    @Test
    public void slopesSpeedUpAndSlowDownACoastingCar() throws Exception {
        freshLevel2();
        short[][] path = Rider.path(p);
        Rider.hold(p, Phone.RIGHT);
        Phone.until(() -> p.i("currentIndex") >= 140, 10000, "run-up");
        Rider.release(p, Phone.RIGHT);
        List<int[]> ticks = new ArrayList<>(); // index, speed per game tick
        int last = -1;
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && p.i("currentIndex") < p.i("finishIndex") - 1) {
            // One sample per game tick: animTick is polled every 5 ms and a changed value marks a
            // new tick.
            int t = p.i("animTick");
            if (t != last) {
                last = t;
                ticks.add(new int[] {p.i("currentIndex"), p.i("speed")});
                if (ticks.size() > 5 && p.i("speed") == 0) {
                    break;
                }
            }
            Thread.sleep(5);
        }
        double[] sum = new double[3];
        int[] n = new int[3];
        for (int k = 0; k + 1 < ticks.size(); k++) {
            int i = ticks.get(k)[0], slope = path[i][2];
            // A positive slope is downhill in the path's point order.
            int kind = slope > 0 ? 0 : slope < 0 ? 2 : 1; // 0 down, 1 flat, 2 up
            // Only forward moves at positive speed count, so a car rolling back after stopping is
            // left out.
            if (ticks.get(k + 1)[0] > i && ticks.get(k)[1] > 0) {
                sum[kind] += ticks.get(k + 1)[1] - ticks.get(k)[1];
                n[kind]++;
            }
        }
        assertTrue("ticks on down, flat, up rail " + java.util.Arrays.toString(n), n[0] > 1 && n[1] > 1 && n[2] > 1);
        double down = sum[0] / n[0], flat = sum[1] / n[1], up = sum[2] / n[2];
        assertTrue("down " + down + " flat " + flat + " up " + up, down > 0 && flat < 0 && up < flat);
    }

    /** Part 6: the right soft key restarts the level from its start with 100 less time each time. */
    @Test
    public void retryRestartsTheLevelWithLessTime() throws Exception {
        freshLevel2();
        // Each retry takes 100 off the time left: 400, then 300.
        for (int time = 400; time >= 300; time -= 100) {
            Rider.hold(p, Phone.RIGHT);
            Phone.until(() -> p.i("currentIndex") > 150, 10000, "ride");
            Rider.release(p, Phone.RIGHT);
            p.press(Phone.SOFT_RIGHT);
            Rider.riding(p);
            assertEquals(2, p.i("level"));
            assertEquals(time, p.i("timeLeft"));
            assertEquals(p.i("startIndex"), p.i("currentIndex"));
            assertEquals(3, p.i("riders"));
            assertEquals(0, p.i("speed"));
        }
    }
}
