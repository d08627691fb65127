/*
 * Before the class, starts a ScoreServer on a free port as a daemon, sends HTTP to it through the
 * proxy properties, and stores level 2 as the level reached in the ffa store before skipping to
 * the menu. Each test then opens time mode's level picker from the menu, flies one level, and
 * fills in the name form on the event thread; the server's entries list holds what arrived. The
 * proxy port is shared by the whole JVM, so the test that points it elsewhere puts it back in
 * finally.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Time mode and the score's way to the stand-in score server, which the proxy setting reaches. */
public class ScoreSubmissionTest extends GameSession {
    static ScoreServer server;

    @BeforeClass
    public static void serverAndTwoLevelsReached() throws Exception {
        server = new ScoreServer(0);
        server.setDaemon(true);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.serverSocket.getLocalPort()));
        ByteArrayOutputStream level = new ByteArrayOutputStream();
        // The record is one four-byte int, the form that savedLevel reads back.
        new DataOutputStream(level).writeInt(2);
        RecordStore store = RecordStore.openRecordStore("ffa", true);
        store.addRecord(level.toByteArray(), 0, 4);
        store.closeRecordStore();
        skipToMenu();
    }

    @Before
    public void timeMode() {
        waitPainted(GameLoop.STATE_MENU);
        key(SOFT_LEFT);
        waitPainted(55);
        // From the screen after New Game, the second entry opens the level picker, state 56.
        key(DOWN, SOFT_LEFT);
        waitPainted(56);
    }

    /** Fills in the name form and confirms it; returns the screen that the reply leads to. */
    private static int submit(String name, String phone) {
        // The form is a separate screen, so the wait is on the display's current screen and not on
        // the canvas state.
        waitFor("the name form", () -> Display.getDisplay(midlet).getCurrent() == canvas.nameForm);
        onEventThread(() -> {
            canvas.nameField.setString(name);
            canvas.phoneField.setString(phone);
            // Fires the confirm command as the form's listener would receive it when the user
            // confirms.
            canvas.commandAction(canvas.confirmCommand, canvas.nameForm);
        });
        // canvas.state is the painted screen: 60 after an accepted reply, 63 for a sending error.
        waitFor("the reply", () -> canvas.state == 60 || canvas.state == 63);
        return game.state;
    }

    @Test
    public void pickerOffersTheLevelsReachedAndAFinishedLevelSubmitsItsTimeAsKindOne() {
        // RIGHT twice gives 2 and then 1, so the picker cycles over the two levels reached; LEFT
        // steps back to 2.
        key(RIGHT);
        assertEquals(2, game.pickedLevel);
        key(RIGHT);
        assertEquals(1, game.pickedLevel);
        key(LEFT);
        assertEquals(2, game.pickedLevel);
        key(SOFT_LEFT);
        waitState(GameLoop.STATE_PLAY);
        assertEquals(2, canvas.currentLevel);
        // A time-mode run has a single life.
        assertEquals(1, canvas.livesLeft);
        finishLevel();
        waitPainted(59);
        // In time mode the score text is the elapsed milliseconds, and the prompt starts with the
        // whole seconds.
        String millis = String.valueOf(canvas.elapsedMillis);
        assertEquals(millis, canvas.scoreText);
        assertTrue(painted().stream().anyMatch(t -> t.startsWith(canvas.elapsedMillis / 1000 + "") && t.endsWith("second@45")));
        // '1' takes the submit prompt to the name form.
        key('1');
        assertEquals(60, submit("tom&jerry", "+865550100"));
        Map<String, String> entry = new LinkedHashMap<String, String>();
        // The ampersand in the name arrives inside one PlayerName field, and Gate matches the
        // level flown. Comparing the maps checks every name and value.
        String[] values = {"helicopter", "tom&jerry", millis, "+865550100", "1", "2"};
        String[] names = {"GameName", "PlayerName", "Score", "MobilNo", "Kind", "Gate"};
        for (int i = 0; i < names.length; i++) {
            entry.put(names[i], values[i]);
        }
        assertEquals(entry, server.entries.get(server.entries.size() - 1));
        key(SOFT_LEFT);
        waitState(GameLoop.STATE_MENU);
    }

    @Test
    public void aNameWithASpaceOrNoServerShowsSendingError() throws Exception {
        key(SOFT_LEFT);
        waitState(GameLoop.STATE_PLAY);
        finishLevel();
        waitPainted(59);
        // Counting the entries first shows that the name with a space is refused before anything
        // reaches the server.
        int entries = server.entries.size();
        key('1');
        assertEquals(63, submit("bo b", "5550100"));
        List<String> texts = painted();
        assertTrue(texts.containsAll(java.util.Arrays.asList("sending error@10", "player's name can not use@30")));
        assertEquals(entries, server.entries.size());
        // Binding a socket and closing it gives a port with nothing listening, so the next
        // submission cannot connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        try {
            key(SOFT_LEFT);
            // SOFT_LEFT on the error screen goes to state 61, which leads back to the name form.
            waitState(61);
            assertEquals(63, submit("bob", "5550100"));
            texts = painted();
            assertTrue(texts.contains("sending error@10"));
            assertFalse(texts.contains("player's name can not use@30"));
        } finally {
            // Restores the live server's port whether or not the assertions passed.
            System.setProperty("http.proxyPort", String.valueOf(server.serverSocket.getLocalPort()));
        }
        key(SOFT_LEFT);
        waitFor("the name form", () -> Display.getDisplay(midlet).getCurrent() == canvas.nameForm);
        // Cancelling the form returns to the main menu, where the next @Before expects the game to
        // be.
        onEventThread(() -> canvas.commandAction(canvas.cancelCommand, canvas.nameForm));
        waitPainted(GameLoop.STATE_MENU);
    }
}
