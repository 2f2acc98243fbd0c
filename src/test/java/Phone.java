import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Starts XConnection on MicroEmulator without a window, as a phone would, and drives it with key
 * codes and taps. The game's classes come from MicroEmulator's class loader, so they are reached
 * through reflection. Record stores are files under target/home (see the pom).
 */
class Phone {
    /**
     * Game key codes; digit keys are passed as chars, which widen to their character codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** URLs the game handed to the platform (MicroEmulator only reports them). */
    static final java.util.List<String> requests = new java.util.Vector<String>();

    static {
        // Registered once per JVM. MicroEmulator reports a URL the game hands to the platform as a
        // message with this text, and only those are kept. Vector's synchronized methods let the
        // listener add while a test reads.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                if (text != null && text.indexOf("handle the following URL") >= 0) {
                    requests.add(text);
                }
            }
        });
    }

    final MIDlet midlet;
    final Object canvas;

    Phone() throws Exception {
        // The MIDlet current before start-up, so a previous Phone's MIDlet is not taken for the
        // new one. Waits up to 5 seconds (100 × 50 ms) for a different one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        // A 240x320 device with record stores kept in files.
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320", "XConnection"});
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 100 && (m == null || m == before); i++) {
            Thread.sleep(50);
            m = MIDletBridge.getCurrentMIDlet();
        }
        midlet = m;
        canvas = get(midlet, "canvas");
    }

    /** Starts the game, answers the sound prompt, skips the demo ride and waits for the main menu. */
    static Phone atMenu(boolean sound) throws Exception {
        Phone p = new Phone();
        p.waitUntil("soundPrompt", 20000);
        // Left soft answers yes to sound, right soft no.
        p.press(sound ? SOFT_LEFT : SOFT_RIGHT);
        p.waitUntil("demoRide", 20000);
        p.press(SOFT_RIGHT);
        p.waitUntil("menuShown", 5000);
        return p;
    }

    void stop() throws Exception {
        set("running", false);
        Thread.sleep(300);
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    void press(int key) throws Exception {
        display().keyPressed(key);
        display().keyReleased(key);
        // Gives the game 200 ms after each key to react.
        Thread.sleep(200);
    }

    void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        Thread.sleep(200);
    }

    /** The screen as the game paints it. */
    int[] screen() throws Exception {
        // Paints an off-screen 240x320 image while holding the canvas's monitor. getRGB returns
        // ARGB ints row by row, so (x, y) is at y * 240 + x.
        Image img = Image.createImage(240, 320);
        synchronized (canvas) {
            call("paint", img.getGraphics());
        }
        int[] rgb = new int[240 * 320];
        img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    Object get(String name) throws Exception {
        return get(canvas, name);
    }

    int i(String name) throws Exception {
        return ((Integer) get(name)).intValue();
    }

    void set(String name, Object value) throws Exception {
        field(canvas.getClass(), name).set(canvas, value);
    }

    Object call(String name, Object... args) throws Exception {
        // Takes the first method with this name and argument count, searching from the subclass
        // up; overloads with the same count are not told apart.
        for (Class c = canvas.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(canvas, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Waits until c holds, failing after ms with what was awaited. */
    static void until(java.util.concurrent.Callable<Boolean> c, long ms, String what) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the deadline, so one already true returns at once;
        // otherwise it is polled every 20 ms.
        while (!c.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    void waitFor(String name, int value, long ms) throws Exception {
        until(() -> i(name) == value, ms, name + " = " + value);
    }

    void waitUntil(String flag, long ms) throws Exception {
        until(() -> (Boolean) get(flag), ms, flag);
    }

    /** A first start (no record store) up to the main menu, ready for keys. */
    static Phone firstStart(boolean sound) throws Exception {
        wipe();
        Phone p = atMenu(sound);
        p.settle();
        return p;
    }

    /** Deletes the record stores, so the next Phone is a first start. */
    static void wipe() {
        // Deletes the whole .microemulator tree under user.home.
        delete(new java.io.File(System.getProperty("user.home"), ".microemulator"));
    }

    static void delete(java.io.File f) {
        java.io.File[] fs = f.listFiles();
        // listFiles gives null for a plain file or a missing directory. Children go first, because
        // File.delete fails on a non-empty directory.
        for (int k = 0; fs != null && k < fs.length; k++) {
            delete(fs[k]);
        }
        f.delete();
    }

    /** Waits until a screen change (the wipe, transitioning) is over, so that keys are taken again. */
    void settle() throws Exception {
        waitWhile("transitioning", 10000);
        // Waits up to 5 more seconds for the menu to reach its target, without failing when time
        // runs out.
        long end = System.currentTimeMillis() + 5000;
        while (i("menuY") != i("menuTargetY") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    void waitWhile(String flag, long ms) throws Exception {
        until(() -> !(Boolean) get(flag), ms, "not " + flag);
    }

    /** Presses a key, holds it for ms, then lets it go. */
    void hold(int key, long ms) throws Exception {
        display().keyPressed(key);
        Thread.sleep(ms);
        display().keyReleased(key);
        Thread.sleep(200);
    }

    /** Sends the key, then waits for the screen change it starts to finish. */
    void go(int key) throws Exception {
        press(key);
        settle();
    }

    /** From the main menu through name entry and the level grid into play of the given level. */
    void toPlay(int level) throws Exception {
        // Only raises the unlocked count; it is never lowered.
        if (i("unlockedLevels") < level) {
            set("unlockedLevels", level);
        }
        go(FIRE);
        waitFor("mode", 6, 5000);
        go(FIRE);
        waitFor("mode", 2, 5000);
        // Moves right only, so the cursor must start at or before the wanted cell.
        while (i("levelCursor") < level - 1) {
            press(RIGHT);
        }
        press(FIRE);
        waitFor("mode", 8, 20000);
        riding();
    }

    /** Waits until play takes keys again (the rider's start animation is over). */
    void riding() throws Exception {
        settle();
        until(() -> (Integer) get(get("playerSprite"), "sequenceIndex") <= 5, 10000, "the ride to start");
    }

    /** The ints of record 1 of store LANCHE2, or null when there is none. */
    static int[] record() throws Exception {
        // Passing true creates the store when missing, so a first start gives null instead of an
        // exception.
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("LANCHE2", true);
        try {
            if (rs.getNumRecords() == 0) {
                return null;
            }
            java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(1)));
            // Reads big-endian ints; bytes past the last whole int are ignored.
            int[] r = new int[in.available() / 4];
            for (int k = 0; k < r.length; k++) {
                r[k] = in.readInt();
            }
            return r;
        } finally {
            rs.closeRecordStore();
        }
    }

    static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    static Field field(Class c, String name) throws Exception {
        // Searches superclasses too; setAccessible lets private fields be read and written.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
