/*
 * Draws every screen of a small helicopter game on a full-screen canvas and keeps most of its play
 * state. paint copies the state number from the shared GameLoop and hands off to one draw method,
 * and many of those methods write the next state back into game.state, so the screens advance
 * paint by paint: splash, loading, opening image, menus, play, level result, lost life, game over,
 * and a form-and-send flow that passes a query string to ScoreSubmitter. During play drawGame
 * moves the helicopter through static GameLoop fields, tests it against the current Stage's cells
 * and runs the landing, pickup and crash logic. The six best scores live in the "ScoreList" record
 * store and the highest level reached in "ffa". setGame has to run before the first paint, since
 * paint reads game at once.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * FullCanvas gives the game the whole display, and implementing CommandListener lets this same
 * object receive the confirm and cancel commands of the name form it builds in state 61.
 */
public class GameCanvas extends FullCanvas implements CommandListener {
    boolean fireHeld = false;
    /**
     * Set when the helicopter touches the moving type 7 object; while true that object is neither
     * drawn nor moved, and the last crash step clears it.
     */
    boolean crashed = false;
    boolean loadingDrawn = false;
    boolean levelOn = false;
    Image openImage;
    Image loseScreen;
    Image loseOverlay;
    Image backgroundImage;
    Image frameImage;
    Image scoreImage;
    Image failScreen;
    Image failOverlay;
    Image pauseImage1;
    Image pauseImage2;
    Image winScreen;
    Image winOverlay;
    Image gameOverImage;
    Image winFlash;
    public RecordStore scoreStore;
    /**
     * Six best scores, highest first, as loadScores reads them from the store and insertScore
     * reorders them; zero marks an empty slot.
     */
    int[] topScores;
    /**
     * Total for the current run. Each landing adds to it; on the last life lost or after finishing
     * level 12 it is copied to scoreText, entered in the top six and set back to 0.
     */
    int score;
    /**
     * Number of pickup cells counted at a landing, multiplied by 300 into score and cleared right
     * after.
     */
    int coinsCounted;
    Image splashImage;
    /**
     * firstFrame and frameStartMillis time the splash screen: the first splash paint stores the
     * clock and later paints compare against it.
     */
    boolean firstFrame;
    long frameStartMillis;
    long lastTickMillis;
    /**
     * Lets drawLevelPicker set pickedLevel back to 1 the first time it finds another value; it is
     * cleared there and not set again in this class.
     */
    boolean firstVisit;
    boolean splashFirst;
    /**
     * loseTick and loseBlinkCount drive the lost-life animation; loseTick runs from 0 to 100
     * paints and both return to 0 at the end.
     */
    int loseTick;
    int loseBlinkCount;
    /**
     * winTick counts result-screen paints up to 101, and winBlinkCount counts the paints from the
     * fifteenth on, during which the win overlay is drawn.
     */
    int winTick;
    int winBlinkCount;
    /**
     * Counters for the pause animation, advanced once per pause paint.
     */
    int pauseTick;
    int pauseBlinkCount;
    /**
     * Counts frames while the landing cell is shown; the marker above it is drawn only when the
     * count modulo 4 is 1, so it appears on one frame in four.
     */
    int flashTicks;
    int gameOverTick;
    /**
     * Frames since the last gravity step; at 10 it wraps to 0 and speedY grows by one.
     */
    int animTick;
    /**
     * Step of the twelve-frame crash animation, 0 when no crash is running.
     */
    int crashAnimStep;
    int pickupCount;
    int pickupsTaken;
    /**
     * Set by checkCollision when a pickup is taken, so drawGame treats that collision as a pickup
     * and not a crash; drawGame clears it in the same frame.
     */
    boolean coinPending;
    boolean bonusReady;
    /**
     * Set by checkCollision when the helicopter sits on the landing cell; drawGame reads it in the
     * same frame to finish the level.
     */
    boolean levelComplete;
    /**
     * While true the landing cell (type 6) is drawn and tested; it turns on after the last pickup
     * and off on any reset, crash or landing.
     */
    boolean bonusActive;
    /**
     * Drift of the type 7 object in pixels; both fall by 1 per frame together and go back to 0
     * together when the object wraps, so they stay equal.
     */
    int objectOffsetX;
    int objectOffsetY;
    /**
     * Level number starting at 1; it indexes objectCounts and timeLimits after subtracting one, so
     * it has to stay between 1 and 12.
     */
    int currentLevel;
    /**
     * Running sum built by addLevelOffset from objectCounts; each user sets it back to 0 once
     * done.
     */
    int levelOffset;
    /**
     * Lives, 9 at a normal start and 1 in time mode; reaching 0 ends the run.
     */
    int livesLeft;
    /**
     * Whole seconds flown in this level, read by the landing score and the time bar.
     */
    int elapsedSeconds;
    /**
     * Milliseconds flown in this level; time mode submits it as the score.
     */
    long elapsedMillis = 0L;
    /**
     * Seconds allowed per level, one entry for each of the 12 levels. A life is lost once
     * elapsedSeconds reaches the limit minus timeBonus minus 8, so with 150 and no bonus that
     * happens at 142 seconds.
     */
    int[] timeLimits = { 150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150 };
    /**
     * Seconds taken off the limit; it shortens the bar and the time-out, and is reset to 0 after
     * each lost life or finished level.
     */
    int timeBonus;
    /**
     * False until drawGame stores startMillis; clearing it restarts the level clock on the next
     * play frame.
     */
    boolean timerStarted;
    /**
     * True from a crash until the animation ends; while set, collisions are not tested.
     */
    boolean crashing;
    long startMillis;
    long nowMillis;
    /**
     * Shared blink phase for blinking pickups, counting 1 to 16: 1 to 8 shows the pickup, 9 to 16
     * shows the other pair of sprites. It advances once for each blinking pickup drawn in a frame,
     * so two such pickups make it run twice as fast.
     */
    int blinkCounter;
    /**
     * Rotor frame 1 to 3; the third frame resets it to 0 so the next frame is 1 again.
     */
    int flightFrame;
    /**
     * Bold small system font used for all text, created in the static block.
     */
    static final Font smallFont;
    /**
     * Anchor values from Graphics: 20 is TOP|LEFT (16 + 4) and 17 is TOP|HCENTER (16 + 1). Other
     * draw calls here pass literals such as 3 (HCENTER|VCENTER), 33 (BOTTOM|HCENTER) and 36
     * (BOTTOM|LEFT).
     */
    static final int ANCHOR_TOP_LEFT = 20;
    static final int ANCHOR_TOP_HCENTER = 17;
    /**
     * RGB colours packed as 0xRRGGBB: 16711680 is 0xFF0000, 65280 is 0x00FF00, 255 is 0x0000FF and
     * 16777215 is 0xFFFFFF.
     */
    static final int COLOR_RED = 16711680;
    static final int COLOR_GREEN = 65280;
    static final int COLOR_BLUE = 255;
    static final int COLOR_WHITE = 16777215;
    static final int COLOR_BLACK = 0;
    /**
     * Splash timing scratch values; paint zeroes them when the splash ends.
     */
    long currentMillis;
    long frameElapsed;
    /**
     * Negative states handled by paint itself: the splash, and the opening image shown after
     * loading.
     */
    static final int STATE_SPLASH = -1;
    static final int STATE_OPEN = -2;
    /**
     * Help page from 0 to 5; drawHelpText shows only the background for other values.
     */
    int helpPage;
    /**
     * Loading bar fill in pixels: it goes up by 1 to 40, then by 10 to 110, where loading ends.
     */
    int loadingProgress;
    int tick;
    /**
     * Highlighted row, 0 to 2, of the in-game menu.
     */
    int menuSelection;
    /**
     * Highlighted row of the main menu (0 to 5) and the mode menu (0 or 1); in the setup menu the
     * values 3 and 4 mark its two rows.
     */
    int menuCursor;
    /**
     * Highlighted row of the retry menu, 0 or 1.
     */
    int optionCursor;
    /**
     * When false no sound is played; the sound menu highlights its row from this flag.
     */
    boolean soundEnabled;
    /**
     * Helicopter position stored on crash step 2, so later steps pin the explosion in place.
     */
    int savedX;
    int savedY;
    /**
     * Canvas size read once in initialize; the clip and the edge test use it, while many draw
     * calls assume a fixed 128 by 128 area.
     */
    int screenWidth;
    int screenHeight;
    int centerX;
    int centerY;
    /**
     * Sent as Gate; in normal mode it is set from pickedLevel just before sending.
     */
    String levelLabel;
    /**
     * Set true at the end of paint and after each loading step; volatile, so a write made in the
     * paint thread is visible to other threads.
     */
    protected volatile boolean repaintPending = true;
    /**
     * Clock value stored by each game-over paint; getElapsedMillis measures from it.
     */
    private long startTime = 0L;
    private String[] difficultyNames = {"easy", "normal", "difficult"};
    String[] menuItems = {"start game", "help", "check score", "quit game"};
    /**
     * Resource names of the sprite images by index: drawLoadingProgress loads sprites[i] from
     * /res/images/ plus imageNames[i] plus .png, so this order must match the sprite indexes
     * drawGame uses.
     */
    String[] imageNames = {
        "helicopter", "huoshan", "lou_1", "lou_2", "back_1",
        "back_2", "back_3", "bird", "dianxiangan", "plane1",
        "gangjia_red", "gangjia_yellow", "hengliang", "ren1", "shu_large",
        "shu_medium", "shu_small", "stone_1", "stone_2", "fire1",
        "fire2", "fire3", "ren2", "jiushenbao", "help",
        "blood", "cen", "plane2", "plane3", "1",
        "2", "3", "4", "5", "6",
        "arrow"
    };
    Image menuBackground;
    Image ammoImage;
    Image helpIcon;
    Image flameImage;
    Image rankIcon;
    Image cursorImage;
    Image gunImage;
    Image helpHeader;
    Image keyInfoIcon;
    Image setupIcon;
    Image newGameIcon;
    Image quitIcon;
    Image smokeImage1;
    Image smokeImage2;
    Image smokeImage3;
    Image blastImage1;
    Image blastImage2;
    Image blastImage3;
    Image fireImage;
    Image blinkImage;
    Image spareImage;
    Image bellImage;
    /**
     * 36 image slots, one per imageNames entry, filled during loading. The loader skips slots 0,
     * 5, 6, 11, 19 and 21.
     */
    Image[] sprites;
    Image cachedImage;
    /**
     * Number of cells for each of the 12 levels; drawGame, resetLevel and the landing and crash
     * code go through the first objectCounts[currentLevel - 1] cells of level.cells.
     */
    int[] objectCounts;
    int[][] spriteTable;
    byte[] loseSound;
    byte[] loadingSound;
    byte[] winSound;
    byte[] crashSound;
    byte[] bonusSound;
    /**
     * Current stage whose cells array holds every obstacle, pickup and landing cell; set to null
     * when a level is won or the last life is lost.
     */
    Stage level;
    /**
     * Helicopter box size in pixels, 17 by 17, used by every collision test and to centre the
     * explosion sprites.
     */
    int playerWidth;
    int playerHeight;
    /**
     * Shared game loop whose state field drives paint; many methods here write it to move to
     * another screen.
     */
    GameLoop game;
    int[] tempScores;
    public boolean running;
    public boolean pauseRequested;
    String playerName;
    String phoneNumber;
    String gameName;
    /**
     * Score text for the submit screens, set from score at game over or after level 12, and from
     * elapsedMillis in time mode.
     */
    String scoreText;
    String displayScore;
    String statusText;
    /**
     * Reply from ScoreSubmitter, compared with "OK" and two error codes in states 62 and 63.
     */
    String serverResponse;
    MIDlet midlet;
    /**
     * Form holding the name and phone fields, rebuilt in state 61 and read in state 64.
     */
    Form nameForm;
    TextField nameField;
    TextField phoneField;
    Command confirmCommand;
    Command cancelCommand;
    ScoreSubmitter scoreSender;
    SoundPlayer soundPlayer;
    byte soundCode;
    /**
     * Highest level stored in "ffa", 0 when nothing is stored; loadProgress refreshes it.
     */
    int maxLevel;
    boolean levelSaved;
    /**
     * Whether "ffa" holds record 1: saveProgress replaces that record when true and adds a new one
     * when false.
     */
    boolean recordExists;
    /**
     * Copy of game.state taken at the start of paint.
     */
    int state;
    /**
     * Confirm on the name form sends only while this is true.
     */
    boolean canSubmit;
    /**
     * Kind value sent with the score: "1" in time mode, "0" otherwise.
     */
    String gameMode;

