/*
 * Plays one session to game over: after one finished level, eight crashes spend lives down to one,
 * and the ninth ends the game with that level's score as the top score. Pressing '2' on the score
 * screen goes straight to the menu with lives and score reset. A second game then loses its last
 * life to the level clock and still reaches game over with its score kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest extends GameSession {

    @Test
    public void afterTheLastLifeTheScoreEntersTheTopSixAndTwoSkipsTheSubmitPromptAlsoWhenTheClockTakesIt() {
        skipToMenu();
        newGame();
        finishLevel();
        int score = canvas.score;
        nextLevel();
        for (int lives = 9; lives > 1; lives--) {
            // y 112 is past the bottom edge's hit line, so each placement crashes.
            place(10, 112);
            waitState(GameLoop.STATE_LIFE_LOST);
            assertEquals(lives - 1, canvas.livesLeft);
            afterLoss(true);
        }
        place(10, 112);
        waitPainted(GameLoop.STATE_GAME_OVER);
        assertEquals(String.valueOf(score), canvas.scoreText);
        canvas.refreshScores();
        assertEquals(score, canvas.topScores[0]);
        key(SOFT_LEFT);
        waitPainted(59);
        assertTrue(painted().contains("your score is" + score + "@30"));
        key('2');
        waitPainted(GameLoop.STATE_MENU);
        assertEquals(9, canvas.livesLeft);
        assertEquals(0, canvas.score);
        newGame();
        finishLevel();
        int second = canvas.score;
        nextLevel();
        waitFor("the clock to start", () -> canvas.timerStarted);
        onEventThread(() -> {
            canvas.livesLeft = 1;
            canvas.startMillis -= 145000;
        });
        waitPainted(GameLoop.STATE_GAME_OVER);
        assertEquals(String.valueOf(second), canvas.scoreText);
        assertEquals(0, canvas.score);
    }
}
