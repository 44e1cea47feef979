/*
 * Plays levels in real time: GameDriver.newGame picks difficulty and ship, playLevel steers with
 * autofire, and the asserts read game fields by reflection. Screens met are 3 (level), 13
 * (results), 11 after the last life is lost, 12 and 7 after the last level, 8 (high scores), 14
 * (pause) and 2 (main menu). A level counts as passed when at least half its enemies were
 * destroyed; otherwise the same level is replayed with the stats it was started with. Name entry
 * follows only when the score is above zero, and the score goes to the table for the chosen
 * difficulty.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 5 to 9 and 13: the levels, played from the start of the MIDlet in real time. */
public class PlayTest extends FreshStart {

    /**
     * Holds one key without a break for the whole time, unlike GameDriver.press, so the ship can
     * reach an edge of its range.
     */
    private void hold(int key, long millis) {
        d.game.keyPressed(key);
        GameDriver.sleep(millis);
        d.game.keyReleased(key);
    }

    /**
     * Percentage rounded down: 37 kills of 70 enemies gives 52.
     */
    private int destroyedPercent() {
        return 100 * d.getInt("killCount") / d.getInt("totalEnemies");
    }

    @Test
    public void levelScrollsShipMovesEnemiesWakeFireAndFall() {
        d.newGame(0, 0);
        GameDriver.sleep(300);
        // 300 ms after reaching the level, the intro is still waiting for fire.
        assertEquals(0, d.getInt("stateTimer"));
        d.endIntro();
        assertEquals(94, d.getInt("playerY"));
        int top = d.pixelY();
        hold(GameDriver.RIGHT, 2000);
        // playerX keeps 8 fraction bits, and 109 << 8 is the right limit of 109 pixels; holding
        // RIGHT also scrolls the map.
        assertEquals(109 << 8, d.getInt("playerX"));
        assertTrue(d.pixelX() > 0);
        hold(GameDriver.LEFT, 3000);
        assertEquals(0, d.getInt("playerX"));
        hold(GameDriver.DOWN, 500);
        // playerY is in whole pixels and stops at 109 at the bottom.
        assertEquals(109, d.getInt("playerY"));
        hold(GameDriver.UP, 500);
        assertTrue(d.getInt("playerY") < 109);
        assertTrue(d.pixelY() < top);
        // Autofire starts on, so this press turns it off and the ship fires nothing.
        d.press(GameDriver.FIRE);
        assertFalse(d.is("autoFire"));
        int last = d.getInt("spriteCount") - 1;
        // Predicts the last sprite's position from its y plus its vertical speed shifted right by
        // 4, the same way GameDriver.target does.
        int firstY = d.getInt("spriteY", last) + (d.getInt("spriteVy", last) >> 4);
        int shots = 0;
        // Plays in 500 ms steps, up to 30 s in all, until any of the 70 particle slots is in use,
        // which shows enemies firing.
        for (int t = 0; t < 60 && shots == 0; t++) {
            d.playLevel(500, false);
            for (int i = 0; i < 70; i++) {
                shots += d.getInt("particleType", i) != -1 ? 1 : 0;
            }
        }
        assertTrue(shots > 0);
        assertTrue(d.getInt("spriteState", last) != -1);
        assertTrue(firstY != d.getInt("spriteY", last) + (d.getInt("spriteVy", last) >> 4));
        // With autofire off no score is earned; killCount can still rise when enemies collide with
        // the ship, so its value is kept as a baseline.
        assertEquals(0, d.getInt("score"));
        int rammed = d.getInt("killCount");
        d.press(GameDriver.FIRE);
        assertTrue(d.is("autoFire"));
        d.playLevel(10000, false);
        assertTrue(d.getInt("killCount") > rammed);
        assertTrue(d.getInt("score") >= 100);
        assertTrue(d.whiteFrames(3, 4, 2) > 0);
    }

