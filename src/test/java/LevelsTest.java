/*
 * Flies levels of a normal game by placing the helicopter on each pickup and then the pad, and
 * checks each level's points. One test flies level 1 and quits; the other flies all twelve and
 * checks the saved level, the score screen and the top score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelsTest extends GameSession {

    @BeforeClass
    public static void menu() {
        skipToMenu();
    }

    /** Flies the level in play and takes the result screen's key; returns the points it gave. */
    private static int flyLevel() {
        int before = canvas.score;
        finishLevel();
        // For example, a level with 5 pickups flown in 12 seconds gives 5 × 300 + 12 × 20 = 1740
        // points.
        assertEquals(before + 300 * pickups(canvas.currentLevel) + 20 * canvas.elapsedSeconds, canvas.score);
        // Level 12 has no next level, so its result screen is left to the caller.
        if (canvas.currentLevel < 12) {
            nextLevel();
        }
        return canvas.score - before;
    }

    private static int pickups(int level) {
        int count = 0;
        for (Tile cell : new Stage(canvas, level).cells) {
            count += cell.type == 5 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void landingAfterEveryPickupScoresTheLevelSavesItAndTheNextKeyFliesTheNext() throws Exception {
        newGame();
        flyLevel();
        assertEquals(1, savedLevel());
        assertEquals(2, canvas.currentLevel);
        // Matching the first cell against a fresh level 2 Stage shows that the level 2 layout was
        // loaded.
        assertEquals(new Stage(canvas, 2).cells[0].x1, canvas.level.cells[0].x1);
        quitToMenu();
    }

    @Test
    public void finishingLevelTwelveInNormalModeSavesProgressAndOffersTheRunsScore() throws Exception {
        newGame();
        int score = canvas.score;
        for (int level = 1; level <= 12; level++) {
            assertEquals(level, canvas.currentLevel);
            score += flyLevel();
        }
        waitPainted(59);
        assertEquals(12, savedLevel());
        assertEquals(String.valueOf(score), canvas.scoreText);
        assertTrue(painted().contains("your score is" + score + "@30"));
        assertEquals(score, canvas.topScores[0]);
        assertEquals(0, canvas.score);
        key('2');
        waitState(GameLoop.STATE_MENU);
    }
}
