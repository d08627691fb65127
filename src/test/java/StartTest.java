/*
 * Starts the game with no key presses and checks that it passes through its startup states by
 * itself to the main menu, with cursor 0 and 9 lives.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameSession {

    @Test
    public void splashLoadingAndOpenScreenPassByThemselvesToTheMainMenu() {
        waitState(-1);
        waitState(GameLoop.STATE_INIT);
        waitFor("loading to fill its bar", () -> canvas.loadingProgress >= 40);
        waitState(-2);
        waitState(GameLoop.STATE_MENU);
        // Waits until the menu has been painted, not only entered, before checking the canvas
        // fields.
        waitPainted(GameLoop.STATE_MENU);
        assertEquals(0, canvas.menuCursor);
        assertEquals(9, canvas.livesLeft);
    }
}