    @Test
    public void bossFallsResultsPassToTheNextLevelAndAFailReplaysIt() {
        d.newGame(0, 0);
        d.playLevel(120000, false);
        assertEquals(13, d.game.loadState);
        // The boss counters ammoA to ammoC have all run out when the results screen appears.
        assertTrue(d.getInt("ammoA") <= 0 && d.getInt("ammoB") <= 0 && d.getInt("ammoC") <= 0);
        assertTrue(destroyedPercent() >= 50);
        d.leaveResults();
        d.waitFor(3, 5000);
        assertEquals(1, d.getInt("level"));
        int lives = d.getInt("lives");
        int health = d.getInt("health");
        int score = d.getInt("score");
        int weapon = d.getInt("weaponLevel");
        assertTrue(score > 0);

        // bossOnly keeps the ship at the left edge until the boss comes, so under half the enemies
        // fall and the level is failed.
        d.playLevel(120000, true);
        assertEquals(13, d.game.loadState);
        assertTrue(d.is("phaseTwo"));
        assertTrue(d.getInt("ammoC") <= 0 && d.getInt("ammoD") <= 0 && d.getInt("ammoE") <= 0);
        assertTrue(destroyedPercent() < 50);
        d.leaveResults();
        d.waitFor(3, 5000);
        assertEquals(1, d.getInt("level"));
        // The replayed level starts again with the lives, health, score and weapon it had at its
        // first start.
        assertEquals(lives, d.getInt("lives"));
        assertEquals(health, d.getInt("health"));
        assertEquals(score, d.getInt("score"));
        assertEquals(weapon, d.getInt("weaponLevel"));
    }

    @Test
    public void lastLifeLostShowsGameOverThenTheMainMenuWithoutAHighScore() {
        d.newGame(2, 2);
        d.endIntro();
        // Autofire off on the hardest setting, so the ship loses lives until the level ends.
        d.press(GameDriver.FIRE);
        assertFalse(d.is("autoFire"));
        boolean blinked = false;
        while (d.game.loadState == 3) {
            d.playLevel(200, false);
            // A timer above 8 right after a life is lost marks a fresh respawn, which must come
            // with health 10.
            if (d.getInt("invulnerableTimer") > 8 && d.getInt("lives") < 3) {
                blinked = true;
                assertEquals(10, d.getInt("health"));
            }
        }
        assertTrue(blinked);
        assertEquals(11, d.game.loadState);
        assertEquals(0, d.getInt("lives"));
        // With score 0 the game returns to the main menu without name entry.
        d.waitFor(2, 10000);
        assertEquals(0, d.getInt("score"));
    }

    @Test
    public void everyLevelPassesOnEasyThenTheEndingAndNameEntry() {
        d.newGame(0, 0);
        for (int level = 0; level < 5; level++) {
            assertEquals(level, d.getInt("level"));
            d.playLevel(180000, false);
            assertEquals(13, d.game.loadState);
            assertTrue(destroyedPercent() >= 50);
            d.leaveResults();
            // After the fifth level no new level begins; screen 12 follows, then name entry on
            // screen 7.
            if (level < 4) {
                d.waitFor(3, 5000);
            }
        }
        d.waitFor(12, 5000);
        d.waitFor(7, 10000);
        // Easy is difficulty 0, so its table holds the pending score.
        assertEquals(d.getInt("score"), ((HighScores[]) d.get("highScores"))[0].currentScore);
    }

