import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughLogoSoundPromptAndDemoToMainMenu() throws Exception {
        Phone p = new Phone();
        p.waitUntil("logoStage2", 20000);
        p.press(Phone.SOFT_LEFT);
        assertEquals(50, p.i("fadeState"));
        p.waitUntil("gameOver", 20000);
        assertEquals(5, p.i("level"));
        p.press(Phone.SOFT_RIGHT);
        p.waitUntil("dirty", 5000);
        System.out.println("mode=" + p.i("mode") + " gameOver=" + p.get("gameOver") + " isAd=" + p.get("isAd"));
        p.stop();
    }
}
