import java.util.concurrent.Callable;

/** Drives a Phone from the main menu into rides; shared by the ride tests. */
class Rider {
    static void until(Callable<Boolean> c, long ms, String what) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the game is in mode m with no screen transition running. */
    static void ready(Phone p, int m) throws Exception {
        until(() -> p.i("mode") == m && !(Boolean) p.get("inDialog"), 30000, "mode " + m);
    }

    /** Main menu, "start", name entry, level grid. */
    static Phone toGrid() throws Exception {
        Phone p = Phone.atMenu(false);
        ready(p, 0);
        p.press(Phone.FIRE);
        ready(p, 6);
        p.press(Phone.FIRE);
        ready(p, 2);
        return p;
    }

    /** Unlocks the level if needed, chooses it in the grid and waits until the car may ride. */
    static void play(Phone p, int level) throws Exception {
        if (p.i("bulletLife") < level) {
            p.set("bulletLife", level);
        }
        p.set("bulletX", level - 1);
        p.press(Phone.FIRE);
        riding(p);
    }

    /** Waits for play with the start pose over (hasTarget). */
    static void riding(Phone p) throws Exception {
        ready(p, 8);
        until(() -> (Boolean) p.get("hasTarget") && p.i("mode") == 8, 20000, "start of the ride");
    }

    static void hold(Phone p, int key) {
        p.display().keyPressed(key);
    }

    static void release(Phone p, int key) {
        p.display().keyReleased(key);
    }

    static int seq(Phone p) throws Exception {
        return (Integer) Phone.get(p.get("playerSprite"), "sequenceIndex");
    }

    static short[][] path(Phone p) throws Exception {
        return (short[][]) p.get("path");
    }
}
