import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game headless in MicroEmulator, as MIDletFrame.startApp joins it; Maven gives each
 * test class a JVM of its own, so each class plays one game session. Keys and placements run on
 * the emulator's event thread, between two paints, as the phone's own keys do.
 */
public abstract class GameSession {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static MIDletFrame midlet;
    static GameCanvas canvas;
    static GameLoop game;

    @BeforeClass
    public static void startGame() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MIDletFrame"});
        midlet = (MIDletFrame) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.gameCanvas;
        game = canvas.game;
    }

    /** Skips the splash and the open screen with a key each, as a player may. */
    static void skipToMenu() {
        waitState(-1);
        key(SOFT_LEFT);
        waitState(-2);
        key(SOFT_LEFT);
        waitState(GameLoop.STATE_MENU);
    }

    static void onEventThread(Runnable action) {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            action.run();
            done.countDown();
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static void key(int... codes) {
        for (int code : codes) {
            onEventThread(() -> canvas.keyPressed(code));
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what + "; state " + game.state);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void waitState(int state) {
        waitFor("state " + state, () -> game.state == state);
    }

    /** Waits until the canvas has painted the given state, so no game frame is running. */
    static void waitPainted(int state) {
        waitFor("a paint of state " + state, () -> canvas.state == state && game.state == state);
    }
}