    /**
     * Sets every field to its start value, then calls initialize. Any exception from initialize is
     * only printed, so the canvas is still built, possibly without its images or stored progress.
     */
    public GameCanvas(final MIDlet midlet) {
        this.score = 0;
        this.coinsCounted = 0;
        this.splashImage = null;
        this.firstFrame = true;
        this.firstVisit = true;
        this.splashFirst = true;
        this.loseTick = 0;
        this.loseBlinkCount = 0;
        this.winTick = 0;
        this.winBlinkCount = 0;
        this.pauseTick = 0;
        this.pauseBlinkCount = 0;
        this.flashTicks = 0;
        this.gameOverTick = 0;
        this.animTick = 0;
        this.crashAnimStep = 0;
        this.pickupCount = 0;
        this.pickupsTaken = 0;
        this.coinPending = false;
        this.bonusReady = false;
        this.levelComplete = false;
        this.bonusActive = false;
        this.objectOffsetX = 0;
        this.objectOffsetY = 0;
        this.currentLevel = 1;
        this.levelOffset = 0;
        // Nine lives for a normal game.
        this.livesLeft = 9;
        this.elapsedSeconds = 0;
        this.timeBonus = 0;
        this.timerStarted = false;
        this.crashing = false;
        this.blinkCounter = 0;
        this.flightFrame = 0;
        this.helpPage = 0;
        this.loadingProgress = 0;
        this.tick = 0;
        this.menuSelection = 0;
        this.menuCursor = 0;
        this.optionCursor = 0;
        this.soundEnabled = true;
        this.levelLabel = "0";
        this.repaintPending = true;
        this.startTime = 0L;
        // One slot per entry of imageNames, 36 in all.
        this.sprites = new Image[36];
        this.cachedImage = null;
        this.objectCounts = new int[] { 6, 6, 8, 8, 8, 9, 8, 9, 10, 10, 11, 13 };
        this.spriteTable = new int[][] { { 33, 68, 11, 11, 0, 0, 1, 0, 5, 23 }, { 75, 68, 11, 11, 0, 0, 1, 0, 5, 23 }, { 53, 118, 11, 10, 0, 0, 0, 0, 5, 13 }, { 35, 109, 50, 109, 35, 128, 50, 128, 8, 16 }, { 78, 109, 93, 109, 78, 128, 93, 128, 8, 16 }, { 97, 57, 119, 57, 97, 62, 119, 62, 6, 10 }, { 50, 49, 75, 49, 50, 128, 75, 128, 1, 2 }, { 8, 108, 30, 108, 8, 113, 30, 113, 6, 10 }, { 20, 56, 11, 11, 0, 0, 1, 0, 5, 23 }, { 54, 39, 11, 10, 0, 0, 0, 0, 5, 13 }, { 99, 56, 11, 11, 0, 0, 1, 0, 5, 23 }, { 99, 101, 11, 11, 0, 0, 1, 0, 5, 23 }, { 0, 85, 11, 10, 0, 0, 0, 0, 5, 13 }, { 13, 99, 11, 10, 0, 0, 0, 0, 5, 13 }, { 67, 73, 11, 10, 0, 0, 0, 0, 5, 13 }, { 55, 100, 11, 10, 0, 0, 0, 0, 5, 13 }, { 0, 103, 10, 103, 0, 113, 10, 113, 1, 18 }, { 0, 112, 16, 112, 0, 128, 16, 128, 1, 17 }, { 20, 119, 42, 119, 20, 124, 42, 124, 6, 10 }, { 90, 61, 117, 61, 63, 128, 209, 128, 3, 1 }, { 5, 31, 27, 31, 5, 36, 27, 36, 6, 10 }, { 5, 118, 11, 10, 0, 0, 0, 0, 5, 13 }, { 40, 118, 11, 10, 0, 0, 0, 0, 5, 13 }, { 75, 118, 11, 10, 0, 0, 0, 0, 5, 13 }, { 110, 118, 11, 10, 0, 0, 0, 0, 5, 13 }, { 23, 75, 14, 3, 28, 70, 4, 58, 4, 8 }, { 57, 75, 14, 3, 62, 70, 4, 58, 4, 8 }, { 91, 75, 14, 3, 96, 70, 4, 58, 4, 8 }, { 7, 35, 29, 35, 7, 40, 29, 40, 6, 10 }, { 113, 17, 11, 11, 0, 0, 1, 0, 5, 23 }, { 115, 35, 124, 35, 115, 41, 124, 41, 7, 7 }, { 67, 49, 92, 49, 67, 128, 92, 128, 1, 2 }, { 10, 118, 11, 10, 0, 0, 0, 0, 5, 13 }, { 46, 118, 11, 10, 0, 0, 0, 0, 5, 13 }, { 105, 118, 11, 10, 0, 0, 0, 0, 5, 13 }, { 23, 75, 14, 3, 28, 70, 4, 58, 4, 8 }, { 4, 33, 26, 33, 4, 38, 26, 38, 6, 10 }, { 4, 118, 11, 10, 0, 0, 0, 0, 5, 13 }, { 53, 118, 11, 10, 0, 0, 0, 0, 5, 13 }, { 89, 118, 11, 10, 0, 0, 0, 0, 5, 13 }, { 107, 109, 122, 109, 107, 128, 122, 128, 8, 16 }, { 73, 97, 86, 97, 73, 128, 86, 128, 9, 15 }, { 115, 47, 124, 47, 115, 53, 124, 53, 7, 7 }, { 35, 72, 16, 128, 54, 128, 0, 0, 2, 14 }, { 45, 88, 11, 11, 0, 0, 1, 0, 5, 23 }, { 103, 28, 125, 28, 103, 33, 125, 33, 6, 10 }, { 109, 9, 11, 11, 0, 0, 1, 0, 5, 23 }, { 109, 65, 11, 11, 0, 0, 1, 0, 5, 23 }, { 17, 118, 11, 10, 0, 0, 0, 0, 5, 13 }, { 111, 118, 11, 10, 0, 0, 0, 0, 5, 13 }, { 45, 118, 55, 118, 45, 128, 55, 128, 1, 18 }, { 78, 39, 156, 39, 78, 55, 156, 55, 1, 12 }, { 78, 83, 156, 83, 78, 99, 156, 99, 1, 12 }, { 4, 115, 26, 115, 4, 120, 26, 120, 6, 10 }, { 38, 118, 11, 10, 0, 0, 0, 0, 5, 13 }, { 104, 118, 11, 10, 0, 0, 0, 0, 5, 13 }, { 79, 37, 11, 10, 0, 0, 0, 0, 5, 13 }, { 108, 37, 11, 10, 0, 0, 0, 0, 5, 13 }, { 63, 90, 88, 90, 63, 128, 88, 128, 1, 3 }, { 71, 47, 149, 47, 71, 63, 149, 63, 1, 12 }, { 103, 4, 119, 4, 103, 20, 119, 20, 10, 20 }, { 55, 27, 71, 27, 55, 43, 71, 43, 10, 20 }, { 4, 28, 26, 28, 4, 33, 26, 33, 6, 10 }, { 29, 40, 11, 11, 0, 0, 1, 0, 5, 23 }, { 110, 15, 11, 11, 0, 0, 1, 0, 5, 23 }, { 9, 83, 11, 11, 0, 0, 1, 0, 5, 23 }, { 89, 118, 11, 10, 0, 0, 0, 0, 5, 13 }, { -9, 59, 69, 59, -9, 75, 69, 75, 1, 12 }, { 37, 74, 53, 74, 37, 90, 53, 90, 1, 17 }, { 53, 74, 63, 74, 53, 84, 63, 84, 1, 18 }, { 114, 36, 123, 36, 114, 42, 123, 42, 7, 7 }, { 108, 97, 121, 97, 108, 128, 121, 128, 9, 15 }, { 4, 33, 26, 33, 4, 38, 26, 38, 6, 10 }, { 113, 17, 11, 11, 0, 0, 1, 0, 5, 23 }, { 85, 65, 11, 11, 0, 0, 1, 0, 5, 23 }, { 13, 118, 11, 10, 0, 0, 0, 0, 5, 13 }, { 78, 118, 11, 10, 0, 0, 0, 0, 5, 13 }, { 38, 90, 63, 90, 38, 128, 63, 128, 1, 3 }, { 70, 16, 86, 16, 70, 32, 86, 32, 10, 20 }, { 13, 42, 29, 42, 13, 58, 29, 58, 10, 20 }, { 58, 62, 74, 62, 58, 78, 74, 78, 10, 20 }, { 115, 74, 96, 128, 134, 128, 0, 0, 2, 14 }, { 6, 43, 28, 43, 6, 48, 28, 48, 6, 10 }, { 0, 73, 10, 73, 0, 83, 10, 83, 1, 18 }, { 66, 73, 76, 73, 66, 83, 76, 83, 1, 18 }, { 17, 76, 11, 11, 0, 0, 1, 0, 5, 23 }, { 98, 69, 11, 11, 0, 0, 1, 0, 5, 23 }, { 17, 118, 11, 10, 0, 0, 0, 0, 5, 13 }, { 50, 110, 65, 110, 50, 128, 65, 128, 8, 16 }, { 120, 72, 101, 128, 139, 128, 0, 0, 2, 14 }, { 98, 104, 11, 11, 0, 0, 1, 0, 5, 23 }, { 116, 59, 125, 59, 116, 65, 125, 65, 7, 7 }, { -2, 57, 76, 57, -2, 73, 76, 73, 1, 12 }, { 89, 24, 111, 24, 89, 29, 111, 29, 6, 10 }, { 115, 47, 124, 47, 115, 53, 124, 53, 7, 7 }, { 15, 103, 25, 103, 15, 113, 25, 113, 1, 18 }, { 0, 118, 10, 118, 0, 128, 10, 128, 1, 18 }, { 9, 112, 25, 112, 9, 128, 25, 128, 1, 17 }, { 0, 102, 11, 10, 0, 0, 0, 0, 5, 13 }, { 47, 118, 11, 10, 0, 0, 0, 0, 5, 13 }, { 112, 118, 11, 10, 0, 0, 0, 0, 5, 13 }, { 70, 42, 11, 11, 0, 0, 1, 0, 5, 23 }, { 51, 36, 67, 36, 51, 52, 67, 52, 10, 20 }, { 90, 36, 106, 36, 90, 51, 106, 51, 10, 20 }, { -35, 55, 43, 55, -35, 71, 43, 71, 1, 12 }, { 87, 72, 68, 128, 106, 128, 0, 0, 2, 14 } };
        this.crashed = false;
        this.loseSound = new byte[] { 2, 74, 58, 64, 4, 0, 11, 24, -126, -20, 46, -62, -20, 0 };
        this.loadingSound = new byte[] { 2, 74, 58, 64, 4, 0, 125, 24, -125, 76, 53, 3, 80, 53, 3, 80, 53, 3, 80, 53, 3, 80, 73, 40, 19, -126, 13, 64, -44, 13, 64, -44, 13, 64, -44, 13, 64, -44, 13, 64, -44, 13, 65, 36, -32, 86, 8, 53, 3, 80, 53, 3, 80, 53, 3, 80, 53, 3, 80, 53, 3, 80, 73, 88, 19, -126, 13, 64, -44, 13, 64, -44, 13, 64, -44, 13, 65, 36, -102, 86, 4, 32, -125, 80, 53, 3, 80, 53, 3, 80, 53, 0, 0 };
        this.winSound = new byte[] { 2, 74, 58, 64, 4, 0, 33, 24, -126, -88, 73, 86, 16, 98, 10, -64, -68, 10, -64, -28, 10, -64, -125, 8, 65, 37, 80, 0 };
        this.crashSound = new byte[] { 2, 74, 58, 64, 4, 0, 17, 24, -94, 112, 43, 2, 112, 43, 4, 24, 64, 0 };
        this.bonusSound = new byte[] { 2, 74, 58, 64, 4, 0, 7, 24, -125, 81, 0 };
        this.level = null;
        this.playerWidth = 17;
        this.playerHeight = 17;
        this.game = null;
        this.tempScores = new int[12];
        this.running = true;
        this.pauseRequested = false;
        this.playerName = null;
        this.phoneNumber = null;
        this.gameName = "helicopter";
        this.scoreText = "0";
        this.displayScore = "0";
        this.statusText = "0";
        this.serverResponse = null;
        this.nameForm = null;
        this.confirmCommand = null;
        this.cancelCommand = null;
        this.scoreSender = null;
        // Sound player shared by every screen; each sound call passes one of the byte arrays above
        // to its playSound.
        this.soundPlayer = new SoundPlayer();
        this.maxLevel = 0;
        this.levelSaved = false;
        this.recordExists = false;
        // Six slots, matching the six rows of the rank list.
        this.topScores = new int[6];
        this.canSubmit = true;
        try {
            this.midlet = midlet;
            this.initialize();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Must be called before the first paint: paint and keyPressed both use game without a null
     * check.
     */
    public void setGame(final GameLoop lc) {
        this.game = lc;
    }
    
    /**
     * Reads the screen size, loads the splash image and the opening image, and checks the "ffa"
     * store so maxLevel holds the saved level before the menus appear.
     */
    private void initialize() throws Exception {
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.centerX = this.screenWidth / 2;
        this.centerY = this.screenHeight / 2;
        try {
            // Loaded in its own try, so a missing splash image does not skip the opening image or
            // the store check.
            this.splashImage = Image.createImage("/res/images/qq.png");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            this.openImage = Image.createImage("/res/images/open.png");
            // Passing true creates an empty store on the first run, so getNumRecords returns 0 and
            // recordExists stays false.
            final RecordStore store = RecordStore.openRecordStore("ffa", true);
            if (store.getNumRecords() == 0) {
                this.recordExists = false;
            }
            else {
                this.recordExists = true;
                this.loadProgress();
            }
            store.closeRecordStore();
        }
        catch (Exception ex2) {
            // On failure it only asks for a repaint; openImage may then still be null.
            this.repaint();
        }
    }
    
    private void drawOpenScreen(final Graphics graphics) {
        graphics.drawImage(this.openImage, 0, 0, ANCHOR_TOP_LEFT);
    }
    
    /**
     * Draws the sound menu; the highlighted row follows soundEnabled, not the cursor: on
     * highlights row 0, off highlights row 1.
     */
    public void drawSoundMenu(final Graphics graphics) {
        if (this.menuBackground == null) {
            try {
                this.menuBackground = Image.createImage("/res/images/backmenu.png");
            }
            catch (Exception ex) {
                this.repaint();
            }
        }
        graphics.drawImage(this.menuBackground, 0, 0, 0);
        graphics.setColor(121, 121, 121);
        graphics.setFont(GameCanvas.smallFont);
        graphics.drawString("sound on", 43, 42, 0);
        graphics.drawString("sound off", 43, 70, 0);
        System.out.println(this.menuCursor);
        // The chosen row is redrawn one pixel higher in orange over the grey text, with the cursor
        // at y = 37 + 28 * i, so 37 for row 0 and 65 for row 1.
        for (int i = 0; i < 2; ++i) {
            int value = 0;
            if (this.soundEnabled) {
                value = 0;
            }
            else {
                value = 1;
            }
            if (value == i) {
                graphics.drawImage(this.cursorImage, 21, 37 + 28 * i, ANCHOR_TOP_LEFT);
                graphics.setColor(248, 168, 0);
                if (i == 0) {
                    graphics.drawString("sound on", 43, 41, 0);
                }
                if (i == 1) {
                    graphics.drawString("sound off", 43, 69, 0);
                }
            }
        }
    }
    
    /**
     * Draws the setup menu with two rows. menuCursor 3 highlights row 0 and 4 highlights row 1,
     * with the same 28-pixel spacing as the sound menu; any other value leaves both rows grey.
     */
    public void drawSetupMenu(final Graphics graphics) {
        if (this.menuBackground == null) {
            try {
                this.menuBackground = Image.createImage("/res/images/backmenu.png");
            }
            catch (Exception ex) {
                this.repaint();
            }
        }
        graphics.drawImage(this.menuBackground, 0, 0, 0);
        System.gc();
        graphics.setColor(121, 121, 121);
        graphics.setFont(GameCanvas.smallFont);
        graphics.drawString("choose mode", 40, 42, 0);
        graphics.drawString("sound 0n/off", 40, 70, 0);
        for (int i = 0; i < 2; ++i) {
            if (this.menuCursor - 3 == i) {
                graphics.drawImage(this.cursorImage, 21, 37 + 28 * i, ANCHOR_TOP_LEFT);
                graphics.setColor(248, 168, 0);
                if (i == 0) {
                    graphics.drawString("choose mode", 40, 41, 0);
                }
                if (i == 1) {
                    graphics.drawString("sound on/off", 40, 69, 0);
                }
            }
        }
    }
    
    /**
     * Shows how far the player has got and which level is chosen. It refreshes maxLevel from "ffa"
     * on each paint; with 0 it shows a no-record message, otherwise the passed count and the level
     * held in game.pickedLevel.
     */
    public void drawLevelPicker(final Graphics graphics) {
        // pageNeedsInit makes pickedLevel start at 1 once each time this screen is entered.
        if (!this.game.pageNeedsInit) {
            this.game.pickedLevel = 1;
            this.game.pageNeedsInit = true;
        }
        if (this.menuBackground == null) {
            try {
                this.menuBackground = Image.createImage("/res/images/backmenu.png");
            }
            catch (Exception ex) {
                this.repaint();
            }
        }
        graphics.drawImage(this.menuBackground, 0, 0, 0);
        try {
            final RecordStore store = RecordStore.openRecordStore("ffa", true);
            if (store.getNumRecords() == 0) {
                this.recordExists = false;
            }
            this.recordExists = true;
            this.loadProgress();
            store.closeRecordStore();
        }
        catch (Exception ex2) {
            this.repaint();
        }
        System.gc();
        graphics.setFont(GameCanvas.smallFont);
        graphics.setColor(248, 168, 0);
        if (this.maxLevel == 0) {
            graphics.drawString("You haven't had a ", 15, 55, 0);
            graphics.drawString("passing record.", 15, 75, 0);
        }
        else {
            graphics.drawString("You have passed " + this.maxLevel + " level，", 4, 20, 0);
            graphics.drawString("press left/right key to", 4, 40, 0);
            graphics.drawString("choose.", 4, 60, 0);
            graphics.drawImage(this.cursorImage, 21, 87, ANCHOR_TOP_LEFT);
            // The first time this screen finds pickedLevel other than 1, it sets it back to 1 and
            // clears firstVisit.
            if (this.game.pickedLevel != 1 && this.firstVisit) {
                this.game.pickedLevel = 1;
                this.firstVisit = false;
            }
            graphics.drawString("No." + this.game.pickedLevel + "level", 40, 91, 0);
        }
    }
    
    /**
     * Draws the mode choice: menuCursor 0 highlights normal and 1 highlights time. It loads the
     * cursor image itself, since a play frame may have released it.
     */
    public void drawModeMenu(final Graphics graphics) {
        if (this.menuBackground == null) {
            try {
                this.menuBackground = Image.createImage("/res/images/backmenu.png");
            }
            catch (Exception ex) {
                this.repaint();
            }
        }
        graphics.drawImage(this.menuBackground, 0, 0, 0);
        if (this.cursorImage == null) {
            try {
                this.cursorImage = Image.createImage("/res/images/g0.png");
            }
            catch (Exception ex2) {
                this.repaint();
            }
        }
        System.gc();
        graphics.setColor(121, 121, 121);
        graphics.setFont(GameCanvas.smallFont);
        graphics.drawString("normal", 40, 42, 0);
        graphics.drawString("time", 40, 70, 0);
        for (int i = 0; i < 2; ++i) {
            if (this.menuCursor == i) {
                graphics.drawImage(this.cursorImage, 21, 37 + 28 * i, ANCHOR_TOP_LEFT);
                graphics.setColor(248, 168, 0);
                if (i == 0) {
                    graphics.drawString("normal", 40, 41, 0);
                }
                if (i == 1) {
                    graphics.drawString("time", 40, 69, 0);
                }
            }
        }
    }
    
    /**
     * Draws the key help page. It releases menuBackground after drawing, so the next menu screen
     * loads it again.
     */
    public void drawKeyInfo(final Graphics graphics) {
        if (this.menuBackground == null) {
            try {
                this.menuBackground = Image.createImage("/res/images/backmenu.png");
            }
            catch (Exception ex) {
                this.repaint();
            }
        }
        graphics.drawImage(this.menuBackground, 0, 0, 0);
        this.menuBackground = null;
        System.gc();
        graphics.setColor(0, 0, 175);
        graphics.setFont(GameCanvas.smallFont);
        if (this.keyInfoIcon == null) {
            try {
                this.keyInfoIcon = Image.createImage("/res/images/keyinfo.png");
            }
            catch (Exception ex2) {
                this.repaint();
            }
        }
        graphics.drawImage(this.keyInfoIcon, 40, 15, 0);
        System.gc();
        graphics.drawString("direction control：", 64, 30, ANCHOR_TOP_HCENTER);
        graphics.drawString("left, right and up", 64, 50, ANCHOR_TOP_HCENTER);
        graphics.drawString("menu：right soft key", 64, 70, ANCHOR_TOP_HCENTER);
        graphics.drawString("confirm：left soft key", 64, 90, ANCHOR_TOP_HCENTER);
    }
    
    /**
     * Called for each repaint; it runs the screen for the current state. Several branches change
     * game.state, and the change takes effect on the next paint.
     */
    protected void paint(final Graphics graphics) {
        this.state = this.game.state;
        switch (this.state) {
            case GameLoop.STATE_PLAY: {
                // Play releases the menu images so their memory is free for the sprites.
                this.cursorImage = null;
                this.menuBackground = null;
                this.drawGame(graphics);
                break;
            }
            case GameLoop.STATE_HELP: {
                this.drawHelpText(graphics);
                break;
            }
            case GameLoop.STATE_NEXT: {
                // Progress is saved only outside time mode, before the result screen is
                // drawn.
                if (!this.game.timeMode) {
                    this.saveProgress();
                }
                this.drawLevelResult(graphics);
                break;
            }
            case GameLoop.STATE_PAUSE: {
                this.drawPauseScreen(graphics);
                break;
            }
            case GameLoop.STATE_GAME_OVER: {
                // Each game-over paint stores the clock, which the lost-life state compares
                // against later.
                this.startTime = this.currentTime();
                this.drawGameOver(graphics);
                break;
            }
            case GameLoop.STATE_RANK: {
                this.drawRankList(graphics);
                break;
            }
            // The splash stays for 3 seconds counted from its first paint, then moves to loading
            // and clears its timers so a later splash starts fresh.
            case STATE_SPLASH: {
                this.cachedImage = null;
                System.gc();
                // Anchor 3 centres the image on the screen centre.
                graphics.drawImage(this.splashImage, this.getWidth() / 2, this.getHeight() / 2, 3);
                if (this.firstFrame) {
                    this.firstFrame = false;
                    this.frameStartMillis = System.currentTimeMillis();
                }
                this.currentMillis = System.currentTimeMillis();
                this.frameElapsed = this.currentMillis - this.frameStartMillis;
                if (this.frameElapsed > 3000L) {
                    this.game.state = GameLoop.STATE_INIT;
                    this.frameStartMillis = 0L;
                    this.firstFrame = true;
                    this.frameElapsed = 0L;
                    this.currentMillis = 0L;
                    break;
                }
                break;
            }
            case STATE_OPEN: {
                // Counts opening-screen paints in a static GameLoop field.
                ++GameLoop.openScreenPaints;
                this.drawOpenScreen(graphics);
                if (this.splashFirst) {
                    this.splashFirst = false;
                }
                // lastTickMillis is not set in this class, so sinceLastTick is measured from
                // whatever value it holds. The screen advances only on the paint where
                // openScreenPaints equals exactly 20 and sinceLastTick is over 2000 ms.
                final long sinceLastTick = System.currentTimeMillis() - this.lastTickMillis;
                try {
                    // The bell image is loaded again on each paint here; drawGame draws it at the
                    // top of the play screen.
                    this.bellImage = Image.createImage("/res/images/bell.png");
                }
                catch (Exception ex) {
                    this.repaint();
                }
                if (GameLoop.openScreenPaints == 20 && sinceLastTick > 2000L) {
                    // The opening image is released before the menu since it is not drawn again.
                    this.openImage = null;
                    System.gc();
                    this.game.state = GameLoop.STATE_MENU;
                    break;
                }
                break;
            }
            case GameLoop.STATE_MENU: {
                // Reloads maxLevel on each menu paint so the level and lives set below use the
                // stored value.
                this.loadProgress();
                this.drawMainMenu(graphics);
                // In time mode with at least one level passed, play starts at the level
                // chosen on the rank screen with a single life. Otherwise it starts at level 1
                // with 9 lives. This runs on every menu paint, so these values follow the mode
                // until the game starts.
                if (this.maxLevel > 0 && this.game.timeMode) {
                    this.recordExists = true;
                    this.currentLevel = this.game.pickedLevel;
                    this.livesLeft = 1;
                    break;
                }
                this.currentLevel = 1;
                this.livesLeft = 9;
                break;
            }
            // Loading: each paint loads at most one sprite and steps the bar; when
            // drawLoadingProgress reports a full bar the opening screen follows.
            case GameLoop.STATE_INIT: {
                this.splashImage = null;
                System.gc();
                if (this.soundEnabled) {
                    this.soundPlayer.playSound(6, this.loadingSound, 1);
                }
                this.splashImage = null;
                System.gc();
                if (this.drawLoadingProgress(graphics)) {
                    this.game.state = STATE_OPEN;
                    break;
                }
                break;
            }
            // Submit prompt after a run. The time is printed in seconds with three decimals,
            // computed from elapsedMillis.
            case 59: {
                this.fillScreen(graphics, COLOR_WHITE);
                graphics.setFont(GameCanvas.smallFont);
                final long fraction = this.elapsedMillis % 1000L;
                String value = String.valueOf(this.elapsedMillis / 1000L);
                // The fraction is padded to three digits by hand: 12345 ms gives 12.345, 12045
                // gives 12.045, 12005 gives 12.005, and a whole 12000 gives just 12.
                if (fraction > 99L) {
                    value = value + "." + fraction;
                }
                else if (fraction > 9L) {
                    value = value + ".0" + fraction;
                }
                else if (fraction > 0L) {
                    value = value + ".00" + fraction;
                }
                final String timeText = value + "second";
                // In time mode the submitted score is the raw millisecond count. Otherwise
                // scoreText keeps whatever was set when the run ended.
                if (this.game.timeMode) {
                    this.scoreText = String.valueOf(this.elapsedMillis);
                    // Anchor 33 is BOTTOM|HCENTER, so each line sits centred on x = 64 with its
                    // bottom at the given y.
                    graphics.drawString("you have used...seonds", 64, 30, 33);
                    graphics.drawString(timeText, 64, 45, 33);
                }
                else {
                    graphics.drawString("your score is" + this.scoreText, 64, 30, 33);
                }
                graphics.drawString("load your score?？", 64, 60, 33);
                graphics.drawString("（pay information fee when loading）", 64, 75, 33);
                graphics.drawString("1 yes  2 no", 64, 105, 33);
                graphics.drawString("www.rank.example", 64, 120, 33);
                break;
            }
            // Shown when the reply was "OK".
            case 60: {
                this.fillScreen(graphics, COLOR_WHITE);
                graphics.setFont(GameCanvas.smallFont);
                graphics.drawString("your score has been loaded！", 64, 40, 33);
                graphics.drawString("please load on www.rank.example", 64, 60, 33);
                graphics.drawString("check the rank", 64, 80, 33);
                graphics.drawString("press any keys to return", 64, 100, 33);
                break;
            }
            case GameLoop.STATE_RETRY: {
                this.drawRetryMenu(graphics);
                break;
            }
            // Lost-life screen: the lose sound starts, and within 2 seconds of startTime the loop
            // is asked to pause for 2000 ms; otherwise the blinking lose animation runs.
            case GameLoop.STATE_LIFE_LOST: {
                if (this.soundEnabled) {
                    this.soundPlayer.playSound(2, this.loseSound, 1);
                }
                // startTime is set only by game-over paints; while it is still 0 the difference
                // equals the clock itself, which is far above 2000.
                if (this.getElapsedMillis() < 2000L) {
                    this.game.pauseFor(2000);
                    break;
                }
                this.drawLoseAnimation(graphics);
                break;
            }
            case GameLoop.STATE_GAME_MENU: {
                this.drawGameMenu(graphics);
                break;
            }
            // Builds the name and phone form and puts it on the display in place of the canvas.
            // Its confirm and cancel reach commandAction through setCommandListener(this).
            case 61: {
                this.fillScreen(graphics, COLOR_WHITE);
                this.confirmCommand = new Command("confirm", Command.SCREEN, 1);
                this.cancelCommand = new Command("cancel", Command.SCREEN, 2);
                this.nameForm = new Form("");
                // Each field takes at most 20 characters; the name field uses the e-mail
                // constraint and the phone field the phone-number constraint.
                this.nameField = new TextField("please input player's name：", null, 20, TextField.EMAILADDR);
                this.phoneField = new TextField("please input player's cell phone number：", null, 20, TextField.PHONENUMBER);
                this.nameForm.append(this.nameField);
                this.nameForm.append(this.phoneField);
                this.nameForm.addCommand(this.confirmCommand);
                this.nameForm.addCommand(this.cancelCommand);
                this.nameForm.setCommandListener(this);
                Display.getDisplay(this.midlet).setCurrent(this.nameForm);
                break;
            }
            // States 53 to 58 are the setup, sound, mode and level-picker screens, key info, and
            // quit.
            case 53: {
                this.drawSetupMenu(graphics);
                break;
            }
            case 54: {
                this.drawSoundMenu(graphics);
                break;
            }
            case 55: {
                this.drawModeMenu(graphics);
                break;
            }
            case 56: {
                this.drawLevelPicker(graphics);
                break;
            }
            case 58: {
                this.drawKeyInfo(graphics);
                break;
            }
            case 57: {
                // State 57 quits the application through MIDletFrame.
                MIDletFrame.exitApp();
                break;
            }
            // Sending: the typed values are read from the form, joined into one query string and
            // handed to a new ScoreSubmitter, then state 62 waits for its reply.
            case 64: {
                graphics.setColor(COLOR_WHITE);
                graphics.fillRect(0, 0, 128, 128);
                graphics.setColor(COLOR_BLACK);
                graphics.drawString("sending data...", 10, 40, 0);
                this.playerName = this.nameField.getString();
                this.phoneNumber = this.phoneField.getString();
                this.scoreSender = new ScoreSubmitter();
                // Kind is "1" for time mode, with the time in milliseconds as the score. It
                // is "0" otherwise, with pickedLevel as Gate. The typed field values are
                // URL-encoded before they are appended to the query.
                if (this.game.timeMode) {
                    this.gameMode = "1";
                    this.scoreText = String.valueOf(this.elapsedMillis);
                }
                else {
                    this.gameMode = "0";
                    this.levelLabel = String.valueOf(this.game.pickedLevel);
                }
                this.scoreSender.submitScore("GameName=" + this.gameName + "&PlayerName=" + urlEncode(this.playerName) + "&Score=" + this.scoreText + "&MobilNo=" + urlEncode(this.phoneNumber) + "&Kind=" + this.gameMode + "&Gate=" + this.levelLabel);
                this.game.state = 62;
                break;
            }
            // Reads the reply: "OK" leads to the success screen 60, anything else to the error
            // screen 63.
            case 62: {
                this.fillScreen(graphics, COLOR_WHITE);
                graphics.setColor(COLOR_BLACK);
                graphics.drawString("sending data...", 10, 40, 0);
                this.serverResponse = this.scoreSender.getResponse();
                if (this.serverResponse.equals("OK")) {
                    this.game.state = 60;
                    break;
                }
                this.game.state = 63;
                break;
            }
            // Error screen. "Err|2" and "Err|6" get their own message; any other reply shows only
            // the general lines.
            case 63: {
                this.fillScreen(graphics, COLOR_WHITE);
                graphics.drawString("sending error", 10, 10, 0);
                if (this.serverResponse.equals("Err|2")) {
                    graphics.drawString("player's name can not use", 10, 30, 0);
                    graphics.drawString("SPACE！", 10, 50, 0);
                }
                if (this.serverResponse.equals("Err|6")) {
                    graphics.drawString("score can not be less than 0.", 10, 30, 0);
                }
                graphics.drawString("press key to return.", 10, 70, 0);
                break;
            }
        }
        // Marks that a frame was drawn, whichever state ran.
        this.repaintPending = true;
    }
    
    // Encodes typed text as UTF-8 for a query value: letters, digits and "-_.*" stay, every other
    // byte becomes %XX, so "&", "=", "#" or a space in it can't change the query.
    private static String urlEncode(final String value) {
        final StringBuffer sb = new StringBuffer();
        try {
            final byte[] bytes = value.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; ++i) {
                // Masking with 0xFF maps the signed byte to 0-255, so bytes of non-ASCII
                // characters, which Java holds as negative, encode correctly: -61 becomes 195 and
                // is written as %C3.
                final int b = bytes[i] & 0xFF;
                if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.*".indexOf(b) >= 0) {
                    sb.append((char)b);
                }
                else {
                    // The high and low four bits pick the two hex digits: a space, byte 32 or
                    // 0x20, becomes %20, and "&", byte 38 or 0x26, becomes %26.
                    sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 0xF));
                }
            }
        }
        catch (Exception ex) {}
        return sb.toString();
    }
    
    /**
     * Resets the clip to the whole canvas before filling, so a clip left by an earlier draw, such
     * as the loading bar's, does not limit the fill.
     */
    private void fillBackground(final Graphics graphics, final int color) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(color);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    }
    
    /**
     * Returns the helicopter to the start at (10, 10) with no speed, marks the level's pickups as
     * untaken, and clears the bonus, the pickup counters, the type 7 drift and the level clock.
     * The time-out path in drawGame calls it.
     */
    public void resetLevel() {
        GameLoop.playerX = 10;
        GameLoop.playerY = 10;
        GameLoop.speedX = 0;
        GameLoop.speedY = 0;
        // The stage may already be released when the last life ran out.
        if (this.level != null) {
            for (int i = 0; i < this.objectCounts[this.currentLevel - 1]; ++i) {
                if (this.level.cells[i].type == 5) {
                    this.level.cells[i].y4 = 0;
                }
            }
        }
        this.levelOffset = 0;
        this.bonusReady = false;
        this.bonusActive = false;
        this.pickupsTaken = 0;
        this.pickupCount = 0;
        this.objectOffsetY = 0;
        this.objectOffsetX = 0;
        this.timerStarted = false;
    }
    
    /**
     * Runs on each paint while the level result is shown; the win sound starts on each of those
     * paints when sound is on.
     */
    private void drawLevelResult(final Graphics graphics) {
        if (this.soundEnabled) {
            this.soundPlayer.playSound(3, this.winSound, 1);
        }
        this.fillBackground(graphics, COLOR_BLACK);
        try {
            // winScreen is loaded once and released by the two branches that leave this state.
            if (this.winScreen == null) {
                this.winScreen = Image.createImage("/res/images/win.png");
            }
        }
        catch (Exception ex) {
            this.winTick = 0;
            this.winBlinkCount = 0;
            this.gameOverTick = 0;
            this.repaint();
        }
        // There are three outcomes. Time mode with a saved level goes straight to the submit
        // prompt. A normal level below 12 plays the win blink and stays in this state. Finishing
        // level 12 in normal mode saves progress, keeps the score for submission, enters it in the
        // top six and starts again from level 1.
        if (this.game.timeMode && this.maxLevel > 0) {
            try {
                this.winOverlay = Image.createImage("/res/images/shengli.png");
            }
            catch (Exception ex2) {
                this.winTick = 0;
                this.winBlinkCount = 0;
                this.repaint();
            }
            graphics.drawImage(this.winScreen, 0, 0, 0);
            graphics.drawImage(this.winOverlay, 64, 64, 3);
            this.gameOverTick = 0;
            this.winScreen = null;
            this.gameOverImage = null;
            System.gc();
            this.game.state = 59;
        }
        else if (this.currentLevel < 12) {
            try {
                if (this.winOverlay == null) {
                    this.winOverlay = Image.createImage("/res/images/shengli.png");
                }
                if (this.winFlash == null) {
                    this.winFlash = Image.createImage("/res/images/shengli1.png");
                }
            }
            catch (Exception ex3) {
                this.winTick = 0;
                this.winBlinkCount = 0;
                this.repaint();
            }
            graphics.drawImage(this.winScreen, 0, 0, 0);
            // winTick counts paints up to 101. From the 15th paint the overlay is drawn each time
            // and winBlinkCount rises by one; on the paint where it reaches 3 the flash image is
            // drawn on top. This branch does not change game.state.
            if (this.winTick <= 100) {
                ++this.winTick;
            }
            else {
                if (this.winOverlay != null) {
                    graphics.drawImage(this.winScreen, 0, 0, 0);
                }
                graphics.drawImage(this.winOverlay, 64, 64, 3);
            }
            if (this.winTick >= 15) {
                if (this.winOverlay != null) {
                    graphics.drawImage(this.winOverlay, 64, 64, 3);
                }
                ++this.winBlinkCount;
                if (this.winBlinkCount == 3 && this.winFlash != null) {
                    graphics.drawImage(this.winFlash, 64, 64, 3);
                }
                if (this.winBlinkCount >= 6) {
                    graphics.drawImage(this.winOverlay, 64, 64, 3);
                }
            }
        }
        else if (!this.game.timeMode) {
            try {
                if (this.gameOverImage == null) {
                    this.gameOverImage = Image.createImage("/res/images/gameover1.png");
                }
            }
            catch (Exception ex4) {
                this.repaint();
            }
            graphics.drawImage(this.winScreen, 0, 0, 0);
            ++this.gameOverTick;
            if (this.gameOverTick >= 15) {
                graphics.drawImage(this.gameOverImage, 64, 64, 3);
            }
            // scoreText is taken from score before it enters the top six and is zeroed, so the
            // submit screen shows this run's total.
            this.recordExists = true;
            this.scoreText = String.valueOf(this.score);
            this.recordScore();
            this.score = 0;
            this.saveProgress();
            this.gameOverTick = 0;
            this.winScreen = null;
            this.gameOverImage = null;
            System.gc();
            // The next run starts at level 1, and state 59 shows the submit prompt.
            this.currentLevel = 1;
            this.game.state = 59;
        }
    }
    
    /**
     * Draws the main menu: six rows 17 pixels apart, text at y = 18 + 17 * i and the cursor at 14
     * + 17 * i, so row 5, quit, sits at 103 with its cursor at 99. The row at menuCursor is
     * redrawn in orange.
     */
    private void drawMainMenu(final Graphics graphics) {
        System.gc();
        if (this.menuBackground == null) {
            try {
                this.menuBackground = Image.createImage("/res/images/backmenu.png");
            }
            catch (Exception ex) {
                this.repaint();
            }
        }
        if (this.cursorImage == null) {
            try {
                this.cursorImage = Image.createImage("/res/images/g0.png");
            }
            catch (Exception ex2) {
                this.repaint();
            }
        }
        graphics.drawImage(this.menuBackground, 0, 0, 0);
        System.gc();
        graphics.setColor(121, 121, 121);
        graphics.setFont(GameCanvas.smallFont);
        graphics.drawString("new game", 41, 18, 0);
        graphics.drawString("help", 41, 35, 0);
        graphics.drawString("key info", 41, 52, 0);
        graphics.drawString("rank", 41, 69, 0);
        graphics.drawString("setup", 41, 86, 0);
        graphics.drawString("quit", 41, 103, 0);
        for (int i = 0; i < 6; ++i) {
            if (this.menuCursor == i) {
                graphics.drawImage(this.cursorImage, 23, 14 + 17 * i, ANCHOR_TOP_LEFT);
                graphics.setColor(248, 168, 0);
                if (i == 0) {
                    graphics.drawString("new game", 41, 18, 0);
                }
                if (i == 1) {
                    graphics.drawString("help", 41, 35, 0);
                }
                if (i == 2) {
                    graphics.drawString("key info", 41, 52, 0);
                }
                if (i == 3) {
                    graphics.drawString("rank", 41, 69, 0);
                }
                if (i == 4) {
                    graphics.drawString("setup", 41, 86, 0);
                }
                if (i == 5) {
                    graphics.drawString("quit", 41, 103, 0);
                }
            }
        }
    }
    
    private void drawLogo(final Graphics graphics) {
        graphics.drawImage(this.sprites[0], 20, 20, ANCHOR_TOP_LEFT);
    }
    
    /**
     * Draws one loading step and returns true when the bar is full. The tiled background and label
     * are drawn on the first call only; later calls redraw just the bar inside its clip, so the
     * rest of the screen keeps its earlier pixels.
     */
    private boolean drawLoadingProgress(final Graphics graphics) {
        try {
            if (this.backgroundImage == null) {
                this.backgroundImage = Image.createImage("/res/images/background.png");
            }
            if (this.frameImage == null) {
                this.frameImage = Image.createImage("/res/images/kuang.png");
            }
        }
        catch (Exception ex) {
            this.repaint();
        }
        if (!this.loadingDrawn) {
            // Sixteen by sixteen tiles of 8 pixels cover a 128 by 128 area.
            for (int i = 0; i < 16; ++i) {
                for (int j = 0; j < 16; ++j) {
                    graphics.drawImage(this.backgroundImage, i * 8, j * 8, 0);
                }
            }
            graphics.setColor(128, 255, 0);
            graphics.setFont(GameCanvas.smallFont);
            graphics.drawString("loading...", 64, 66, ANCHOR_TOP_HCENTER);
            this.loadingDrawn = true;
        }
        if (this.loadingProgress <= 110) {
            graphics.setClip(6, 85, 116, 18);
            graphics.drawImage(this.frameImage, 6, 85, 0);
            graphics.setColor(0, 38, 114);
            graphics.fillRect(9, 88, 110, 12);
            graphics.setColor(238, 125, 0);
            graphics.fillRect(9, 88, this.loadingProgress, 12);
            // One sprite per progress step; a few entries are skipped.
            if (this.loadingProgress >= 0 && this.loadingProgress <= 35) {
                try {
                    if (this.loadingProgress != 0 && this.loadingProgress != 5 && this.loadingProgress != 6 && this.loadingProgress != 11 && this.loadingProgress != 19 && this.loadingProgress != 21) {
                        this.sprites[this.loadingProgress] = Image.createImage("/res/images/" + this.imageNames[this.loadingProgress] + ".png");
                    }
                }
                catch (Exception ex3) {
                    System.out.println(ex3.getMessage());
                }
            }
            // After 40 single steps the bar moves 10 at a time: 40, 50, up to 110. From 0 it takes
            // 40 calls to reach 40 and 7 more to reach 110, so the method returns true on its 47th
            // call, with 100 as the last width drawn.
            if (this.loadingProgress < 40) {
                ++this.loadingProgress;
            }
            else {
                this.loadingProgress += 10;
            }
            this.repaintPending = true;
            // Because every step above 40 is 10, the count lands on 110 exactly. The full clip is
            // restored and the two loading images are released before returning true.
            if (this.loadingProgress == 110) {
                graphics.setClip(0, 0, 128, 128);
                this.backgroundImage = null;
                this.frameImage = null;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Adds the cell counts of the first n - 1 levels to levelOffset. For n = 3 it adds
     * objectCounts[0] + objectCounts[1], 6 + 6 = 12; for n = 1 it adds nothing.
     */
    private void addLevelOffset(final int n) {
        for (int i = 0; i < n - 1; ++i) {
            this.levelOffset += this.objectCounts[i];
        }
    }
    
    // True when the helicopter hits something, takes a pickup or leaves the screen;
    // false while flying clear or after landing on the pad.
    private boolean checkCollision(final Graphics graphics) {
        // GameLoop.playerX and GameLoop.playerY hold the helicopter's top-left x and y;
        // drawGame draws it there. Its box is playerWidth by playerHeight, 17 by 17. The first
        // matching cell decides the result, so a cell's place in the array matters when two cells
        // touch the helicopter at once.
        for (int i = 0; i < this.level.cells.length; ++i) {
            // Cell type 1 is a plain box. Its left and top are x1 and y1, and its right and
            // bottom are x2 and y3. Any overlap with the helicopter box, including edges that
            // only touch, counts as a hit.
            if (this.level.cells[i].type == 1 && this.level.cells[i].x2 >= GameLoop.playerX && this.level.cells[i].y3 >= GameLoop.playerY && GameLoop.playerX + this.playerWidth >= this.level.cells[i].x1 && GameLoop.playerY + this.playerHeight >= this.level.cells[i].y1) {
                return true;
            }
            // Type 10 is the same box as type 1 but tested against a helicopter one pixel smaller
            // on each side, so mere contact does not count: with x2 = 20 and playerX = 20, type 1
            // hits and type 10 does not.
            if (this.level.cells[i].type == 10 && this.level.cells[i].x2 >= GameLoop.playerX + 1 && this.level.cells[i].y3 >= GameLoop.playerY + 1 && GameLoop.playerX + this.playerWidth - 1 >= this.level.cells[i].x1 && GameLoop.playerY + this.playerHeight - 1 >= this.level.cells[i].y1) {
                return true;
            }
            if (this.level.cells[i].type == 8 && this.level.cells[i].x2 >= GameLoop.playerX && this.level.cells[i].y3 >= GameLoop.playerY && GameLoop.playerX + this.playerWidth >= this.level.cells[i].x1 && GameLoop.playerY + this.playerHeight >= this.level.cells[i].y1) {
                // Type 8 tests the helicopter's lower-right corner against a 4-by-5-pixel zone at
                // the cell's top-left corner. Inside that zone it is not a hit if the corner's y
                // is greater than its x. Outside the zone it is a hit unless the corner sits in
                // the 4-pixel strip left of the cell's right edge, within 5 pixels below y2.
                if (GameLoop.playerX + this.playerWidth >= this.level.cells[i].x1 && GameLoop.playerX + this.playerWidth < this.level.cells[i].x1 + 4 && GameLoop.playerY + this.playerHeight >= this.level.cells[i].y1 && GameLoop.playerY + this.playerHeight <= this.level.cells[i].y1 + 5) {
                    if (GameLoop.playerY + this.playerHeight > GameLoop.playerX + this.playerWidth) {
                        return false;
                    }
                }
                else {
                    if (GameLoop.playerX < this.level.cells[i].x2 - 4 || GameLoop.playerX >= this.level.cells[i].x2 || GameLoop.playerY + this.playerHeight < this.level.cells[i].y2 || GameLoop.playerY + this.playerHeight > this.level.cells[i].y2 + 5) {
                        return true;
                    }
                    if (GameLoop.playerY + this.playerHeight < -GameLoop.playerX) {
                        return false;
                    }
                }
            }
            // Type 9 repeats the type 8 test with a 7-by-10-pixel zone in place of 4 by 5.
            if (this.level.cells[i].type == 9 && this.level.cells[i].x2 >= GameLoop.playerX && this.level.cells[i].y3 >= GameLoop.playerY && GameLoop.playerX + this.playerWidth >= this.level.cells[i].x1 && GameLoop.playerY + this.playerHeight >= this.level.cells[i].y1) {
                if (GameLoop.playerX + this.playerWidth >= this.level.cells[i].x1 && GameLoop.playerX + this.playerWidth < this.level.cells[i].x1 + 7 && GameLoop.playerY + this.playerHeight >= this.level.cells[i].y1 && GameLoop.playerY + this.playerHeight <= this.level.cells[i].y1 + 10) {
                    if (GameLoop.playerY + this.playerHeight > GameLoop.playerX + this.playerWidth) {
                        return false;
                    }
                }
                else {
                    if (GameLoop.playerX < this.level.cells[i].x2 - 7 || GameLoop.playerX >= this.level.cells[i].x2 || GameLoop.playerY + this.playerHeight < this.level.cells[i].y2 || GameLoop.playerY + this.playerHeight > this.level.cells[i].y2 + 10) {
                        return true;
                    }
                    if (GameLoop.playerY + this.playerHeight < -GameLoop.playerX) {
                        return false;
                    }
                }
            }
            if (this.level.cells[i].type == 2) {
                // Type 2 has slanted sides with a slope of 3. n3 and n4 are the line constants for
                // the left and right slopes, derived from y1 and x1. The middle test catches
                // a helicopter whose bottom is more than 4 pixels below y1 while it spans the
                // cell's x at x1.
                final int n3 = -this.level.cells[i].y1 + 3 * (this.level.cells[i].x1 - 1);
                final int n4 = -this.level.cells[i].y1 - 3 * (this.level.cells[i].x1 + 1);
                if (GameLoop.playerX + this.playerWidth >= this.level.cells[i].x2 && GameLoop.playerX + this.playerWidth <= this.level.cells[i].x1 && -(GameLoop.playerY + this.playerHeight) < 3 * (GameLoop.playerX + this.playerWidth) + n4 && GameLoop.playerY + this.playerHeight >= this.level.cells[i].y1 && GameLoop.playerY + this.playerHeight <= this.level.cells[i].y2) {
                    return true;
                }
                if (this.level.cells[i].x1 >= GameLoop.playerX && this.level.cells[i].x1 <= GameLoop.playerX + this.playerWidth && GameLoop.playerY + this.playerHeight - 4 > this.level.cells[i].y1) {
                    return true;
                }
                if (GameLoop.playerX >= this.level.cells[i].x1 && GameLoop.playerX <= this.level.cells[i].x3 && -(GameLoop.playerY + this.playerHeight) < -3 * GameLoop.playerX + n3 && GameLoop.playerY + this.playerHeight >= this.level.cells[i].y1 && GameLoop.playerY + this.playerHeight <= this.level.cells[i].y2) {
                    return true;
                }
            }
            if (this.level.cells[i].type == 3) {
                // Type 3 is the mirrored slanted shape. It is built from x3, x2 and x4
                // across and y1, y2, y3 and y4 down, with a box test in the middle.
                final int n5 = -this.level.cells[i].y2 + 3 * (this.level.cells[i].x2 - 1);
                final int n6 = -this.level.cells[i].y1 - 3 * (this.level.cells[i].x1 + 1);
                if (GameLoop.playerX + this.playerWidth >= this.level.cells[i].x3 && GameLoop.playerX + this.playerWidth <= this.level.cells[i].x1 && -(GameLoop.playerY + this.playerHeight) < 3 * (GameLoop.playerX + this.playerWidth) + n6 && GameLoop.playerY + this.playerHeight >= this.level.cells[i].y1 && GameLoop.playerY + this.playerHeight <= this.level.cells[i].y3) {
                    return true;
                }
                if (this.level.cells[i].x2 >= GameLoop.playerX && this.level.cells[i].y3 >= GameLoop.playerY && GameLoop.playerX + this.playerWidth >= this.level.cells[i].x1 && GameLoop.playerY + this.playerHeight >= this.level.cells[i].y1) {
                    return true;
                }
                if (GameLoop.playerX >= this.level.cells[i].x2 && GameLoop.playerX <= this.level.cells[i].x4 && -(GameLoop.playerY + this.playerHeight) < -3 * GameLoop.playerX + n5 && GameLoop.playerY + this.playerHeight >= this.level.cells[i].y2 && GameLoop.playerY + this.playerHeight <= this.level.cells[i].y4) {
                    return true;
                }
            }
            if (this.level.cells[i].type == 4) {
                // Type 4 is two boxes, each given as a position plus a size: (x1, y1) with
                // size (x2, y2), and (x3, y3) with size (x4, y4).
                if (this.level.cells[i].x1 + this.level.cells[i].x2 >= GameLoop.playerX && this.level.cells[i].y1 + this.level.cells[i].y2 >= GameLoop.playerY && GameLoop.playerX + this.playerWidth >= this.level.cells[i].x1 && GameLoop.playerY + this.playerHeight >= this.level.cells[i].y1) {
                    return true;
                }
                if (this.level.cells[i].x3 + this.level.cells[i].x4 >= GameLoop.playerX && this.level.cells[i].y3 + this.level.cells[i].y4 >= GameLoop.playerY && GameLoop.playerX + this.playerWidth >= this.level.cells[i].x3 && GameLoop.playerY + this.playerHeight >= this.level.cells[i].y3) {
                    return true;
                }
            }
            // Leaving the screen counts as a hit. With a 17-pixel helicopter, 17 * 3 / 4 is 12 and
            // 17 * 5 / 3 is 28 in integer arithmetic, so on a 128 by 128 screen it is a hit once
            // playerX is at most -12 or at least 123, playerY at most -28, or playerY at least
            // 111. The test does not depend on the cell, so it ends the scan at the first cell
            // that returned nothing above.
            if (GameLoop.playerX <= -(this.playerWidth * 3 / 4) || GameLoop.playerY <= -(this.playerWidth * 5 / 3) || GameLoop.playerX + this.playerWidth >= this.screenWidth + this.playerWidth * 3 / 4 || GameLoop.playerY + this.playerHeight >= this.screenHeight || GameLoop.playerX <= -(this.playerWidth * 3 / 4)) {
                return true;
            }
            // Type 5 is a pickup. y4 0 means it has not been taken. Taking it sets y4 to 1, so
            // it is neither drawn nor hit again until a reset. It returns true like a hit, and
            // drawGame uses coinPending to tell it apart from a crash.
            if (this.level.cells[i].type == 5 && this.level.cells[i].y4 == 0 && this.level.cells[i].x1 + this.level.cells[i].x2 >= GameLoop.playerX && this.level.cells[i].y1 + this.level.cells[i].y2 >= GameLoop.playerY && GameLoop.playerX + this.playerWidth >= this.level.cells[i].x1 && GameLoop.playerY + this.playerHeight >= this.level.cells[i].y1) {
                this.level.cells[i].y4 = 1;
                this.coinPending = true;
                ++this.pickupsTaken;
                return true;
            }
            // Type 6 is the landing cell, active only while bonusActive. Any overlap is a hit
            // unless the helicopter, narrowed by 17 / 4 = 4 pixels on each side, lies within
            // x1..x2 and its bottom is no lower than the cell's vertical middle. For a cell with
            // x1 = 100, x2 = 125, y1 = 110 and y3 = 128 the middle is 119, so playerX from 96 to
            // 112 with playerY from 93 to 102 lands.
            if (this.level.cells[i].type == 6 && this.bonusActive && this.level.cells[i].x2 >= GameLoop.playerX && this.level.cells[i].y3 >= GameLoop.playerY && GameLoop.playerX + this.playerWidth >= this.level.cells[i].x1 && GameLoop.playerY + this.playerHeight >= this.level.cells[i].y1) {
                if (GameLoop.playerX + this.playerWidth / 4 >= this.level.cells[i].x1 && GameLoop.playerX + this.playerWidth - this.playerWidth / 4 <= this.level.cells[i].x2 && GameLoop.playerY + this.playerHeight <= this.level.cells[i].y1 + (this.level.cells[i].y3 - this.level.cells[i].y1) / 2) {
                    this.levelComplete = true;
                    return false;
                }
                // Touching the pad outside that area clears bonusReady and counts as a hit, which
                // drawGame then treats as a crash because coinPending is false.
                this.bonusReady = false;
                return true;
            }
            else if (this.level.cells[i].type != 7 || this.level.cells[i].x2 + this.objectOffsetX < GameLoop.playerX || this.level.cells[i].y3 + this.objectOffsetY < GameLoop.playerY || GameLoop.playerX + this.playerWidth < this.level.cells[i].x1 + this.objectOffsetX || GameLoop.playerY + this.playerHeight < this.level.cells[i].y1 + this.objectOffsetY) {
                continue;
            }
            else {
                this.crashed = true;
                return true;
            }
        }
        return false;
    }
    
    /**
     * One play frame: releases menu images, draws the status and time bars, checks the time limit,
     * draws the level's cells, moves the helicopter, then tests collisions and handles a landing,
     * a pickup or a crash, or runs the crash animation.
     */
    private void drawGame(final Graphics graphics) {
        this.menuBackground = null;
        this.ammoImage = null;
        this.helpIcon = null;
        this.flameImage = null;
        this.rankIcon = null;
        this.gunImage = null;
        this.helpHeader = null;
        this.keyInfoIcon = null;
        this.setupIcon = null;
        this.newGameIcon = null;
        this.quitIcon = null;
        this.blastImage1 = null;
        this.blastImage2 = null;
        this.blastImage3 = null;
        this.fireImage = null;
        System.gc();
        this.fillBackground(graphics, COLOR_BLUE);
        graphics.setFont(GameCanvas.smallFont);
        // Status bar: sprite 4 as the backdrop, the bell image, and sprites 25 and 26 before the
        // lives count.
        graphics.drawImage(this.sprites[4], 0, 0, 0);
        graphics.drawImage(this.bellImage, 37, 2, 0);
        graphics.drawImage(this.sprites[25], 5, 3, 0);
        graphics.drawImage(this.sprites[26], 15, 4, 0);
        graphics.setColor(160, 16, 16);
        // Lives are drawn centred on x = 25.
        graphics.drawString(String.valueOf(this.livesLeft), 25, 1, ANCHOR_TOP_HCENTER);
        graphics.setColor(172, 237, 254);
        // The time bar is timeLimits / 2 pixels wide at the right edge: for a 150-second level the
        // frame starts at x = 54 and the light inner fill at x = 55.
        graphics.fillRect(128 - this.timeLimits[this.currentLevel - 1] / 2 + 2, 4, this.timeLimits[this.currentLevel - 1] / 2 - 4, 5);
        graphics.setColor(7, 80, 118);
        graphics.drawRect(128 - this.timeLimits[this.currentLevel - 1] / 2 + 1, 3, this.timeLimits[this.currentLevel - 1] / 2 - 3, 6);
        // The level clock starts on the first play frame after any reset, since each reset clears
        // timerStarted.
        if (!this.timerStarted) {
            this.startMillis = System.currentTimeMillis();
            this.timerStarted = true;
        }
        this.nowMillis = System.currentTimeMillis();
        // The clock updates only within the limit minus bonus seconds plus 100 ms from the start;
        // the time-out below fires 8 seconds before that.
        if (this.nowMillis - this.startMillis <= this.timeLimits[this.currentLevel - 1] * 1000 - this.timeBonus * 1000 + 100) {
            this.elapsedSeconds = (int)((this.nowMillis - this.startMillis) / 1000L);
            this.elapsedMillis = this.nowMillis - this.startMillis;
            graphics.setColor(255, 114, 0);
            // The orange part shrinks one pixel per two seconds: at 30 seconds with no bonus it is
            // 75 - 15 - 4 = 56 pixels wide.
            graphics.fillRect(128 - this.timeLimits[this.currentLevel - 1] / 2 + 2, 4, this.timeLimits[this.currentLevel - 1] / 2 - this.elapsedSeconds / 2 - 4 - this.timeBonus / 2, 5);
            if (this.elapsedSeconds >= this.timeLimits[this.currentLevel - 1] - this.timeBonus - 8) {
                this.game.state = GameLoop.STATE_LIFE_LOST;
                // Running out of time costs a life. On the last life the stage is released, the
                // score enters the top six and is zeroed as after a crash, and the state becomes
                // game over. Because the state is set to 11 first, it is overwritten only in that
                // case.
                --this.livesLeft;
                if (this.livesLeft == 0) {
                    this.game.state = GameLoop.STATE_GAME_OVER;
                    this.level = null;
                    System.gc();
                    this.recordScore();
                    this.levelSaved = false;
                    this.scoreText = String.valueOf(this.score);
                    this.score = 0;
                    this.livesLeft = 9;
                    this.currentLevel = 1;
                }
                this.resetLevel();
                this.timeBonus = 0;
                this.timerStarted = false;
                this.repaint();
                return;
            }
        }
        this.addLevelOffset(this.currentLevel - 1);
        for (int i = 0; i < this.objectCounts[this.currentLevel - 1]; ++i) {
            // Each cell type draws its sprite from a different corner: types 1, 8, 9 and 10 at
            // (x1, y1), type 2 at (x2, y1), type 3 at x3 with a fixed y of 36, and type 4 at (x1,
            // y3).
            if (this.level.cells[i].type == 1 || this.level.cells[i].type == 8 || this.level.cells[i].type == 9 || this.level.cells[i].type == 10) {
                graphics.drawImage(this.sprites[this.level.cells[i].sprite], this.level.cells[i].x1, this.level.cells[i].y1, 0);
            }
            if (this.level.cells[i].type == 2) {
                graphics.drawImage(this.sprites[this.level.cells[i].sprite], this.level.cells[i].x2, this.level.cells[i].y1, 0);
            }
            if (this.level.cells[i].type == 3) {
                graphics.drawImage(this.sprites[this.level.cells[i].sprite], this.level.cells[i].x3, 36, 0);
            }
            if (this.level.cells[i].type == 4) {
                graphics.drawImage(this.sprites[this.level.cells[i].sprite], this.level.cells[i].x1, this.level.cells[i].y3, 0);
            }
            // Untaken pickups only: x4 = 1 draws it steadily, x4 = 0 makes it blink through
            // blinkCounter.
            if (this.level.cells[i].type == 5 && this.level.cells[i].y4 == 0) {
                if (this.level.cells[i].x4 == 1) {
                    graphics.drawImage(this.sprites[this.level.cells[i].sprite], this.level.cells[i].x1, this.level.cells[i].y1, 0);
                }
                else if (this.level.cells[i].x4 == 0) {
                    ++this.blinkCounter;
                    if (this.blinkCounter <= 8) {
                        graphics.drawImage(this.sprites[this.level.cells[i].sprite], this.level.cells[i].x1, this.level.cells[i].y1, 0);
                    }
                    else if (this.blinkCounter > 8 && this.blinkCounter <= 16) {
                        graphics.drawImage(this.sprites[22], this.level.cells[i].x1, this.level.cells[i].y1, 0);
                        // Anchor 36 is BOTTOM|LEFT, so sprite 24 sits with its bottom-left corner
                        // 10 pixels right of and 2 pixels above the cell's top-left.
                        graphics.drawImage(this.sprites[24], this.level.cells[i].x1 + 10, this.level.cells[i].y1 - 2, 36);
                        if (this.blinkCounter == 16) {
                            this.blinkCounter = 0;
                        }
                    }
                }
            }
            if (this.level.cells[i].type == 6 && this.bonusActive) {
                ++this.flashTicks;
                if (this.flashTicks % 4 == 1) {
                    // Sprite 35 is drawn with anchor 33, bottom-centre, 4 pixels above the landing
                    // cell's top and halfway between x1 and x2.
                    graphics.drawImage(this.sprites[35], this.level.cells[i].x1 + (this.level.cells[i].x2 - this.level.cells[i].x1) / 2, this.level.cells[i].y1 - 4, 33);
                }
                graphics.drawImage(this.sprites[this.level.cells[i].sprite], this.level.cells[i].x1, this.level.cells[i].y1, 0);
            }
            if (this.level.cells[i].type == 7 && !this.crashed) {
                // The type 7 object drifts one pixel up and left per frame and jumps back once
                // objectOffsetY reaches -y3. With a y3 of 41, it resets every 41 frames.
                if (this.objectOffsetY == -this.level.cells[i].y3) {
                    this.objectOffsetY = 0;
                    this.objectOffsetX = 0;
                }
                else {
                    --this.objectOffsetX;
                    --this.objectOffsetY;
                }
                graphics.drawImage(this.sprites[this.level.cells[i].sprite], this.level.cells[i].x1 + this.objectOffsetX, this.level.cells[i].y1 + this.objectOffsetY, 0);
            }
        }
        // levelOffset goes back to 0 so the next addLevelOffset call starts from zero.
        this.levelOffset = 0;
        // The helicopter moves by speedX across and speedY down each frame. Every 10
        // frames the downward step grows by 1, up to 3 pixels per frame, so it sinks unless input
        // pushes it back.
        GameLoop.playerX += GameLoop.speedX;
        GameLoop.playerY += GameLoop.speedY;
        ++this.animTick;
        if (this.animTick == 10) {
            this.animTick = 0;
            ++GameLoop.speedY;
            if (GameLoop.speedY > 3) {
                GameLoop.speedY = 3;
            }
        }
        // Collisions are tested only outside a crash, so the crash animation plays out without
        // another hit.
        if (!this.crashing) {
            final boolean collided = this.checkCollision(graphics);
            if (!collided) {
                // A landing: the helicopter goes back to the start, pickups are reset, the score
                // grows and play switches to the result state with the stage released.
                if (this.levelComplete) {
                    this.levelComplete = false;
                    GameLoop.playerX = 10;
                    GameLoop.playerY = 10;
                    GameLoop.speedX = 0;
                    GameLoop.speedY = 0;
                    this.bonusReady = false;
                    this.bonusActive = false;
                    this.addLevelOffset(this.currentLevel);
                    for (int j = 0; j < this.objectCounts[this.currentLevel - 1]; ++j) {
                        if (this.level.cells[j].type == 5) {
                            ++this.coinsCounted;
                            this.level.cells[j].y4 = 0;
                        }
                    }
                    // Every pickup cell of the level counts, taken or not. With 3 pickups and 40
                    // seconds flown the level adds 3 * 300 + 40 * 20 = 1700.
                    this.score += this.coinsCounted * 300 + this.elapsedSeconds * 20;
                    this.coinsCounted = 0;
                    this.levelOffset = 0;
                    this.objectOffsetY = 0;
                    this.objectOffsetX = 0;
                    this.timeBonus = 0;
                    this.timerStarted = false;
                    this.flashTicks = 0;
                    this.winBlinkCount = 0;
                    this.winTick = 0;
                    this.game.state = GameLoop.STATE_NEXT;
                    // The stage is released here, so a stage for the next level has to be set
                    // before play resumes, since drawGame reads level.cells.
                    this.level = null;
                    System.gc();
                }
                else {
                    // Rotor cycle over three frames: sprites 9, 27 and 28, the last drawn 2 pixels
                    // lower.
                    ++this.flightFrame;
                    if (this.flightFrame == 1) {
                        graphics.drawImage(this.sprites[9], GameLoop.playerX, GameLoop.playerY, 0);
                    }
                    if (this.flightFrame == 2) {
                        graphics.drawImage(this.sprites[27], GameLoop.playerX, GameLoop.playerY, 0);
                    }
                    if (this.flightFrame == 3) {
                        graphics.drawImage(this.sprites[28], GameLoop.playerX, GameLoop.playerY + 2, 0);
                        this.flightFrame = 0;
                    }
                }
            }
            else {
                // A pickup only gives the bonus when it is the last one. pickupCount counts every
                // type 5 cell in the level, and pickupsTaken counts those taken since the last
                // reset. When they are equal, the landing cell appears and becomes collidable.
                if (this.coinPending) {
                    graphics.drawImage(this.sprites[9], GameLoop.playerX, GameLoop.playerY, 0);
                    this.pickupCount = 0;
                    this.addLevelOffset(this.currentLevel);
                    for (int k = 0; k < this.objectCounts[this.currentLevel - 1]; ++k) {
                        if (this.level.cells[k].type == 5) {
                            ++this.pickupCount;
                        }
                    }
                    this.levelOffset = 0;
                    if (this.pickupsTaken == this.pickupCount) {
                        if (this.soundEnabled) {
                            this.soundPlayer.playSound(1, this.bonusSound, 1);
                        }
                        this.coinPending = false;
                        this.pickupsTaken = 0;
                        this.bonusReady = true;
                        this.bonusActive = true;
                    }
                    else {
                        this.coinPending = false;
                    }
                }
                else {
                    // Any other collision is a crash: the crash sound starts and the animation
                    // begins on this same frame below.
                    if (this.soundEnabled) {
                        this.soundPlayer.playSound(1, this.crashSound, 1);
                    }
                    this.crashing = true;
                }
            }
        }
        if (this.crashing) {
            // Twelve frames: steps 1 and 2 draw the helicopter with sprite 29, 3 and 4 with sprite
            // 30, then 5-6, 7-8, 9-10 and 11 show sprites 31, 32, 33 and 34 alone. From step 3 the
            // position is pinned to the one saved at step 2, overriding the movement applied
            // earlier in the frame.
            ++this.crashAnimStep;
            if (this.crashAnimStep == 1) {
                graphics.drawImage(this.sprites[9], GameLoop.playerX, GameLoop.playerY, 0);
                graphics.drawImage(this.sprites[29], GameLoop.playerX + this.playerWidth / 2, GameLoop.playerY + this.playerHeight / 2, 3);
            }
            if (this.crashAnimStep == 2) {
                graphics.drawImage(this.sprites[9], GameLoop.playerX, GameLoop.playerY, 0);
                graphics.drawImage(this.sprites[29], GameLoop.playerX + this.playerWidth / 2, GameLoop.playerY + this.playerHeight / 2, 3);
                this.savedX = GameLoop.playerX;
                this.savedY = GameLoop.playerY;
            }
            if (this.crashAnimStep == 3) {
                GameLoop.playerX = this.savedX;
                GameLoop.playerY = this.savedY;
                graphics.drawImage(this.sprites[9], GameLoop.playerX, GameLoop.playerY, 0);
                graphics.drawImage(this.sprites[30], GameLoop.playerX + this.playerWidth / 2, GameLoop.playerY + this.playerHeight / 2, 3);
            }
            if (this.crashAnimStep == 4) {
                GameLoop.playerX = this.savedX;
                GameLoop.playerY = this.savedY;
                graphics.drawImage(this.sprites[9], GameLoop.playerX, GameLoop.playerY, 0);
                graphics.drawImage(this.sprites[30], GameLoop.playerX + this.playerWidth / 2, GameLoop.playerY + this.playerHeight / 2, 3);
            }
            if (this.crashAnimStep == 5) {
                GameLoop.playerX = this.savedX;
                GameLoop.playerY = this.savedY;
                graphics.drawImage(this.sprites[31], GameLoop.playerX + this.playerWidth / 2, GameLoop.playerY + this.playerHeight / 2, 3);
            }
            if (this.crashAnimStep == 6) {
                GameLoop.playerX = this.savedX;
                GameLoop.playerY = this.savedY;
                graphics.drawImage(this.sprites[31], GameLoop.playerX + this.playerWidth / 2, GameLoop.playerY + this.playerHeight / 2, 3);
            }
            if (this.crashAnimStep == 7) {
                GameLoop.playerX = this.savedX;
                GameLoop.playerY = this.savedY;
                graphics.drawImage(this.sprites[32], GameLoop.playerX + this.playerWidth / 2, GameLoop.playerY + this.playerHeight / 2, 3);
            }
            if (this.crashAnimStep == 8) {
                GameLoop.playerX = this.savedX;
                GameLoop.playerY = this.savedY;
                graphics.drawImage(this.sprites[32], GameLoop.playerX + this.playerWidth / 2, GameLoop.playerY + this.playerHeight / 2, 3);
            }
            if (this.crashAnimStep == 9) {
                GameLoop.playerX = this.savedX;
                GameLoop.playerY = this.savedY;
                graphics.drawImage(this.sprites[33], GameLoop.playerX + this.playerWidth / 2, GameLoop.playerY + this.playerHeight / 2, 3);
            }
            if (this.crashAnimStep == 10) {
                GameLoop.playerX = this.savedX;
                GameLoop.playerY = this.savedY;
                graphics.drawImage(this.sprites[33], GameLoop.playerX + this.playerWidth / 2, GameLoop.playerY + this.playerHeight / 2, 3);
            }
            if (this.crashAnimStep == 11) {
                GameLoop.playerX = this.savedX;
                GameLoop.playerY = this.savedY;
                graphics.drawImage(this.sprites[34], GameLoop.playerX + this.playerWidth / 2, GameLoop.playerY + this.playerHeight / 2, 3);
            }
            // The last step restores the start position and the pickups as resetLevel does, takes
            // a life and switches to the lost-life state.
            if (this.crashAnimStep == 12) {
                this.crashed = false;
                this.crashAnimStep = 0;
                this.crashing = false;
                GameLoop.playerX = 10;
                GameLoop.playerY = 10;
                GameLoop.speedX = 0;
                GameLoop.speedY = 0;
                this.addLevelOffset(this.currentLevel);
                for (int l = 0; l < this.objectCounts[this.currentLevel - 1]; ++l) {
                    if (this.level.cells[l].type == 5) {
                        this.level.cells[l].y4 = 0;
                    }
                }
                this.levelOffset = 0;
                this.bonusReady = false;
                this.bonusActive = false;
                this.pickupsTaken = 0;
                this.pickupCount = 0;
                this.objectOffsetY = 0;
                this.objectOffsetX = 0;
                --this.livesLeft;
                this.timeBonus = 0;
                System.gc();
                this.game.state = GameLoop.STATE_LIFE_LOST;
                this.timerStarted = false;
                if (this.livesLeft == 0) {
                    this.level = null;
                    System.gc();
                    // On the last life, recordScore runs while this.score still holds the run's
                    // total, because insertScore reads it. The score is zeroed only afterwards, so
                    // these lines must stay in this order.
                    this.recordScore();
                    this.levelSaved = false;
                    this.scoreText = String.valueOf(this.score);
                    this.score = 0;
                    this.game.state = GameLoop.STATE_GAME_OVER;
                    this.livesLeft = 9;
                    this.currentLevel = 1;
                    this.timerStarted = false;
                }
                return;
            }
        }
    }
    
    /**
     * Draws the in-game menu with three icons. menuSelection 0 to 2 puts the cursor at y = 28, 46
     * or 64 and draws the highlighted icon over the plain one in that row.
     */
    private void drawGameMenu(final Graphics graphics) {
        this.fillBackground(graphics, COLOR_BLACK);
        try {
            if (this.menuBackground == null) {
                this.menuBackground = Image.createImage("/res/images/backmenu.png");
            }
        }
        catch (Exception ex) {
            this.repaint();
        }
        graphics.drawImage(this.menuBackground, 0, 0, 0);
        // The background is released after drawing, so each paint of this menu loads it again.
        this.menuBackground = null;
        System.gc();
        try {
            if (this.newGameIcon == null) {
                this.newGameIcon = Image.createImage("/res/images/b5.png");
            }
        }
        catch (Exception ex2) {
            this.repaint();
        }
        try {
            if (this.helpIcon == null) {
                this.helpIcon = Image.createImage("/res/images/b2.png");
            }
        }
        catch (Exception ex3) {
            this.repaint();
        }
        try {
            if (this.rankIcon == null) {
                this.rankIcon = Image.createImage("/res/images/b4.png");
            }
        }
        catch (Exception ex4) {
            this.repaint();
        }
        try {
            if (this.cursorImage == null) {
                this.cursorImage = Image.createImage("/res/images/g0.png");
            }
        }
        catch (Exception ex5) {
            this.repaint();
        }
        try {
            if (this.helpHeader == null) {
                this.helpHeader = Image.createImage("/res/images/g2.png");
            }
        }
        catch (Exception ex6) {
            this.repaint();
        }
        try {
            if (this.setupIcon == null) {
                this.setupIcon = Image.createImage("/res/images/g4.png");
            }
        }
        catch (Exception ex7) {
            this.repaint();
        }
        try {
            if (this.quitIcon == null) {
                this.quitIcon = Image.createImage("/res/images/g5.png");
            }
        }
        catch (Exception ex8) {
            this.repaint();
        }
        graphics.drawImage(this.newGameIcon, 40, 32, 0);
        graphics.drawImage(this.helpIcon, 40, 50, 0);
        graphics.drawImage(this.rankIcon, 40, 68, 0);
        for (int i = 0; i < 3; ++i) {
            if (this.menuSelection == 0) {
                graphics.drawImage(this.cursorImage, 23, 28, 0);
                graphics.drawImage(this.quitIcon, 40, 31, 0);
            }
            if (this.menuSelection == 1) {
                graphics.drawImage(this.cursorImage, 23, 46, 0);
                graphics.drawImage(this.helpHeader, 40, 50, 0);
            }
            if (this.menuSelection == 2) {
                graphics.drawImage(this.cursorImage, 23, 64, 0);
                graphics.drawImage(this.setupIcon, 40, 67, 0);
            }
        }
    }
    
    /**
     * Draws one of six help pages; the text runs on from one page to the next, so the pages read
     * as a whole only in order from 0 to 5.
     */
    private void drawHelpText(final Graphics graphics) {
        if (this.helpPage == 0) {
            try {
                if (this.helpHeader == null) {
                    this.helpHeader = Image.createImage("/res/images/g2.png");
                }
            }
            catch (Exception ex) {}
        }
        if (this.helpPage == 1) {
            try {
                if (this.helpHeader == null) {
                    this.helpHeader = Image.createImage("/res/images/g2.png");
                }
            }
            catch (Exception ex2) {}
        }
        this.fillBackground(graphics, COLOR_BLUE);
        if (this.menuBackground == null) {
            try {
                this.menuBackground = Image.createImage("/res/images/backmenu.png");
            }
            catch (Exception ex3) {
                this.repaint();
            }
        }
        graphics.drawImage(this.menuBackground, 0, 0, 0);
        this.menuBackground = null;
        System.gc();
        if (this.helpPage == 0) {
            graphics.drawImage(this.helpHeader, 64, 5, ANCHOR_TOP_HCENTER);
            graphics.setColor(0, 0, 175);
            graphics.setFont(GameCanvas.smallFont);
            graphics.drawString("players can control a", 10, 20, ANCHOR_TOP_LEFT);
            graphics.drawString("helicopter,it can move ", 10, 35, ANCHOR_TOP_LEFT);
            graphics.drawString("to left/right/up by", 10, 50, ANCHOR_TOP_LEFT);
            graphics.drawString("using engine.If engine", 10, 65, ANCHOR_TOP_LEFT);
            graphics.drawString("doesn't be used,the", 10, 80, ANCHOR_TOP_LEFT);
            graphics.drawString("helicopter will move to", 10, 95, ANCHOR_TOP_LEFT);
            graphics.drawString("down because of its", 10, 110, ANCHOR_TOP_LEFT);
        }
        else if (this.helpPage == 1) {
            graphics.drawImage(this.helpHeader, 64, 5, ANCHOR_TOP_HCENTER);
            graphics.setColor(0, 0, 175);
            graphics.setFont(GameCanvas.smallFont);
            graphics.drawString("weight. If the copter", 10, 20, ANCHOR_TOP_LEFT);
            graphics.drawString("moves in horizontal,it", 10, 35, ANCHOR_TOP_LEFT);
            graphics.drawString("will keep its direction", 10, 50, ANCHOR_TOP_LEFT);
            graphics.drawString("without using engine.", 10, 65, ANCHOR_TOP_LEFT);
            graphics.drawString("After player completes", 10, 80, ANCHOR_TOP_LEFT);
            graphics.drawString("a task, next task will", 10, 95, ANCHOR_TOP_LEFT);
            graphics.drawString("be more difficult", 10, 110, ANCHOR_TOP_LEFT);
        }
        else if (this.helpPage == 2) {
            graphics.drawImage(this.helpHeader, 64, 5, ANCHOR_TOP_HCENTER);
            graphics.setColor(0, 0, 175);
            graphics.setFont(GameCanvas.smallFont);
            graphics.drawString("because terrain will be", 10, 20, ANCHOR_TOP_LEFT);
            graphics.drawString("more complex or in the", 10, 35, ANCHOR_TOP_LEFT);
            graphics.drawString("same situation oil will", 10, 50, ANCHOR_TOP_LEFT);
            graphics.drawString("be less.  Once the", 10, 65, ANCHOR_TOP_LEFT);
            graphics.drawString("helicopter  hits  an", 10, 80, ANCHOR_TOP_LEFT);
            graphics.drawString("obstacle,the game will", 10, 95, ANCHOR_TOP_LEFT);
            graphics.drawString("fail.On the top, there", 10, 110, ANCHOR_TOP_LEFT);
        }
        else if (this.helpPage == 3) {
            graphics.drawImage(this.helpHeader, 64, 5, ANCHOR_TOP_HCENTER);
            graphics.setColor(0, 0, 175);
            graphics.setFont(GameCanvas.smallFont);
            graphics.drawString("is the quantity of", 10, 20, ANCHOR_TOP_LEFT);
            graphics.drawString("helicopter.And oil will", 10, 35, ANCHOR_TOP_LEFT);
            graphics.drawString("be shown. When oil", 10, 50, ANCHOR_TOP_LEFT);
            graphics.drawString("consumed, the copter", 10, 65, ANCHOR_TOP_LEFT);
            graphics.drawString("will prang. A board on", 10, 80, ANCHOR_TOP_LEFT);
            graphics.drawString("bottom right is for", 10, 95, ANCHOR_TOP_LEFT);
            graphics.drawString("landing.Different task", 10, 110, ANCHOR_TOP_LEFT);
        }
        else if (this.helpPage == 4) {
            graphics.drawImage(this.helpHeader, 64, 5, ANCHOR_TOP_HCENTER);
            graphics.setColor(0, 0, 175);
            graphics.setFont(GameCanvas.smallFont);
            graphics.drawString("has different landing", 10, 20, ANCHOR_TOP_LEFT);
            graphics.drawString("place. The helicopter", 10, 35, ANCHOR_TOP_LEFT);
            graphics.drawString("will take off on the up", 10, 50, ANCHOR_TOP_LEFT);
            graphics.drawString("left at the beginning.", 10, 65, ANCHOR_TOP_LEFT);
            graphics.drawString("Normal mode is that", 10, 80, ANCHOR_TOP_LEFT);
            graphics.drawString("play the game in normal.", 10, 95, ANCHOR_TOP_LEFT);
            graphics.drawString("If fixing time is up,", 10, 110, ANCHOR_TOP_LEFT);
        }
        else if (this.helpPage == 5) {
            graphics.drawImage(this.helpHeader, 64, 5, ANCHOR_TOP_HCENTER);
            graphics.setColor(0, 0, 175);
            graphics.setFont(GameCanvas.smallFont);
            graphics.drawString("the copter will prang.", 10, 20, ANCHOR_TOP_LEFT);
            graphics.drawString("In the time mode, you", 10, 35, ANCHOR_TOP_LEFT);
            graphics.drawString("can play the level that", 10, 50, ANCHOR_TOP_LEFT);
            graphics.drawString("you have finished but", 10, 65, ANCHOR_TOP_LEFT);
            graphics.drawString("you only have one", 10, 80, ANCHOR_TOP_LEFT);
            graphics.drawString("helicopter.", 10, 95, ANCHOR_TOP_LEFT);
        }
        System.gc();
    }
    
    /**
     * Draws the six best scores, reloading them from "ScoreList" on each paint; row i is at y = 25
     * + 16 * i, so the sixth row is at 105.
     */
    private void drawRankList(final Graphics graphics) {
        try {
            if (this.scoreImage == null) {
                this.scoreImage = Image.createImage("/res/images/score.png");
            }
        }
        catch (Exception ex) {
            this.repaint();
        }
        this.fillBackground(graphics, COLOR_BLUE);
        if (this.menuBackground == null) {
            try {
                this.menuBackground = Image.createImage("/res/images/backmenu.png");
            }
            catch (Exception ex2) {
                this.repaint();
            }
        }
        graphics.drawImage(this.menuBackground, 0, 0, 0);
        this.menuBackground = null;
        System.gc();
        graphics.drawImage(this.scoreImage, 64, 5, ANCHOR_TOP_HCENTER);
        graphics.setFont(GameCanvas.smallFont);
        // score is kept in a local across the reload and written back afterwards.
        final int score = this.score;
        this.refreshScores();
        this.score = score;
        graphics.setColor(COLOR_BLACK);
        for (int i = 0; i < 6; ++i) {
            // i + 1 is added as a number first because of the parentheses, then joined with the
            // text: the top row shows 1...900 for a score of 900.
            graphics.drawString((i + 1) + "..." + this.topScores[i], 40, 25 + 16 * i, ANCHOR_TOP_LEFT);
        }
    }
    
    /**
     * Pause animation: pauseTick counts paints, and from the 6th to the 99th the first pause image
     * is drawn, with the second drawn on top on the paint where pauseBlinkCount reaches 3.
     */
    private void drawPauseScreen(final Graphics graphics) {
        ++this.pauseTick;
        try {
            if (this.pauseImage1 == null) {
                this.pauseImage1 = Image.createImage("/res/images/pause1.png");
            }
        }
        catch (Exception ex) {
            this.pauseTick = 0;
            this.repaint();
        }
        try {
            if (this.pauseImage2 == null) {
                this.pauseImage2 = Image.createImage("/res/images/pause2.png");
            }
        }
        catch (Exception ex2) {
            this.pauseTick = 0;
            this.repaint();
        }
        if (this.pauseTick >= 6 && this.pauseTick < 100) {
            if (this.pauseImage1 != null) {
                graphics.drawImage(this.pauseImage1, 64, 64, 3);
            }
            ++this.pauseBlinkCount;
            if (this.pauseBlinkCount == 3 && this.pauseImage2 != null) {
                graphics.drawImage(this.pauseImage2, 64, 64, 3);
            }
            if (this.pauseBlinkCount == 6) {
                graphics.drawImage(this.pauseImage1, 64, 64, 3);
            }
        }
    }
    
    /**
     * Game-over screen. Both images are released after drawing, so each paint in this state loads
     * them again; the lose sound starts on each paint when sound is on.
     */
    private void drawGameOver(final Graphics graphics) {
        if (this.soundEnabled) {
            this.soundPlayer.playSound(2, this.loseSound, 1);
        }
        this.fillBackground(graphics, COLOR_BLUE);
        try {
            if (this.loseOverlay == null) {
                this.loseOverlay = Image.createImage("/res/images/lose.png");
            }
        }
        catch (Exception ex) {
            this.repaint();
        }
        try {
            if (this.gameOverImage == null) {
                this.gameOverImage = Image.createImage("/res/images/gameover1.png");
            }
        }
        catch (Exception ex2) {
            this.repaint();
        }
        graphics.drawImage(this.loseOverlay, 0, 0, 0);
        graphics.drawImage(this.gameOverImage, 64, 64, 3);
        this.loseOverlay = null;
        this.gameOverImage = null;
        System.gc();
    }
    
    /**
     * Lost-life animation over 100 paints: paints 6 to 99 show the fail image, with the second
     * fail image on top once, when loseBlinkCount reaches 3. At 100 the counters reset, the images
     * are released and the state moves to the retry menu.
     */
    private void drawLoseAnimation(final Graphics graphics) {
        this.fillBackground(graphics, COLOR_BLUE);
        try {
            if (this.loseScreen == null) {
                this.loseScreen = Image.createImage("/res/images/lose.png");
            }
        }
        catch (Exception ex) {
            this.repaint();
        }
        try {
            if (this.failScreen == null) {
                this.failScreen = Image.createImage("/res/images/shibai.png");
            }
            if (this.failOverlay == null) {
                this.failOverlay = Image.createImage("/res/images/shibai1.png");
            }
        }
        catch (Exception ex2) {
            this.loseTick = 0;
            this.repaint();
        }
        graphics.drawImage(this.loseScreen, 0, 0, 0);
        ++this.loseTick;
        if (this.loseTick >= 6 && this.loseTick < 100) {
            if (this.failScreen != null) {
                graphics.drawImage(this.failScreen, 64, 64, 3);
            }
            ++this.loseBlinkCount;
            if (this.loseBlinkCount == 3 && this.failOverlay != null) {
                graphics.drawImage(this.failOverlay, 64, 64, 3);
            }
            if (this.loseTick == 6) {
                graphics.drawImage(this.failScreen, 64, 64, 3);
            }
        }
        if (this.loseTick == 100) {
            this.loseTick = 0;
            this.loseBlinkCount = 0;
            this.failOverlay = null;
            this.failScreen = null;
            this.loseScreen = null;
            System.gc();
            this.game.state = GameLoop.STATE_RETRY;
        }
    }
    
    /**
     * Retry menu: tiles the background, draws two icons, and optionCursor 0 or 1 puts the cursor
     * at y = 28 or 46 with the highlighted icon over the plain one.
     */
    private void drawRetryMenu(final Graphics graphics) {
        this.fillBackground(graphics, COLOR_BLUE);
        try {
            if (this.backgroundImage == null) {
                this.backgroundImage = Image.createImage("/res/images/background.png");
            }
        }
        catch (Exception ex) {
            this.repaint();
        }
        try {
            if (this.newGameIcon == null) {
                this.newGameIcon = Image.createImage("/res/images/b5.png");
            }
        }
        catch (Exception ex2) {
            this.repaint();
        }
        try {
            if (this.quitIcon == null) {
                this.quitIcon = Image.createImage("/res/images/g5.png");
            }
        }
        catch (Exception ex3) {
            this.repaint();
        }
        try {
            if (this.rankIcon == null) {
                this.rankIcon = Image.createImage("/res/images/b4.png");
            }
        }
        catch (Exception ex4) {
            this.repaint();
        }
        try {
            if (this.cursorImage == null) {
                this.cursorImage = Image.createImage("/res/images/g0.png");
            }
        }
        catch (Exception ex5) {
            this.repaint();
        }
        try {
            if (this.quitIcon == null) {
                this.quitIcon = Image.createImage("/res/images/g5.png");
            }
        }
        catch (Exception ex6) {
            this.repaint();
        }
        try {
            if (this.setupIcon == null) {
                this.setupIcon = Image.createImage("/res/images/g4.png");
            }
        }
        catch (Exception ex7) {
            this.repaint();
        }
        for (int i = 0; i < 16; ++i) {
            for (int j = 0; j < 16; ++j) {
                graphics.drawImage(this.backgroundImage, i * 8, j * 8, 0);
            }
        }
        graphics.drawImage(this.newGameIcon, 40, 32, 0);
        graphics.drawImage(this.rankIcon, 40, 50, 0);
        if (this.optionCursor == 0) {
            graphics.drawImage(this.cursorImage, 23, 28, ANCHOR_TOP_LEFT);
            graphics.drawImage(this.quitIcon, 40, 31, 0);
        }
        if (this.optionCursor == 1) {
            graphics.drawImage(this.cursorImage, 23, 46, ANCHOR_TOP_LEFT);
            graphics.drawImage(this.setupIcon, 40, 49, ANCHOR_TOP_LEFT);
        }
    }
    
    /**
     * Opens "ScoreList", creating it if missing; on failure scoreStore keeps its previous value.
     */
    private void openScoreStore() {
        try {
            this.scoreStore = RecordStore.openRecordStore("ScoreList", true);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Deletes the whole score store; the record store API refuses to delete a store that is still
     * open, so recordScore closes it first through refreshScores.
     */
    private void deleteScoreStore() {
        try {
            RecordStore.deleteRecordStore("ScoreList");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Closes the store if one was ever opened; errors are ignored.
     */
    private void closeScoreStore() {
        if (this.scoreStore == null) {
            return;
        }
        try {
            this.scoreStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    
    // Each score is stored as three base-100 digits.
    private void saveScores() {
        int n = 0;
        // One three-byte buffer is reused, with n rewound to 0 after each record.
        final byte[] array = { 0, 0, 0 };
        for (int i = 0; i < 6; ++i) {
            // Only positive entries are written, each as its own record in list order, so the
            // store holds as many records as the list has non-zero scores. 12345 is written as 1,
            // 23, 45.
            if (this.topScores[i] > 0) {
                final int value = this.topScores[i];
                array[n] = (byte)(value / 10000);
                ++n;
                array[n] = (byte)(value / 100 - value / 10000 * 100);
                ++n;
                array[n] = (byte)(value % 100);
                ++n;
                try {
                    this.scoreStore.addRecord(array, 0, array.length);
                }
                catch (Exception ex) {}
                n = 0;
            }
        }
    }
    
    /**
     * Clears all six slots, then reads the stored records into them in order. With fewer than six
     * records the remaining slots stay 0.
     */
    private void loadScores() {
        for (int i = 0; i < 6; ++i) {
            this.topScores[i] = 0;
        }
        try {
            for (int numRecords = this.scoreStore.getNumRecords(), i = 0; i < numRecords; ++i) {
                // Record ids start at 1, so slot i comes from record i + 1; bytes 1, 23, 45 decode
                // to 1 * 10000 + 23 * 100 + 45 = 12345.
                final byte[] record = this.scoreStore.getRecord(i + 1);
                final int value = record[0] * 10000 + record[1] * 100 + record[2];
                this.topScores[i] = value;
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Reloads topScores from the store and closes it again, so it can be deleted or reopened
     * afterwards.
     */
    public void refreshScores() {
        this.openScoreStore();
        this.loadScores();
        this.closeScoreStore();
    }
    
    /**
     * Stores currentLevel in "ffa" as a four-byte int, but only when it is above maxLevel. It does
     * not update maxLevel itself; loadProgress reads the value back. Errors are ignored.
     */
    public void saveProgress() {
        if (this.currentLevel > this.maxLevel) {
            try {
                final RecordStore store = RecordStore.openRecordStore("ffa", true);
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeInt(this.currentLevel);
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                // setRecord needs record 1 to exist already, so recordExists picks between
                // replacing it and adding it.
                if (this.recordExists) {
                    store.setRecord(1, byteArray, 0, byteArray.length);
                }
                else {
                    store.addRecord(byteArray, 0, byteArray.length);
                }
                byteArrayOutputStream.close();
                dataOutputStream.close();
                this.recordExists = true;
                store.closeRecordStore();
            }
            catch (Exception ex) {}
        }
    }
    
    public void loadProgress() {
        RecordStore store = null;
        try {
            // The store is opened without creating it. If it is missing, or record 1 is missing,
            // the exception leaves maxLevel unchanged, clears recordExists and closes the store.
            store = RecordStore.openRecordStore("ffa", false);
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(store.getRecord(1));
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            // readInt reads the four bytes that saveProgress wrote with writeInt.
            this.maxLevel = dataInputStream.readInt();
            byteArrayInputStream.close();
            dataInputStream.close();
            this.recordExists = true;
            store.closeRecordStore();
        }
        catch (Exception ex) {
            this.recordExists = false;
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception ex2) {}
            }
        }
    }
    
    /**
     * Adds score to the stored top six: it reads the list, inserts the score, then deletes and
     * recreates the store and writes the list, so the new store's records start again at id 1,
     * where loadScores reads from.
     */
    public void recordScore() {
        this.refreshScores();
        this.insertScore();
        this.deleteScoreStore();
        this.openScoreStore();
        this.saveScores();
        this.closeScoreStore();
    }
    
    /**
     * Places score into topScores, highest first. An empty list, with slot 0 at or below 0, takes
     * it in slot 0. A score equal to an entry already there is dropped. Otherwise at the first
     * smaller entry the rest shift down one and the last falls off: [900, 500, 300, 0, 0, 0] with
     * 400 becomes [900, 500, 400, 300, 0, 0]. A score below six non-zero entries is not added.
     */
    private void insertScore() {
        for (int i = 0; i < 6; ++i) {
            if (this.topScores[0] <= 0) {
                this.topScores[0] = this.score;
                return;
            }
            final int n = this.topScores[i];
            if (n == this.score) {
                return;
            }
            if (this.score > n) {
                for (int j = 5; j > i; --j) {
                    if (j > 0) {
                        this.topScores[j] = this.topScores[j - 1];
                    }
                }
                this.topScores[i] = this.score;
                return;
            }
        }
    }
    
    /**
     * Passes the raw key code to the game loop, which handles all input.
     */
    protected void keyPressed(final int keyCode) {
        this.game.handleKey(keyCode);
    }
    
    protected long currentTime() {
        return System.currentTimeMillis();
    }
    
    /**
     * Milliseconds since the last game-over paint stored startTime.
     */
    protected long getElapsedMillis() {
        return System.currentTimeMillis() - this.startTime;
    }
    
    /**
     * Handles the name form: confirm switches to the sending state 64 and shows the canvas again,
     * but only while canSubmit; cancel releases the win images and returns to the menu. Commands
     * from other screens are ignored.
     */
    public void commandAction(final Command command, final Displayable displayable) {
        if (displayable == this.nameForm) {
            if (command == this.confirmCommand) {
                if (this.canSubmit) {
                    // State 64 runs the send on the next paint of the canvas shown here.
                    this.game.state = 64;
                    Display.getDisplay(this.midlet).setCurrent(this);
                }
            }
            else if (command == this.cancelCommand) {
                this.winScreen = null;
                this.winOverlay = null;
                System.gc();
                this.game.state = GameLoop.STATE_MENU;
                Display.getDisplay(this.midlet).setCurrent(this);
            }
        }
    }
    
    /**
     * Paints a white 128 by 128 square and leaves black as the current colour for text drawn after
     * it.
     */
    public void fillScreen(final Graphics graphics, final int c) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(COLOR_BLACK);
    }
    
    static {
        // Created once for the class and shared by every method that draws text.
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }
}
