/*
 * Flight tests on one game session: each test starts a normal game, moves the helicopter by
 * placing it and sending keys on the event thread, and polls the game loop's static position and
 * state fields. The class setup skips the splash screens once. Each test ends on the main menu, by
 * quitting or by the loss screen's quit, so the next setup's newGame finds the menu there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FlightTest extends GameSession {

    @BeforeClass
    public static void menu() {
        skipToMenu();
    }

    @Before
    public void startNormalGame() {
        newGame();
        // A fresh game starts at level 1 with nine lives, and the tests below count lost lives
        // down from 9.
        assertEquals(1, canvas.currentLevel);
        assertEquals(9, canvas.livesLeft);
    }

    @Test
    public void arrowsMoveTheHelicopterAndItSinksWithoutInput() {
        place(40, 20);
        // Placed at rest with no key pressed, the helicopter must still pass y 22, so it sinks
        // without input.
        waitFor("it to sink", () -> GameLoop.playerY > 22);
        place(40, 40);
        key(RIGHT);
        waitFor("it to fly right", () -> GameLoop.playerX > 43);
        key(LEFT, LEFT);
        // x is read after the two presses, so the check measures travel to the left from here and
        // not from the placement.
        int x = GameLoop.playerX;
        waitFor("it to fly left", () -> GameLoop.playerX < x - 3);
        place(40, 60);
        key(UP, UP);
        waitFor("it to climb", () -> GameLoop.playerY < 58);
        quitToMenu();
    }

    @Test
    public void crashCostsALifeThenRetryFliesTheLevelAgainAndQuitGoesToTheMenu() {
        place(38, 100);
        waitFor("the explosion", () -> canvas.crashing);
        waitState(GameLoop.STATE_LIFE_LOST);
        assertEquals(8, canvas.livesLeft);
        afterLoss(true);
        assertEquals(1, canvas.currentLevel);
        // x -12 is past the left edge, which RulesTest shows is a hit, so this loss comes from the
        // edge rather than an obstacle.
        place(-12, 40);
        waitState(GameLoop.STATE_LIFE_LOST);
        assertEquals(7, canvas.livesLeft);
        afterLoss(false);
        assertEquals(9, canvas.livesLeft);
    }

    @Test
    public void hashPausesAndResumes() {
        place(40, 20);
        key('#');
        waitPainted(GameLoop.STATE_PAUSE);
        key('#');
        // The second # comes before the pause screen has blinked enough to take keys, so the game
        // stays paused.
        assertEquals("resumed before the pause screen shows", GameLoop.STATE_PAUSE, game.state);
        int y = GameLoop.playerY;
        waitFor("the pause screen", () -> canvas.pauseBlinkCount > 6);
        assertEquals(y, GameLoop.playerY);
        key('#');
        waitFor("it to sink again", () -> GameLoop.playerY > y + 2);
        quitToMenu();
    }

    @Test
    public void inGameMenuResumesShowsHelpAndQuitsKeepingTheLevelReached() {
        finishLevel();
        nextLevel();
        place(40, 20);
        key(SOFT_RIGHT);
        waitState(GameLoop.STATE_GAME_MENU);
        // UP from entry 0 wraps to entry 2, the last one, which quitToMenu uses to quit.
        while (canvas.menuSelection != 0) {
            key(DOWN);
        }
        key(UP);
        assertEquals(2, canvas.menuSelection);
        key(DOWN, SOFT_LEFT);
        waitState(GameLoop.STATE_PLAY);
        // '5' opens the in-game menu as SOFT_RIGHT does, and one DOWN then reaches help.
        key('5', DOWN, SOFT_LEFT);
        waitState(GameLoop.STATE_HELP);
        key(SOFT_RIGHT);
        waitState(GameLoop.STATE_GAME_MENU);
        key(DOWN, SOFT_LEFT);
        waitPainted(GameLoop.STATE_MENU);
        assertEquals(1, canvas.maxLevel);
        assertEquals(1, canvas.currentLevel);
        assertEquals(9, canvas.livesLeft);
    }

    @Test
    public void runningOutOfTimeCostsALife() {
        place(40, 20);
        waitFor("the level clock", () -> canvas.timerStarted);
        // Moving the clock's start 143 seconds back runs the level out of time on a later frame;
        // it is done on the event thread so no frame reads it halfway.
        onEventThread(() -> canvas.startMillis -= 143000);
        waitState(GameLoop.STATE_LIFE_LOST);
        assertEquals(8, canvas.livesLeft);
        assertTrue(canvas.level != null);
        afterLoss(false);
    }
}
