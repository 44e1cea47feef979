package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;

/** Starts the game on fresh record stores and waits for its main menu; ends it after the test. */
public abstract class FreshStart {

    protected GameDriver d;

    @Before
    public void startOnFreshStores() {
        // Each test starts as a first run, and errors left over from an earlier test do not fail
        // this one.
        GameDriver.clearStores();
        GameDriver.errors.clear();
        d = GameDriver.startToMenu();
    }

    @After
    public void stop() {
        d.destroy();
        // Checked after destroy, so exceptions thrown while the game stops count too.
        assertEquals(0, GameDriver.errors.size());
    }
}
