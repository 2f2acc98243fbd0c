/** Drives a Phone from the main menu into rides; shared by the ride tests. */
class Rider {
    /** Waits until the game is in mode m with no screen transition running. */
    static void ready(Phone p, int m) throws Exception {
        // Mode alone is not enough; keys are pressed only after the transition is over.
        Phone.until(() -> p.i("mode") == m && !(Boolean) p.get("transitioning"), 30000, "mode " + m);
    }

    /** From a first start: main menu, "start", name entry, level grid. */
    static Phone toGrid() throws Exception {
        Phone.wipe();
        Phone p = Phone.atMenu(false);
        startToGrid(p);
        return p;
    }

    static void startToGrid(Phone p) throws Exception {
        ready(p, 0);
        // FIRE is pressed only once the logos are over and the menu has reached its target
        // position.
        Phone.until(() -> (Boolean) p.get("logosDone") && p.i("menuY") == p.i("menuTargetY"), 10000, "menu");
        p.press(Phone.FIRE);
        // Mode 6 is name entry; the second FIRE accepts the letters and opens the grid (mode 2).
        ready(p, 6);
        p.press(Phone.FIRE);
        ready(p, 2);
    }

    /** Back to the level grid from the main menu or the high-score table. */
    static void toGrid(Phone p) throws Exception {
        // Mode 1 is the high-score table; the right soft key leaves it.
        if (p.i("mode") == 1) {
            ready(p, 1);
            p.press(Phone.SOFT_RIGHT);
        }
        if (p.i("mode") != 2) {
            startToGrid(p);
        }
    }

    /** The results panel (level end) or the lost dialog is fully shown and takes keys. */
    static void panel(Phone p) throws Exception {
        Phone.until(() -> (Boolean) p.get("resultOpen") && p.i("panelWidth") == p.i("panelMaxWidth") - 16 && p.i("panelHeight") == p.i("panelMaxHeight") - 16
                && ((Boolean) p.get("levelFailed") || (Boolean) p.get("resultDrawn")), 30000, "results panel");
    }

    /** Unlocks the level if needed, chooses it in the grid and waits until the car may ride. */
    static void play(Phone p, int level) throws Exception {
        // A locked level cannot be chosen, so it is unlocked first; levelCursor counts from 0.
        if (p.i("unlockedLevels") < level) {
            p.set("unlockedLevels", level);
        }
        p.set("levelCursor", level - 1);
        p.press(Phone.FIRE);
        riding(p);
    }

    /** Waits for play with the start pose over (rideStarted). */
    static void riding(Phone p) throws Exception {
        ready(p, 8);
        Phone.until(() -> (Boolean) p.get("rideStarted") && p.i("mode") == 8, 20000, "start of the ride");
    }

    /**
     * Calls keyPressed directly, so the key stays down until release is called.
     */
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
