/*
 * Checks the game's rules directly on the running canvas while it sits on the menu. It covers
 * collision shapes and screen edges through checkCollision, what hitting a pickup, the pad or the
 * drifting object does, the top-six score list and its records, the saved level, stage loading,
 * the time text on the score screen, and how the score submitter reads replies. Several tests put
 * back the canvas and game fields they change, since the menu frames and the later tests share
 * them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on, checked on the running game while it shows its menu. */
public class RulesTest extends GameSession {

    @BeforeClass
    public static void menu() {
        skipToMenu();
    }

    private static Tile cell(int level, int index) {
        // Each call builds a fresh Stage, so a tile changed by one check does not carry over to
        // the next.
        return new Stage(canvas, level).cells[index];
    }

    /** Whether checkCollision finds the helicopter at x, y hitting the given cell. */
    private static boolean collides(Tile cell, int x, int y) {
        // The one-element array carries the result out of the lambda that runs on the event
        // thread.
        boolean[] hit = new boolean[1];
        onEventThread(() -> {
            Stage level = canvas.level;
            // A level holding only the given cell leaves that cell's shape as the only thing to
            // hit; finally puts the real level back even if the check throws.
            canvas.level = new Stage(canvas, 1);
            canvas.level.cells = new Tile[] {cell};
            GameLoop.playerX = x;
            GameLoop.playerY = y;
            try {
                hit[0] = checkCollision();
            } finally {
                canvas.level = level;
            }
        });
        return hit[0];
    }

    @Test
    public void collisionShapesOfTheObstaclesAndTheScreenEdges() {
        // Most hit rows are paired with a miss one pixel away, so the exact borders are pinned.
        // The edge rows use level 2's cell 0 at points where it is missed, so only the screen edge
        // can hit: x -12 and 123, y -28 and 111.
        int[][] cases = { // level, cell, x, y, 1 for a hit
            {2, 0, 33, 40, 1}, {2, 0, 32, 40, 0}, {2, 0, 75, 60, 1}, {2, 0, 76, 60, 0}, // 1: box, touching hits
            {8, 7, 87, 10, 1}, {8, 7, 86, 10, 0}, // 10: box, touching does not hit
            {1, 3, 30, 100, 1}, {1, 3, 19, 93, 0}, {1, 3, 48, 95, 0}, // 8: box less two corners
            {6, 5, 60, 100, 1}, {6, 5, 58, 82, 0}, // 9: the same with a larger corner
            {6, 7, 13, 83, 1}, {6, 7, 13, 68, 0}, {6, 7, 25, 60, 1}, {6, 7, 25, 59, 0}, {6, 7, 40, 74, 1},
            {6, 7, 40, 73, 0}, // 2: slopes either side of a peak
            {3, 7, 80, 50, 1}, {3, 7, 63, 78, 1}, {3, 7, 63, 77, 0}, {3, 7, 120, 57, 1}, {3, 7, 120, 56, 0}, // 3
            {4, 5, 6, 70, 1}, {4, 5, 5, 70, 0}, {4, 5, 32, 100, 1}, {4, 5, 33, 100, 0}, // 4: two boxes
            {2, 0, -12, 10, 1}, {2, 0, -11, 10, 0}, {2, 0, 0, -28, 1}, {2, 0, 0, -27, 0}, // edges
            {2, 0, 123, 10, 1}, {2, 0, 122, 10, 0}, {2, 0, 0, 111, 1}, {2, 0, 0, 110, 0},
        };
        for (int[] c : cases) {
            assertEquals("cell " + c[1] + " of level " + c[0] + " at " + c[2] + "," + c[3], c[4] == 1,
                    collides(cell(c[0], c[1]), c[2], c[3]));
        }
    }

    @Test
    public void pickupsPadAndDriftingObjectCollide() {
        Tile pickup = cell(1, 0);
        // Hitting a pickup counts as a collision, sets its y4 to 1 and sets coinPending; a second
        // pass at the same spot finds nothing, so a pickup counts once.
        assertTrue(collides(pickup, 20, 60));
        assertEquals(1, pickup.y4);
        assertTrue(canvas.coinPending);
        assertFalse("taken twice", collides(pickup, 20, 60));
        Tile pad = cell(1, 5);
        // Without bonusActive the pad is no hit at y 44. With it set, y 41 lands and sets
        // levelComplete, and after that y 44 hits.
        assertFalse(collides(pad, 97, 44));
        canvas.bonusActive = true;
        assertFalse(collides(pad, 97, 41));
        assertTrue("landed", canvas.levelComplete);
        assertTrue("landed too low", collides(pad, 97, 44));
        Tile drifting = cell(5, 2);
        assertFalse(collides(drifting, 88, 8));
        // Offsets of -10 shift the drifting object onto the helicopter at 88, 8, so the same spot
        // now crashes and sets crashed.
        canvas.objectOffsetX = canvas.objectOffsetY = -10;
        assertTrue(collides(drifting, 88, 8));
        assertTrue(canvas.crashed);
        // Resets every canvas field this test set, so the menu frames and later tests start from
        // zero.
        onEventThread(() -> {
            canvas.coinPending = canvas.bonusActive = canvas.levelComplete = canvas.crashed = false;
            canvas.pickupsTaken = canvas.objectOffsetX = canvas.objectOffsetY = 0;
        });
    }

