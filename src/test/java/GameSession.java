import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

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
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "128", "128", "--appclassloader", "system", "MIDletFrame"});
        midlet = (MIDletFrame) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.gameCanvas;
        game = canvas.game;
    }

    /** Skips the splash and the open screen with a key each, once shown, as a player may. */
    static void skipToMenu() {
        waitPainted(-1);
        key(SOFT_LEFT);
        waitPainted(-2);
        key(SOFT_LEFT);
        waitPainted(GameLoop.STATE_MENU);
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

    /** The texts that a paint of the current state draws, each with its y. */
    static List<String> painted() {
        List<String> texts = new Vector<String>();
        onEventThread(() -> canvas.paint(new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                texts.add(text + "@" + y);
            }

            public void drawImage(Image image, int x, int y, int anchor) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void setClip(int x, int y, int width, int height) {
            }

            public void setColor(int rgb) {
            }

            public void setColor(int red, int green, int blue) {
            }

            public void setFont(Font font) {
            }
        }));
        return texts;
    }

    /** The level reached, as the ffa record store keeps it. */
    static int savedLevel() throws Exception {
        RecordStore store = RecordStore.openRecordStore("ffa", false);
        try {
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
        } finally {
            store.closeRecordStore();
        }
    }

    /** Puts the helicopter at x, y at rest, between two frames. */
    static void place(int x, int y) {
        onEventThread(() -> putAt(x, y));
    }

    private static void putAt(int x, int y) {
        GameLoop.playerX = x;
        GameLoop.playerY = y;
        GameLoop.speedX = 0;
        GameLoop.speedY = 0;
    }

    /** The game's own collision test of the helicopter where it is; call it on the event thread. */
    static boolean checkCollision() {
        try {
            Method checkCollision = GameCanvas.class.getDeclaredMethod("checkCollision", Graphics.class);
            checkCollision.setAccessible(true);
            return (Boolean) checkCollision.invoke(canvas, (Object) null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** From the main menu, starts a normal game at level 1. */
    static void newGame() {
        waitPainted(GameLoop.STATE_MENU);
        key(SOFT_LEFT);
        waitState(55);
        key(SOFT_LEFT);
        waitState(GameLoop.STATE_PLAY);
    }

    /** In flight, quits to the main menu through the in-game menu. */
    static void quitToMenu() {
        key(SOFT_RIGHT);
        waitState(GameLoop.STATE_GAME_MENU);
        while (canvas.menuSelection != 2) {
            key(DOWN);
        }
        key(SOFT_LEFT);
        waitState(GameLoop.STATE_MENU);
    }

    /** Waits for the loss screen to blink long enough to take a key, then takes retry or quit. */
    static void afterLoss(boolean retry) {
        waitFor("the loss screen to take keys", () -> canvas.loseBlinkCount > 6);
        key(SOFT_LEFT);
        waitState(GameLoop.STATE_RETRY);
        while (canvas.optionCursor != (retry ? 0 : 1)) {
            key(DOWN);
        }
        key(SOFT_LEFT);
        waitState(retry ? GameLoop.STATE_PLAY : GameLoop.STATE_MENU);
    }

    /**
     * Flies the level in play: the helicopter is placed on each pickup in turn and then on the
     * landing pad, clear of everything else; the game's own frames take the pickups and land.
     */
    static void finishLevel() {
        Tile[] cells = canvas.level.cells;
        for (Tile pickup : cells) {
            if (pickup.type == 5) {
                placeOn(cells, pickup);
                waitFor("a pickup taken", () -> pickup.y4 == 1 || canvas.crashing);
                assertFalse("crashed at level " + canvas.currentLevel, canvas.crashing);
            }
        }
        for (Tile pad : cells) {
            if (pad.type == 6) {
                placeOn(cells, pad);
            }
        }
        waitState(GameLoop.STATE_NEXT);
    }

    /** On the level's result screen, takes the key that flies the next level once it is taken. */
    static void nextLevel() {
        waitFor("the result to blink", () -> canvas.winBlinkCount > 6);
        key(SOFT_LEFT);
        waitState(GameLoop.STATE_PLAY);
    }

    private static void placeOn(Tile[] cells, Tile target) {
        boolean[] placed = new boolean[1];
        waitFor("a clear place at cell " + target.x1 + "," + target.y1, () -> {
            onEventThread(() -> {
                for (int y = -20; y < 110 && !placed[0]; y++) {
                    for (int x = -8; x < 120 && !placed[0]; x++) {
                        boolean on = target.type == 6
                                ? x + 4 >= target.x1 && x + 13 <= target.x2 && y + 17 >= target.y1
                                        && y + 17 <= target.y1 + (target.y3 - target.y1) / 2
                                : overlaps(x + 3, y + 3, x + 14, y + 14, target.x1, target.y1,
                                        target.x1 + target.x2, target.y1 + target.y2);
                        if (on && clear(cells, target, x, y)) {
                            placed[0] = true;
                            putAt(x, y);
                        }
                    }
                }
            });
            return placed[0];
        });
    }

    /**
     * Whether the helicopter at x, y, as it sinks 3 pixels from there while the drifting object
     * moves 3 steps, keeps off the screen's edges, the pad (unless it is the target) and, by the
     * game's own collision shapes, every other obstacle. Runs on the event thread between two
     * frames, and leaves the game as it found it.
     */
    private static boolean clear(Tile[] cells, Tile target, int x, int y) {
        if (x <= -12 || y <= -28 || x + 17 >= 140 || y + 20 >= 128) {
            return false;
        }
        Vector<Tile> obstacles = new Vector<Tile>();
        for (Tile c : cells) {
            if (c.type == 6 && c != target && overlaps(x, y, x + 17, y + 20, c.x1, c.y1, c.x2, c.y3)) {
                return false;
            }
            if (c.type != 5 && c.type != 6) {
                obstacles.addElement(c);
            }
        }
        Tile[] all = canvas.level.cells;
        int offsetX = canvas.objectOffsetX, offsetY = canvas.objectOffsetY;
        int atX = GameLoop.playerX, atY = GameLoop.playerY;
        canvas.level.cells = new Tile[obstacles.size()];
        obstacles.copyInto(canvas.level.cells);
        try {
            for (int step = 0; step <= 3; step++) {
                canvas.objectOffsetX = offsetX - step;
                canvas.objectOffsetY = offsetY - step;
                GameLoop.playerX = x;
                GameLoop.playerY = y + step;
                if (checkCollision()) {
                    return false;
                }
            }
            return true;
        } finally {
            canvas.level.cells = all;
            canvas.objectOffsetX = offsetX;
            canvas.objectOffsetY = offsetY;
            canvas.crashed = false;
            GameLoop.playerX = atX;
            GameLoop.playerY = atY;
        }
    }

    private static boolean overlaps(int x0, int y0, int x1, int y1, int left, int top, int right, int bottom) {
        return x0 <= right && left <= x1 && y0 <= bottom && top <= y1;
    }
}
