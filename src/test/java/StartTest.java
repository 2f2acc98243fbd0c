import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

public class StartTest {
    @Test
    public void startsThroughLogoSoundPromptAndDemoToMainMenu() throws Exception {
        Phone p = new Phone();
        p.waitUntil("soundPrompt", 20000);
        // The left soft key answers the sound prompt and sets music volume 50.
        p.press(Phone.SOFT_LEFT);
        assertEquals(50, p.i("musicVolume"));
        p.waitUntil("demoRide", 20000);
        // The demo ride runs level 5; the right soft key skips to the menu.
        assertEquals(5, p.i("level"));
        p.press(Phone.SOFT_RIGHT);
        p.waitUntil("menuShown", 5000);
        System.out.println("mode=" + p.i("mode") + " demoRide=" + p.get("demoRide") + " logosDone=" + p.get("logosDone"));
        p.stop();
    }

    /** A packed image loaded with a palette swap (palette variant 1) is rebuilt in the swapped colour, with a PLTE CRC the decoder takes. */
    @Test(timeout = 60000) // a rejected image can leave the decoder waiting
    public void paletteSwapRebuildsTheImageInTheSwappedColour() throws Exception {
        Phone p = new Phone();
        p.waitUntil("soundPrompt", 20000);
        Class<?> xc = p.midlet.getClass();
        // two variants of one colour: FF8000 becomes 80C0FF in mode 1 (test resource paletteImg: 1x1, palette {FF8000})
        Phone.field(xc, "paletteData").set(null, new byte[][] {{2, -1, -128, 0, -128, -64, -1, 0, 0, 0}});
        // the phone's loader serves the test resources too
        ((MIDletClassLoader) MIDletResourceLoader.classLoader).addURL(StartTest.class.getProtectionDomain().getCodeSource().getLocation());
        Method load = xc.getDeclaredMethod("loadImages", String.class, int.class, int.class);
        // The last argument is palette variant 1.
        Image[] images = (Image[]) load.invoke(null, "/paletteImg", 0, 1);
        // A null array and a null first image both fail as a rejected image.
        assertNotNull("image rejected", images == null ? null : images[0]);
        int[] rgb = new int[1];
        images[0].getRGB(rgb, 0, 1, 0, 0, 1, 1);
        // Alpha is masked off; only the colour is compared.
        assertEquals(0x80C0FF, rgb[0] & 0xFFFFFF);
        p.stop();
    }
}