    @Test
    public void topSixScoresKeepTheirOrderSkipTiesAndAreStoredAsThreeByteRecords() throws Exception {
        // The second 300 ties and is skipped. 40 enters sixth and is then pushed out when 99999
        // goes to the top, which leaves exactly six scores.
        for (int score : new int[] {12345, 300, 100, 200, 300, 50, 40, 99999}) {
            canvas.score = score;
            canvas.recordScore();
        }
        canvas.score = 0;
        canvas.refreshScores();
        assertArrayEquals(new int[] {99999, 12345, 300, 200, 100, 50}, canvas.topScores);
        // Record 2 holds 12345 as {1, 23, 45}, two digits a byte, so the records follow rank order
        // from record 1.
        RecordStore store = RecordStore.openRecordStore("ScoreList", false);
        assertEquals(6, store.getNumRecords());
        assertArrayEquals(new byte[] {1, 23, 45}, store.getRecord(2));
        store.closeRecordStore();
    }

    @Test
    public void savedLevelOnlyRises() throws Exception {
        // Saving level 2 after level 3 leaves 3 stored, and saving 4 raises it; the store keeps a
        // single record throughout.
        onEventThread(() -> {
            canvas.currentLevel = 3;
            canvas.saveProgress();
            canvas.loadProgress();
            canvas.currentLevel = 2;
            canvas.saveProgress();
        });
        assertEquals(3, savedLevel());
        onEventThread(() -> {
            canvas.currentLevel = 4;
            canvas.saveProgress();
        });
        assertEquals(4, savedLevel());
        RecordStore store = RecordStore.openRecordStore("ffa", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void stageReadsALaterLevelsRowsAtItsOffset() {
        // Level 3's eight cells are spriteTable rows 12 to 19, and level 12's cell 12 is row 105,
        // so each level is read from its own row offset.
        Tile[] level3 = new Stage(canvas, 3).cells;
        Tile[] level12 = new Stage(canvas, 12).cells;
        assertEquals(8, level3.length);
        for (int i = 0; i < level3.length; i++) {
            assertArrayEquals(canvas.spriteTable[12 + i], values(level3[i]));
        }
        assertArrayEquals(canvas.spriteTable[105], values(level12[12]));
    }

    private static int[] values(Tile t) {
        // Tile fields in the column order of a spriteTable row.
        return new int[] {t.x1, t.y1, t.x2, t.y2, t.x3, t.y3, t.x4, t.y4, t.type, t.sprite};
    }

    @Test
    public void submitPromptShowsTheTimeInSecondsWithThreeDecimals() {
        onEventThread(() -> {
            // Time mode with state 59 makes a paint show the elapsed time; the state is set
            // directly, without flying a level.
            game.timeMode = true;
            game.state = 59;
        });
        // 12345 ms shows as 12.345, 12045 keeps its inner zero as 12.045, and a whole 12000 drops
        // the fraction.
        String[][] cases = {{"12345", "12.345"}, {"12045", "12.045"}, {"12005", "12.005"}, {"12000", "12"}};
        for (String[] c : cases) {
            canvas.elapsedMillis = Long.parseLong(c[0]);
            assertTrue(c[1], painted().contains(c[1] + "second@45"));
        }
        // Puts the game back on the menu with a zero score text, so the menu frames and later
        // tests see no trace of this test.
        onEventThread(() -> {
            game.timeMode = false;
            game.state = GameLoop.STATE_MENU;
            canvas.scoreText = "0";
        });
    }

    @Test
    public void scoreSubmitterReadsAShortReplyAndNothingWithoutALength() throws Exception {
        // A Content-Length of 6 over a two-byte body still yields OK once the socket closes;
        // without the header, nothing is read.
        assertEquals("OK", submitAnswered("HTTP/1.0 200 OK\r\nContent-Length: 6\r\n\r\nOK"));
        assertEquals("", submitAnswered("HTTP/1.0 200 OK\r\n\r\nOK"));
    }

    /** Submits a score to a server on this machine that gives the reply; returns what the submitter read. */
    private static String submitAnswered(String reply) throws Exception {
        // Port 0 takes any free port, and a backlog of 1 fits the single request; the socket
        // listens on loopback only.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread answer = new Thread(() -> {
                try (Socket client = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    // Request lines are read up to the blank line that ends the headers, so the
                    // reply is written only after the whole request head has arrived.
                    while (!in.readLine().isEmpty()) {
                    }
                    client.getOutputStream().write(reply.getBytes("ISO-8859-1"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            answer.start();
            // Because the HTTP proxy properties point at this socket, the submitter's request
            // comes here whatever host it names.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
            ScoreSubmitter submitter = new ScoreSubmitter();
            submitter.submitScore("GameName=helicopter&PlayerName=ann&Score=1");
            // The join makes the reply's thread finish before the response is read.
            answer.join();
            return submitter.getResponse();
        }
    }
}
