/*
 * MIDlet entry point: the first startApp builds the game loop and canvas, links each to the other,
 * shows the canvas and starts the loop thread. Later calls do nothing because gameCanvas is then
 * set.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDletFrame extends MIDlet {

    GameCanvas gameCanvas = null;

    private GameLoop gameThread = null;

    /**
     * Set by the constructor so that the static exitApp can reach the running MIDlet.
     */
    private static MIDletFrame instance;

    public MIDletFrame() {
        instance = this;
    }

    public void startApp() {
        if (gameCanvas == null) {
            gameThread = new GameLoop();
            gameCanvas = new GameCanvas(this);
            gameCanvas.setGame(gameThread);
            gameThread.setCanvas(gameCanvas);

            Display.getDisplay(this).setCurrent(gameCanvas);
            gameThread.start();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
