package unnamed;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real game from engine.midlet.nokia6230.Start in MicroEmulator (headless, record
 * stores as files under target/home) and drives it with key presses, as a player would. Game
 * state is read through reflection; nothing in the game is written by the driver.
 */
public class GameDriver {

    /**
     * Key codes as the game receives them: negative for the directions and soft keys; KEY0 is the
     * character code of '0'.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int KEY0 = 48;

    static final File HOME = new File("target/home").getAbsoluteFile();
    /** Exceptions that ended a thread, the game thread among them. */
    static final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());

    static {
        // Set in the static block so it is in place before start() launches the emulator; the
        // record stores then land under target/home.
        System.setProperty("user.home", HOME.getPath());
        // Catches exceptions that end any thread; FreshStart fails a test whose list is not empty.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                e.printStackTrace();
                errors.add(e);
            }
        });
    }

    MIDlet midlet;
    ShooterGame game;

    /** Deletes the record stores, as on a phone the game was never run on. */
    static void clearStores() {
        delete(new File(HOME, ".microemulator"));
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                delete(children[i]);
            }
        }
        // Children go first, because File.delete does not remove a directory that still has
        // entries.
        f.delete();
    }

    /** Starts the MIDlet as the host does, and waits for the game's main menu. */
    static GameDriver start() {
        GameDriver d = new GameDriver();
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "engine.midlet.nokia6230.Start"});
        d.midlet = MIDletBridge.getCurrentMIDlet();
        return d;
    }

    static GameDriver startToMenu() {
        GameDriver d = start();
        // Loading the title and menu can take several seconds, hence the long timeout.
        d.waitFor(2, 15000);
        return d;
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Waits until the game shows the given screen (loadState), has loaded it (updating) and has
     * ticked once more; fails after the timeout.
     */
    void waitFor(int state, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The splash is current first; the game is picked up only once a ShooterGame is shown.
        while (game == null || game.loadState != state || !game.updating) {
            if (current() instanceof ShooterGame) {
                game = (ShooterGame) current();
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + state + " not reached; at "
                        + (game == null ? "splash" : Integer.toString(game.loadState)));
            }
            sleep(20);
        }
        // Lets the game tick again after the screen is loaded.
        sleep(100);
    }

    /** Presses and holds a key for a few ticks, then lets it go. */
    void press(int key) {
        game.keyPressed(key);
        // The release comes a few ticks later, and the pause after it keeps consecutive presses
        // apart.
        sleep(160);
        game.keyReleased(key);
        sleep(120);
    }

    void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Whether the MIDlet has ended itself (notifyDestroyed). */
    boolean ended() {
        try {
            // Relies on the MIDlet class in use having a private field named destroyed.
            Field f = MIDlet.class.getDeclaredField("destroyed");
            f.setAccessible(true);
            return f.getBoolean(midlet);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Ends the MIDlet as the host does when it is closed, unless it has ended already. */
    void destroy() {
        // destroyApp is only sent to a MIDlet that has not ended and still has its context.
        if (ended() || MIDletBridge.getMIDletContext(midlet) == null) {
            return;
        }
        sleep(200);
        try {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    Object get(String name) {
        return field(game, name);
    }

    static Object field(Object o, String name) {
        try {
            // getDeclaredField looks only in the object's own class, so every field read must be
            // declared there, not in a superclass.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The file that the game's music player plays, or null when none plays. */
    String track() {
        Object music = get("music");
        return music == null ? null : (String) field(field(music, "midiData"), "resourceName");
    }

    int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    boolean is(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    int getInt(String name, int index) {
        Object a = get(name);
        Object v = Array.get(a, index);
        // Boolean arrays read as 1 or 0, so callers compare ints, as in dead == 1.
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    /** Whether the game's screen shows white at a point: sampled over several frames. */
    int whiteFrames(int x, int y, int frames) {
        int white = 0;
        int[] rgb = new int[1];
        try {
            // Reads the frame the game has drawn; relies on GameCanvas having a field
            // offscreenBuffer.
            Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
            f.setAccessible(true);
            for (int i = 0; i < frames; i++) {
                ((Image) f.get(game)).getRGB(rgb, 0, 1, x, y, 1, 1);
                // Alpha is masked off so only the colour is compared.
                white += (rgb[0] & 0xffffff) == 0xffffff ? 1 : 0;
                sleep(50);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return white;
    }

    int pixelX() {
        return ((TileLayer) get("tilemap")).getPixelX();
    }

    int pixelY() {
        return ((TileLayer) get("tilemap")).getPixelY();
    }

    /** Chooses difficulty and ship from the main menu and waits for the level's intro. */
    void newGame(int difficulty, int ship) {
        press(FIRE);
        waitFor(4, 2000);
        // The cursor starts at 1 and wraps over three entries: difficulty 0 takes 2 presses (1, 2,
        // 0), 1 takes none, 2 takes one.
        press(DOWN, (difficulty + 2) % 3);
        press(FIRE);
        waitFor(5, 2000);
        press(DOWN, (ship + 2) % 3);
        press(FIRE);
        waitFor(3, 10000);
    }

    /** Ends the level intro with fire and waits for the ship to fly in. */
    void endIntro() {
        press(FIRE);
        // A stateTimer past 32 is taken as the ship having flown in.
        while (getInt("stateTimer") <= 32) {
            sleep(20);
        }
    }

    private int held;

    /**
     * Key events go out only on a change, so a held key is not pressed again each loop; 0 means no
     * key.
     */
    private void hold(int key) {
        if (held != key) {
            if (held != 0) {
                game.keyReleased(held);
            }
            if (key != 0) {
                game.keyPressed(key);
            }
            held = key;
        }
    }

    /**
     * Plays level screen 3 as a player would: starts the intro, leaves autofire on and steers
     * under the boss's next part, a weapon pickup or the nearest enemy above the ship (when
     * bossOnly, it waits at the left edge for the boss). Returns once the level screen is left or the time is up.
     */
    void playLevel(long millis, boolean bossOnly) {
        long end = System.currentTimeMillis() + millis;
        while (game.loadState == 3 && System.currentTimeMillis() < end) {
            try {
                // A stateTimer of 0 is the intro waiting for fire.
                if (getInt("stateTimer") == 0) {
                    press(FIRE);
                }
                // No steering until stateTimer passes 30.
                int want = getInt("stateTimer") > 30 ? target(bossOnly) : -1;
                // playerX is in 1/256 pixels: 109 << 8 = 27904 gives 109.
                int x = getInt("playerX") >> 8;
                // A dead zone of 2 pixels each side keeps the ship from jittering: want 50 moves
                // right only while x is below 48.
                hold(want < 0 ? 0 : x < want - 2 ? RIGHT : x > want + 2 ? LEFT : 0);
            } catch (RuntimeException levelChanging) {
                // the level's arrays are being replaced; look again
            }
            sleep(25);
        }
        // Releases the held key so it does not stay pressed after return.
        hold(0);
    }

    /** The ship x that puts the next target in the line of fire, or -1. */
    private int target(boolean bossOnly) {
        int xad = pixelX();
        int yad = pixelY();
        int boss = getInt("bossIndex");
        if (boss >= 0 && getInt("spriteState", boss) != -1 && getInt("victoryTimer") == 0) {
            // Position plus velocity >> 4, minus the horizontal scroll; the boss y takes no scroll
            // off.
            int bx = getInt("spriteX", boss) + (getInt("spriteVx", boss) >> 4) - xad;
            int by = getInt("spriteY", boss) + (getInt("spriteVy", boss) >> 4);
            if (by >= -100 && by < 128) {
                if (getInt("kindType", getInt("spriteKind", boss)) == 0) {
                    // The offsets choose the boss part by which ammo counters remain; every target
                    // subtracts 12 to give a ship x.
                    return (getInt("ammoA") > 0 ? bx - 1 : getInt("ammoB") > 0 ? bx + 24 : bx + 12) - 12;
                }
                if (!is("phaseTwo")) {
                    return (getInt("ammoA") > 0 ? bx + 26 : bx + 48) - 12;
                }
                return (getInt("ammoE") > 0 ? bx + 18 : getInt("ammoD") > 0 ? bx + 57 : bx + 39) - 12;
            }
        }
        if (bossOnly) {
            // With bossOnly the ship waits at the left edge.
            return 0;
        }
        for (int j = 0; j < 3; j++) {
            int y = getInt("pickupY", j) - yad;
            // Type -1 is an empty pickup slot; only pickups with 0 < y < 128 are chased.
            if (getInt("pickupType", j) != -1 && y > 0 && y < 128) {
                return getInt("pickupX", j) - xad - 8;
            }
        }
        int best = -1;
        // Chooses the enemy lowest on screen yet above playerY - 4; enemies at y -31 or above that
        // count are ignored.
        int bestY = -31;
        // Bounded by both counts, so n stays inside the sprite arrays.
        int last = Math.min(getInt("activeCount"), getInt("spriteCount"));
        for (int n = getInt("firstActive"); n < last; n++) {
            int type = getInt("kindType", getInt("spriteKind", n));
            // Skips dead and inactive sprites and kind types 5 and below.
            if (getInt("dead", n) == 1 || getInt("spriteState", n) == -1 || type <= 5) {
                continue;
            }
            // Only types 20 and up have the vertical scroll taken off their y.
            int ey = getInt("spriteY", n) + (getInt("spriteVy", n) >> 4) - (type >= 20 ? yad : 0);
            int ex = getInt("spriteX", n) + (getInt("spriteVx", n) >> 4) - xad;
            ex += type < 20 ? 7 : type == 20 ? 15 : type == 21 ? 5 : type == 22 ? 10 : type == 30 ? 8
                    : type == 32 ? (getInt("spriteHp", n) > 1 ? 9 : 12) : 11;
            if (ey > bestY && ey < getInt("playerY") - 4) {
                bestY = ey;
                best = ex - 12;
            }
        }
        return best;
    }

    /** Waits on the results screen (13) and leaves it with a key. */
    void leaveResults() {
        waitFor(13, 1000);
        // Fire goes in only once stateTimer passes 32.
        while (game.loadState == 13 && getInt("stateTimer") <= 32) {
            sleep(50);
        }
        press(FIRE);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test rather than being lost.
            throw new AssertionError(e);
        }
    }
}
