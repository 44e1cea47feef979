/*
 * Drives the main menu and its sub-screens with GameDriver key presses, starting each test on
 * screen 2 from fresh record stores, and checks cursor wrap, screen changes by loadState, music
 * toggling and what the exit entry saves. Entries lead as follows: 0 to difficulty choice (4), 1
 * to high scores (8), 2 toggles music, 3 to screen 9, 4 to screen 10 and 5 ends the MIDlet. Tests
 * that end the MIDlet start a second run with startToMenu, so saved settings are read back;
 * reassigning d lets FreshStart.stop end that second run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 2, 3, 4, 10, 11, 12 and 14: the menus, from the start of the MIDlet. */
public class MenuTest extends FreshStart {

    /**
     * Y of a menu entry's row, where whiteFrames samples it; entry 3 gives 57 + 30 = 87.
     */
    private int entryY(int entry) {
        return 57 + 10 * entry;
    }

    @Test
    public void mainMenuWrapsBlinksAndSelectsByFireAndRightSoftKey() {
        // Six entries: UP from 0 wraps to 5, RIGHT from 5 wraps to 0, and LEFT followed by DOWN
        // returns to 0.
        assertEquals(0, d.getInt("menuCursor"));
        d.press(GameDriver.UP);
        assertEquals(5, d.getInt("menuCursor"));
        d.press(GameDriver.RIGHT);
        assertEquals(0, d.getInt("menuCursor"));
        d.press(GameDriver.LEFT);
        d.press(GameDriver.DOWN);
        assertEquals(0, d.getInt("menuCursor"));
        d.press(GameDriver.DOWN, 3);
        assertEquals(3, d.getInt("menuCursor"));
        // The selected entry blinks, so it is white in some but not all of 12 frames, while
        // unselected entry 2 stays white in all 12.
        int blinking = d.whiteFrames(17, entryY(3), 12);
        assertTrue(blinking > 0 && blinking < 12);
        assertEquals(12, d.whiteFrames(17, entryY(2), 12));
        d.press(GameDriver.FIRE);
        d.waitFor(9, 2000);
        d.press(GameDriver.LEFT_SOFT);
        d.waitFor(2, 2000);
        // The cursor is still on 3 after returning, so DOWN puts it on 4 and RIGHT_SOFT opens
        // screen 10.
        d.press(GameDriver.DOWN);
        d.press(GameDriver.RIGHT_SOFT);
        d.waitFor(10, 2000);
    }

    @Test
    public void musicSwitchesOffAndOnAndStaysOffAfterExit() throws Exception {
        assertTrue(d.is("musicOn"));
        Player menuMusic = ((MidiPlayer) d.get("music")).player;
        assertEquals(Player.STARTED, menuMusic.getState());
        BitmapFont font = d.game.font;
        String[] labels = (String[]) d.get("labels");
        // offOnly is an x just past the end of label 21 that still falls inside the wider label
        // 22, so white there means label 22 is drawn on row 2.
        int offOnly = 15 + font.stringWidth(labels[21]) + 2;
        assertTrue(font.stringWidth(labels[22]) > offOnly - 15);
        d.press(GameDriver.DOWN, 2);
        d.press(GameDriver.FIRE);
        assertFalse(d.is("musicOn"));
        assertNull(d.get("music"));
        assertEquals(Player.CLOSED, menuMusic.getState());
        // Moving the cursor off entry 2 stops its blinking, so the sample shows only which label
        // is drawn.
        d.press(GameDriver.UP);
        assertTrue(d.whiteFrames(offOnly, entryY(2), 4) > 0);
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        assertTrue(d.is("musicOn"));
        assertEquals("m.mid", d.track());
        assertEquals(Player.STARTED, ((MidiPlayer) d.get("music")).player.getState());
        d.press(GameDriver.UP);
        assertEquals(0, d.whiteFrames(offOnly, entryY(2), 4));
        // Turns music off again before exiting, so the second run must come up with music off.
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.DOWN, 3);
        d.press(GameDriver.FIRE);
        assertTrue(d.ended());