    @Test
    public void nameEntryStoresNameAndScoreInTheDifficultyTable() throws Exception {
        d.newGame(2, 2);
        d.endIntro();
        while (d.getInt("score") == 0) {
            d.playLevel(200, false);
        }
        // Once some score is earned, autofire goes off so the ship loses its lives and the game
        // reaches name entry.
        d.press(GameDriver.FIRE);
        while (d.game.loadState == 3) {
            d.playLevel(500, false);
        }
        d.waitFor(7, 10000);
        HighScores table = ((HighScores[]) d.get("highScores"))[2];
        int score = table.currentScore;
        assertTrue(score > 0);
        GameDriver.sleep(200);
        // The presses leave the first letter on A and the second on C, so the stored name is
        // ACAAAA.
        d.press(GameDriver.DOWN);
        d.press(GameDriver.RIGHT);
        d.press(GameDriver.DOWN, 2);
        d.press(GameDriver.LEFT);
        d.press(GameDriver.UP);
        d.press(GameDriver.FIRE);
        d.waitFor(8, 5000);
        assertEquals("ACAAAA", ((String[]) GameDriver.field(table, "names"))[0]);
        assertEquals(score, ((int[]) GameDriver.field(table, "scores"))[0]);
        assertEquals("EMPTY", ((String[]) GameDriver.field(table, "names"))[1]);
        // Difficulty 2 saves to SF_N62302; record 1 holds the score as an int followed by the name
        // in UTF.
        RecordStore store = RecordStore.openRecordStore("SF_N62302", false);
        DataInputStream first = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(score, first.readInt());
        assertEquals("ACAAAA", first.readUTF());

        d.destroy();
        // A new run must reload the table from the store.
        d = GameDriver.startToMenu();
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.RIGHT);
        assertEquals(2, d.getInt("selection"));
        GameDriver.sleep(200);
        table = ((HighScores[]) d.get("highScores"))[2];
        assertEquals("ACAAAA", ((String[]) GameDriver.field(table, "names"))[0]);
        assertEquals(score, ((int[]) GameDriver.field(table, "scores"))[0]);
    }

    @Test
    public void pauseMenuContinuesSwitchesMusicAndQuits() {
        d.newGame(0, 0);
        d.endIntro();
        d.press(GameDriver.KEY0);
        assertEquals(14, d.game.loadState);
        int top = d.pixelY();
        // While paused the map does not scroll; after continuing, pixelY falls again.
        GameDriver.sleep(800);
        assertEquals(top, d.pixelY());
        d.press(GameDriver.FIRE);
        assertEquals(3, d.game.loadState);
        GameDriver.sleep(300);
        assertTrue(d.pixelY() < top);
        d.press(GameDriver.LEFT_SOFT);
        assertEquals(14, d.game.loadState);
        GameDriver.sleep(800);
        d.press(GameDriver.LEFT_SOFT);
        assertEquals(3, d.game.loadState);

        Player levelMusic = ((MidiPlayer) d.get("music")).player;
        // Showing another Displayable makes the game pause itself and close its music; showing the
        // game again leaves music off.
        Display.getDisplay(d.midlet).setCurrent(new Form(""));
        GameDriver.sleep(800);
        assertEquals(14, d.game.loadState);
        assertEquals(Player.CLOSED, levelMusic.getState());
        assertFalse(d.is("musicOn"));
        assertNull(d.get("music"));
        Display.getDisplay(d.midlet).setCurrent(d.game);
        GameDriver.sleep(800);
        assertFalse(d.is("musicOn"));
        assertNull(d.get("music"));

        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        assertTrue(d.is("musicOn"));
        assertEquals("g.mid", d.track());
        d.press(GameDriver.FIRE);
        assertFalse(d.is("musicOn"));
        assertNull(d.get("music"));
        d.press(GameDriver.FIRE);
        assertTrue(d.is("musicOn"));
        // The third pause entry leaves loadState at 3 with inMenu set; LEFT_SOFT returns to the
        // pause screen, and choosing that entry again and then pressing FIRE reaches the main menu
        // with m.mid.
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        assertEquals(3, d.game.loadState);
        assertTrue(d.is("inMenu"));
        d.press(GameDriver.LEFT_SOFT);
        assertEquals(14, d.game.loadState);
        d.press(GameDriver.FIRE);
        assertTrue(d.is("inMenu"));
        d.press(GameDriver.FIRE);
        d.waitFor(2, 5000);
        assertEquals("m.mid", d.track());
    }
}
