/*
 * Starts the MIDlet without FreshStart, so it can see the splash canvas before the game exists. It
 * then checks screen 0, screen 1 and main menu 2 with menu music playing, and that no thread
 * failed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

import engine.midlet.nokia6230.SplashCanvas;

/** Job 1: the MIDlet starts in MicroEmulator and reaches the main menu. */
public class StartTest {

    private GameDriver driver;

    @After
    public void stop() {
        driver.destroy();
    }

    @Test
    public void splashThenTitleLoadingAndMainMenu() {
        GameDriver.clearStores();
        GameDriver.errors.clear();
        driver = GameDriver.start();
        // The display has nothing current until SplashCanvas is set.
        while (driver.current() == null) {
            GameDriver.sleep(20);
        }
        assertTrue(driver.current() instanceof SplashCanvas);
        driver.waitFor(0, 5000);
        long title = System.currentTimeMillis();
        driver.waitFor(1, 5000);
        title = System.currentTimeMillis() - title;
        // Measures how long screen 0 lasts; each waitFor call adds 100 ms after it arrives.
        assertTrue("title shown for " + title + " ms", title > 1600 && title < 2600);
        driver.waitFor(2, 5000);
        assertEquals("m.mid", driver.track());
        MidiPlayer music = (MidiPlayer) driver.get("music");
        assertEquals(Player.STARTED, music.player.getState());
        // After 500 ms the menu is still on screen 2, so nothing moves on by itself.
        GameDriver.sleep(500);
        assertEquals(2, driver.game.loadState);
        assertEquals(0, GameDriver.errors.size());
    }
}