        d = GameDriver.startToMenu();
        // The setting came back from the last record of SF_N62300, which holds 0 with music off;
        // exitSavesTheFirstStoreAndEndsTheMidlet sees 1 there with music on.
        assertFalse(d.is("musicOn"));
        assertNull(d.get("music"));
        RecordStore store = RecordStore.openRecordStore("SF_N62300", false);
        byte[] last = store.getRecord(store.getNumRecords());
        store.closeRecordStore();
        assertEquals(0, new DataInputStream(new ByteArrayInputStream(last)).readInt());
    }

    @Test
    public void newGameChoosesDifficultyAndShipAndBacksOut() {
        d.press(GameDriver.FIRE);
        assertEquals(4, d.game.loadState);
        // Difficulty opens on 1; DOWN from 2 goes to 0 and UP from 0 goes to 2 (three entries).
        assertEquals(1, d.getInt("selection"));
        d.press(GameDriver.DOWN);
        assertEquals(2, d.getInt("selection"));
        d.press(GameDriver.RIGHT);
        assertEquals(0, d.getInt("selection"));
        d.press(GameDriver.UP);
        assertEquals(2, d.getInt("selection"));
        d.press(GameDriver.LEFT_SOFT);
        assertEquals(2, d.game.loadState);
        // FIRE followed by KEY0 also backs out to the main menu.
        d.press(GameDriver.FIRE);
        d.press(GameDriver.KEY0);
        assertEquals(2, d.game.loadState);
        d.press(GameDriver.FIRE);
        // The later asserts of 0 on both screens hold only if each screen reopens with its cursor
        // on 1, which LEFT then lowers to 0.
        d.press(GameDriver.LEFT);
        d.press(GameDriver.FIRE);
        assertEquals(5, d.game.loadState);
        assertEquals(1, d.getInt("ship"));
        d.press(GameDriver.KEY0);
        assertEquals(4, d.game.loadState);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.RIGHT, 2);
        assertEquals(0, d.getInt("ship"));
        d.press(GameDriver.LEFT_SOFT);
        assertEquals(4, d.game.loadState);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.LEFT);
        assertEquals(0, d.getInt("ship"));
        d.press(GameDriver.FIRE);
        d.waitFor(3, 10000);
        assertEquals(0, d.getInt("selection"));
        assertEquals(0, d.getInt("level"));
        // Difficulty 0 with ship 0 gives these starting values, and the level plays g.mid instead
        // of the menu's m.mid.
        assertEquals(16, d.getInt("maxHealth"));
        assertEquals(16, d.getInt("health"));
        assertEquals(600, d.getInt("speed"));
        assertEquals(74, d.getInt("shipAnim"));
        assertEquals("g.mid", d.track());
        assertEquals(Player.STARTED, ((MidiPlayer) d.get("music")).player.getState());
    }

    @Test
    public void highScoreTablesSwitchWithWrapAroundAndGoBack() throws Exception {
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        d.waitFor(8, 2000);
        assertEquals(1, d.getInt("selection"));
        d.press(GameDriver.RIGHT);
        assertEquals(2, d.getInt("selection"));
        d.press(GameDriver.RIGHT);
        assertEquals(0, d.getInt("selection"));
        d.press(GameDriver.LEFT);
        assertEquals(2, d.getInt("selection"));
        // On fresh stores each of the three tables holds five entries named EMPTY with a score of
        // 0.
        HighScores[] tables = (HighScores[]) d.get("highScores");
        for (int t = 0; t < 3; t++) {
            String[] names = (String[]) GameDriver.field(tables[t], "names");
            int[] scores = (int[]) GameDriver.field(tables[t], "scores");
            for (int i = 0; i < 5; i++) {
                assertEquals("EMPTY", names[i]);
                assertEquals(0, scores[i]);
            }
        }
        d.press(GameDriver.LEFT_SOFT);
        d.waitFor(2, 2000);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.KEY0);
        d.waitFor(2, 2000);
    }

    @Test
    public void helpDrawsAndGoesBack() {
        d.press(GameDriver.UP, 3);
        d.press(GameDriver.FIRE);
        d.waitFor(9, 2000);
        assertTrue(d.whiteFrames(64, 23, 3) > 0);
        d.press(GameDriver.KEY0);
        d.waitFor(2, 2000);
    }

    @Test
    public void itemsAnimateAndGoBack() {
        d.press(GameDriver.UP, 2);
        d.press(GameDriver.FIRE);
        d.waitFor(10, 2000);
        // The trail frame must change within 100 ms, which shows the items screen animates.
        int frame = d.getInt("trailType", 1);
        GameDriver.sleep(100);
        assertTrue(frame != d.getInt("trailType", 1));
        d.press(GameDriver.LEFT_SOFT);
        d.waitFor(2, 2000);
    }

    @Test
    public void exitSavesTheFirstStoreAndEndsTheMidlet() throws Exception {
        d.press(GameDriver.UP);
        d.press(GameDriver.FIRE);
        assertTrue(d.ended());
        d = GameDriver.startToMenu();
        RecordStore store = RecordStore.openRecordStore("SF_N62300", false);
        // Exiting writes six records, and the sixth starts with 1 because music is on.
        assertEquals(6, store.getNumRecords());
        byte[] last = store.getRecord(6);
        store.closeRecordStore();
        assertEquals(1, new DataInputStream(new ByteArrayInputStream(last)).readInt());
    }

    @Test
    public void destroyAppStopsTheGame() {
        Player music = ((MidiPlayer) d.get("music")).player;
        d.destroy();
        // destroyApp closes the player and clears music, and stateTimer staying the same over 300
        // ms shows the game loop has stopped.
        assertNull(d.get("music"));
        assertEquals(Player.CLOSED, music.getState());
        int timer = d.getInt("stateTimer");
        GameDriver.sleep(300);
        assertEquals(timer, d.getInt("stateTimer"));
    }
}
