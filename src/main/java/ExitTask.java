/*
 * Timer task that ends the given MIDlet by calling notifyDestroyed when it fires.
 */
import java.util.TimerTask;

import javax.microedition.midlet.MIDlet;

class ExitTask extends TimerTask {
    MIDlet midlet;

    public ExitTask(MIDlet m) {
        midlet = m;
    }

    public void run() {
        midlet.notifyDestroyed();
    }
}
