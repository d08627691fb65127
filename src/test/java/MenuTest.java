/*
 * Drives the main menu with keys: the cursor wrapping over six entries, the help pages, key info,
 * the rank screen and the sound setting. Before each test, the menu must be painted and the cursor
 * is moved up to entry 0, so each test reaches its entry by counting from there. The rank test
 * seeds the ScoreList store. The sound test clears the sound player's field and checks that it
 * stays null through a crash.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest extends GameSession {

    @BeforeClass
    public static void menu() {
        skipToMenu();
    }

    @Before
    public void cursorOnNewGame() {
        waitPainted(GameLoop.STATE_MENU);
        while (canvas.menuCursor != 0) {
            key(UP);
        }
    }

    @Test
    public void cursorWrapsAtBothEndsAndTheLeftSoftKeyOpensTheEntryUnderIt() {
        key(UP);
        assertEquals(5, canvas.menuCursor);
        key(DOWN);
        assertEquals(0, canvas.menuCursor);
        key(SOFT_LEFT);
        waitState(55);
        key(SOFT_RIGHT);
        waitState(GameLoop.STATE_MENU);
    }

    @Test
    public void helpHasSixPagesThatStopAtTheEnds() {
        key(DOWN, SOFT_LEFT);
        waitState(GameLoop.STATE_HELP);
        key(LEFT);
        assertEquals(0, canvas.helpPage);
        // Five RIGHTs reach page 5, and the further presses leave it there; UP then turns back one
        // page.
        key(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, DOWN, RIGHT);
        assertEquals(5, canvas.helpPage);
        key(UP);
        assertEquals(4, canvas.helpPage);
        key(SOFT_RIGHT);
        waitState(GameLoop.STATE_MENU);
        // Leaving help resets the page, so help reopens on page 0.
        assertEquals(0, canvas.helpPage);
    }

    @Test
    public void keyInfoOpensAndReturns() {
        key(DOWN, DOWN, SOFT_LEFT);
        waitPainted(58);
        key(SOFT_LEFT);
        waitState(GameLoop.STATE_MENU);
    }

    @Test
    public void rankShowsTheTopSixScoresOfTheScoreListStore() throws Exception {
        RecordStore store = RecordStore.openRecordStore("ScoreList", true);
        // Each three-byte record reads as two decimal digits a byte: {1,23,45} shows as 12345,
        // {0,7,50} as 750 and {0,0,20} as 20.
        int[][] records = {{1, 23, 45}, {0, 98, 0}, {0, 7, 50}, {0, 3, 0}, {0, 1, 20}, {0, 0, 20}};
        for (int[] r : records) {
            store.addRecord(new byte[] {(byte) r[0], (byte) r[1], (byte) r[2]}, 0, 3);
        }
        store.closeRecordStore();
        // From entry 0, UP wraps to 5 and then goes to 4 and 3, the rank entry.
        key(UP, UP, UP, SOFT_LEFT);
        waitPainted(GameLoop.STATE_RANK);
        assertTrue(painted().containsAll(java.util.Arrays.asList(
                "1...12345@25", "2...9800@41", "3...750@57", "4...300@73", "5...120@89", "6...20@105")));
        key(SOFT_RIGHT);
        waitState(GameLoop.STATE_MENU);
    }

    @Test
    public void soundOffHighlightsItsRowAndSilencesTheGame() throws Exception {
        // Entry 4 opens the sound screen, state 54; DOWN turns sound off, and that row is painted
        // at y 69 instead of sound on at 41.
        key(UP, UP, SOFT_LEFT);
        waitPainted(54);
        assertTrue(painted().contains("sound on@41"));
        key(DOWN);
        assertFalse(canvas.soundEnabled);
        assertTrue(painted().contains("sound off@69"));
        key(SOFT_LEFT);
        waitState(GameLoop.STATE_MENU);
        cursorOnNewGame();
        Field sound = SoundPlayer.class.getDeclaredField("sound");
        sound.setAccessible(true);
        // With the field set to null, the last assertion fails if the crash below puts a sound
        // there.
        sound.set(canvas.soundPlayer, null);
        newGame();
        place(40, 112);
        waitState(GameLoop.STATE_LIFE_LOST);
        afterLoss(false);
        assertNull("a sound played", sound.get(canvas.soundPlayer));
    }
}
