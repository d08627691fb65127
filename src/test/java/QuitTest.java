/*
 * From the main menu, one UP wraps to the last entry, whose left soft key ends the MIDlet; the
 * test waits until the emulator holds another MIDlet.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest extends GameSession {

    @Test
    public void quitDestroysTheMidlet() {
        skipToMenu();
        key(UP);
        key(SOFT_LEFT);
        waitFor("the emulator to take the MIDlet down", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
