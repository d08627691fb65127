/**
 * Game thread: repaints the canvas and handles key presses.
 *
 */
public class GameLoop extends Thread {

    // The game states
    protected static final int STATE_INIT = 0;
    protected static final int STATE_MENU = 1;
    protected static final int STATE_HELP = 2;
    protected static final int STATE_PLAY = 3;
    protected static final int STATE_PAUSE = 4;
    protected static final int STATE_SCORE = 5;
    protected static final int STATE_RANK = 7;
    protected static final int STATE_GAME_OVER = 10;
    protected static final int STATE_LIFE_LOST=11;
    protected static final int STATE_GAME_MENU=12;
    protected static final int STATE_NEXT=13;
    protected static final int STATE_RETRY=14;


    protected static final int KEY_SOFT_LEFT = -6;

    protected static final int KEY_SOFT_RIGHT = -7;

    protected static final int KEY_NAV_UP = -1; // up key in navigation key set

    protected static final int KEY_NAV_DOWN = -2; // down key in navigation key set

    protected static final int KEY_LEFT = -3; // left key in navigation key set

    protected static final int KEY_RIGHT = -4; // right key in navigation key set

    protected static final int KEY_HASH = 35;

    protected static final int KEY_FIRE = 53;



    public int state = STATE_INIT;
    int lastState=STATE_INIT;
    int pickedLevel=1;
    boolean timeMode=false;


    private Thread thread;
    static int openScreenPaints =0;

    // Reference to our GameCanvas subclasses.
    private GameCanvas canvas = null;

    /**
     * In play, left and right keep speedX within -2..2; speedY is only decremented and
     * stops at -2.
     */
    static int playerX = 10;
    static int playerY = 10;
    static int speedX = 0;
    static int speedY = 0;

    public int selectionIndex = 0;

    public int scrollOffset = 0;

    public int lastKey = 0;
    boolean pageNeedsInit=false;

    /**
     * Builds the loop with the wrapper thread that runs it.
     */
    public GameLoop() {
        // The loop runs on this wrapper thread, not on the GameLoop thread object itself.
        thread = new Thread(this);
        // Starts at -1, so the first key press goes to the intro branch of handleKey.
        state = GameCanvas.STATE_SPLASH;
    }

    /**
     * Register the canvas this loop drives.
     *
     * @param canvas
     */
    public void setCanvas(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Overrides Thread.start so only the wrapper thread runs run(); the GameLoop thread itself is
     * never started.
     */
    public void start() {
        if (thread == null)
            thread = new Thread(this);
        thread.start();
    }

    /**
     * Control thread: repaints the canvas whenever a repaint is pending.
     *
     * @see java.lang.Runnable#run()
     */
    public void run() {

        try {
            for (;;) {
                // The flag is polled with no pause; the 70 ms sleep only happens before a pending
                // repaint, so repaints come at most about every 70 ms.
                if (canvas.repaintPending) {
                    sleep(70);
                    // Cleared before repaint(), so a request set after this point triggers another
                    // pass instead of being lost.
                    canvas.repaintPending = false;
                    canvas.repaint();
                    System.gc();
                }

            }
        } catch (Exception e) {
            // Any exception, including an interrupt during sleep, ends the loop for good.
            e.printStackTrace();
        }

    }

    /**
     * A simple wrapper for sleep to avoid "swallowing" exceptions all over the
     * code.
     *
     * @param millis
     *            The time in milliseconds to sleep. Non-positive number causes
     *            the method to return immediately.
     */
    protected void pauseFor(int millis) {
        try {
            sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * Called from the canvas when the key has been pressed
     *
     * @param keyCode
     *            Numeric key code.
     */
    protected void handleKey(int keyCode) {

        // Each state has its own key rules; states with no case here, such as STATE_INIT, 57, 61
        // and 62, ignore keys.
        switch (state) {
            // Any key leaves the open screen and frees the splash image.
            case GameCanvas.STATE_OPEN:
                canvas.splashImage = null;
                System.gc();
                state = STATE_MENU;
                break;

            // Any key resets the frame timing and drops the intro image.
            case GameCanvas.STATE_SPLASH:
                state = STATE_INIT;
                canvas.lastTickMillis = 0L;
                canvas.firstFrame = true;
                canvas.frameStartMillis = 0L;
                canvas.frameElapsed = 0L;
                canvas.splashImage = null;
                System.gc();
                break;

            case STATE_INIT:

                break;

            case STATE_MENU:
               // The main menu cursor runs 0..5 and wraps at both ends.
               int i=canvas.menuCursor;
                switch (keyCode) {

                case KEY_SOFT_LEFT:
                	
                	switch (i) {
					case 0:
						// States 53 to 63 have no named constant; each one's key rules are in its
						// own case below.
						state=55;
						System.gc();
						break;
					case 1:
						// Recorded so leaving the help pages returns to the screen that opened
						// them.
						lastState=STATE_MENU;
						state=STATE_HELP;
						System.gc();
						break;
					case 2:
						state=58;
						break;
					case 3:
						state=STATE_RANK;
						break;
					case 4:
						// The sound screen only moves its cursor between 3 and 4, so it starts at
						// 3.
						state=54;
						canvas.menuCursor=3;
						break;
						
					case 5:
						state=57;
						break;

					default:
						break;
					}
                	
                break;
                case KEY_NAV_UP:
                	if (i==0){
                		canvas.menuCursor=5;
                	} else {
                		i--;
                		canvas.menuCursor=i;
                	}
                break;
                case KEY_NAV_DOWN:
                	if(i==5){
                		canvas.menuCursor=0;
                	}else{
                		i++;
                		canvas.menuCursor=i;
                	}
                	
                break;
                }
                break;

            // Help pages run 0..5 and stop at the ends instead of wrapping.
            case STATE_HELP:
                switch (keyCode) {

                
                case KEY_NAV_UP:
                case KEY_LEFT:
                	if (canvas.helpPage>0){
                		canvas.helpPage--;
                		
                	}
                	break;

                case KEY_NAV_DOWN:
                
                case KEY_RIGHT:
                	if (canvas.helpPage<5){
                		canvas.helpPage++;
                		
                	}
                	break;
                case KEY_SOFT_RIGHT:
                	
                case KEY_SOFT_LEFT:
                	
                	canvas.smokeImage1=null;
                	System.gc();
                	if(lastState==STATE_GAME_MENU){
                	state=STATE_GAME_MENU;
                	}else{
                	state = STATE_MENU;
                	}
                	// Resetting to 0 makes the help open on its first page next time.
                	canvas.helpPage=0;
                	
                	break;
                default:
                	
                if (canvas.helpPage==1){
                    
                System.gc();
                    
                }
                }
                
                break;

            case STATE_PAUSE:
                switch (keyCode) {
                	case KEY_HASH:
                		// The hash key is ignored until the blink count passes 6; resuming
                		// restarts the clock from now.
                		if(canvas.pauseBlinkCount>6){
                			canvas.pauseTick=0;
                			canvas.pauseBlinkCount=0;
                			canvas.pauseImage1=null;
                			canvas.pauseImage2=null;
                			System.gc();
                			canvas.startMillis=System.currentTimeMillis();
                			state=STATE_PLAY;
                		}
                }
                break;



            case STATE_PLAY:
                 switch (keyCode) {

                    // Opens the in-game menu, STATE_GAME_MENU.
                    case KEY_SOFT_RIGHT:
                    case KEY_FIRE:
                		state = STATE_GAME_MENU;
                    break;
                    

                    case KEY_LEFT:
                    	speedX--;
                    					if(speedX < (-2)){
                    						speedX=-2;
                    					} 
                    break;

                    case KEY_RIGHT:
                    	speedX ++;
    					if(speedX > 2){
    						speedX=2;
    					}
                    break;
                    
                    case KEY_NAV_UP:
                		speedY--;
                		if(speedY< (-2)){
                			speedY=-2;
                			}
                		// scrollOffset is reset on each up press.
                		scrollOffset=0;
                    break;

                    case KEY_HASH:
                    	// In time mode the hash key does nothing; otherwise elapsed seconds
                    	// are banked into timeBonus first.
                    	if (!timeMode) {
                    		canvas.timeBonus = canvas.timeBonus + canvas.elapsedSeconds;
                    		state = STATE_PAUSE;
                    	}
                    break;
                    
                    case KEY_NAV_DOWN:
                    
                	default:
                	 break;
                }
                break;

            case STATE_SCORE:
                switch (keyCode) {
                case KEY_SOFT_RIGHT:
				case KEY_SOFT_LEFT:
					if(lastState==STATE_GAME_MENU){
					state=STATE_GAME_MENU;
					}else{
						state = STATE_MENU;
					}
					
					break;

                }
                break;

            case STATE_RANK:
                switch (keyCode) {
                case KEY_SOFT_LEFT:
                case KEY_SOFT_RIGHT:
                	state=STATE_MENU;
                	break;
                }
                break;

            case STATE_GAME_OVER:
            	// Any key leaves this screen. A score text of "0" goes straight to the menu;
            	// otherwise a normal game goes to 59 and time mode to the menu.
            	canvas.loseOverlay=null;
            	System.gc();
            	if("0".equals(canvas.scoreText)){
            		state = STATE_MENU;
            	}else {
            		
						if (!timeMode) {
				
				state = 59;
						} else {
							state = STATE_MENU;
						}
            	}
            	
            	
            	break;
            case STATE_LIFE_LOST:

				// Any key is ignored until the blink count passes 6; the counters are reset so the
				// next loss screen starts over.
				if (canvas.loseBlinkCount > 6) {
					canvas.loseScreen=null;
					canvas.loseTick = 0;
					canvas.loseBlinkCount=0;
					canvas.failScreen=null;
					canvas.failOverlay=null;
					System.gc();
					state = STATE_RETRY;
				}
				break;
            case STATE_GAME_MENU:// in-game pause menu
            	// Set on every key so help and score screens return here.
            	lastState=STATE_GAME_MENU;
                // menuSelection runs 0..2 and wraps at both ends.
                int sel=canvas.menuSelection;
            	switch (keyCode) {
                case KEY_FIRE:
                case KEY_SOFT_LEFT:
                	
					switch (sel) {

					case 0:// RESUME
						canvas.startMillis = System.currentTimeMillis();
						// Elapsed seconds are banked before resuming. In time mode the level
						// restarts with one life and no bonus.
						canvas.timeBonus = canvas.timeBonus + canvas.elapsedSeconds;// add leftover secs
						if (timeMode) {

							canvas.livesLeft = 1;
							canvas.timeBonus = 0;
							canvas.timerStarted = false;
							
							canvas.resetLevel();

						}
						state = STATE_PLAY;

						break;
					case 1:
						System.gc();
						if (timeMode) {
							canvas.livesLeft = 1;
							canvas.timeBonus = 0;
							canvas.timerStarted = false;
							
							canvas.resetLevel();
						}
						// Opens the help pages; lastState brings soft keys back to this menu.
						state = STATE_HELP;

						break;
					case 2:
						// Stores the last completed level: currentLevel 5 with maxLevel 2 gives 4;
						// currentLevel 3 with maxLevel 2 leaves 2.
						if (canvas.currentLevel > canvas.maxLevel) {
							canvas.maxLevel = canvas.currentLevel - 1;
						}
						canvas.levelSaved = true;
						// A normal game goes back to level 1 with 9 lives; time mode keeps
						// currentLevel and gives one life.
						if (!timeMode) {
							canvas.livesLeft = 9;
							canvas.currentLevel = 1;
							
							canvas.timeBonus = 0;
							canvas.timerStarted = false;
							canvas.resetLevel();
							state = STATE_MENU;
						} else {
								
							
							canvas.livesLeft = 1;
							
							canvas.timeBonus = 0;
							canvas.timerStarted = false;
							canvas.resetLevel();
							

							state = STATE_MENU;

						}

						break;
					}
					
            		break;

                case KEY_NAV_UP:
		    		if (sel==0){
		    			canvas.menuSelection=2;
		    		} else {
		    			sel--;
		    			canvas.menuSelection=sel;
		    		}
		    	break;
				case KEY_NAV_DOWN:
					if(sel==2){
						canvas.menuSelection=0;
					}else{
						sel++;
						canvas.menuSelection=sel;
					}
					
				break;
            	}
            	break;
            case STATE_NEXT:
            	// Below level 12 a key moves on only after the blink count passes 6; from 12 on,
            	// any key resets scores and returns to the menu at level 1.
            	if (canvas.currentLevel < 12) {
					if (canvas.winBlinkCount > 6) {

						state = STATE_PLAY;
						canvas.winOverlay=null;
						canvas.winFlash = null;
						canvas.winScreen = null;
						System.gc();
						// Incremented before the Stage is built, so the new Stage loads the next
						// level.
						canvas.currentLevel++;
						// Outside time mode the label shows the level just finished.
						if (!timeMode)
							canvas.levelLabel = String.valueOf(canvas.currentLevel - 1);
						canvas.level = new Stage(canvas, canvas.currentLevel);

					}
				} else {
					canvas.recordScore();
					canvas.score = 0;
					canvas.currentLevel = 1;
					if (canvas.gameOverTick > 15)
						canvas.gameOverTick = 0;
					state = STATE_MENU;
					canvas.winScreen = null;
					canvas.gameOverImage=null;
					System.gc();
					canvas.level = new Stage(canvas, canvas.currentLevel);
				
				}

            	break;
            case STATE_RETRY: {
				// optionCursor is 0 (retry) or 1 (quit) and wraps.
				int choice = canvas.optionCursor;
				switch (keyCode) {
				case KEY_SOFT_LEFT:
					switch (choice) {
					case 0:// retry the level
						canvas.newGameIcon = null;
						canvas.quitIcon = null;
						System.gc();
						state = STATE_PLAY;
						break;
					case 1:
						// Same quit rules as choice 2 of the in-game menu.
						if (canvas.currentLevel > canvas.maxLevel) {
							canvas.maxLevel = canvas.currentLevel - 1;
						}
						canvas.levelSaved = true;
						if (!timeMode) {
							canvas.livesLeft = 9;
							canvas.currentLevel = 1;
							canvas.timeBonus = 0;
							canvas.timerStarted = false;
							canvas.resetLevel();
							state = STATE_MENU;
						} else {
							canvas.livesLeft = 1;
							canvas.timeBonus = 0;
							canvas.timerStarted = false;
							canvas.resetLevel();
							state = STATE_MENU;
						}
						break;
					}
					break;
				case KEY_NAV_DOWN:
					if (choice == 1) {
						canvas.optionCursor = 0;
					} else {
						choice++;
						canvas.optionCursor = choice;
					}
					break;
				case KEY_NAV_UP:
					if (choice == 0) {
						canvas.optionCursor = 1;
					} else {
						choice--;
						canvas.optionCursor = choice;
					}
					break;
				}
				break;
            }
            // Up and down only swap the cursor between 3 and 4, given that it starts at one of
            // them.
            case 53: {
				int cursor = canvas.menuCursor;
				switch (keyCode) {
				case KEY_SOFT_RIGHT:
					canvas.menuCursor = 4;
					state = STATE_MENU;
					break;
				case KEY_SOFT_LEFT:
					switch (cursor) {
					case 3:
						state = 55;
						break;
					case 4:
						canvas.menuCursor = 3;
						state = 54;
						break;
					}
					break;
				case KEY_NAV_DOWN:
					if (cursor == 4) {
						canvas.menuCursor = 3;
					} else {
						cursor++;
						canvas.menuCursor = cursor;
					}
					break;
				case KEY_NAV_UP:
					if (cursor == 3) {
						canvas.menuCursor = 4;
					} else {
						cursor--;
						canvas.menuCursor = cursor;
					}
					break;
				}
				break;
            }
            case 54: {// sound setting
				int cursor = canvas.menuCursor;
				switch (keyCode) {
				case KEY_SOFT_RIGHT:
					// Both soft keys keep the toggled value and return to the menu.
					canvas.menuCursor = 4;
					state = STATE_MENU;
					break;
				case KEY_SOFT_LEFT:
					switch (cursor) {
					case 3:
						canvas.menuCursor = 4;
						state = STATE_MENU;
						break;
					case 4:
						canvas.menuCursor = 4;
						state = STATE_MENU;
						break;
					}
					break;
				// Either direction flips the setting, since there are only two values.
				case KEY_NAV_DOWN:
				case KEY_NAV_UP:
					canvas.soundEnabled = !canvas.soundEnabled;
					break;
				}
				break;
            }
            // Cursor 0 starts a new game, 1 plays a reached level in time mode; it wraps between
            // them.
            case 55: {
				int cursor = canvas.menuCursor;
				switch (keyCode) {
				case KEY_SOFT_RIGHT:
					canvas.menuCursor = 0;
					state = STATE_MENU;
					break;
				case KEY_SOFT_LEFT:
					switch (cursor) {
					case 0:// new game from the first level
						canvas.menuCursor = 0;
						timeMode = false;
						canvas.firstVisit = false;
						pageNeedsInit = true;
						canvas.levelOn = false;
						canvas.currentLevel = 1;
						canvas.livesLeft = 9;
						canvas.level = new Stage(canvas, canvas.currentLevel);
						state = STATE_PLAY;
						break;
					// pageNeedsInit is cleared so the level picker resets pickedLevel on its first
					// key.
					case 1:// pick a reached level
						canvas.menuCursor = 0;
						timeMode = true;
						pageNeedsInit = false;
						state = 56;
						break;
					}
					break;
				case KEY_NAV_DOWN:
					if (cursor == 1) {
						canvas.menuCursor = 0;
					} else {
						cursor++;
						canvas.menuCursor = cursor;
					}
					break;
				case KEY_NAV_UP:
					if (cursor == 0) {
						canvas.menuCursor = 1;
					} else {
						cursor--;
						canvas.menuCursor = cursor;
					}
					break;
				}
				break;
            }
				// pickedLevel is the 1-based level number and the cursor its 0-based position; they
				// move together.
				case 56:{
				int cursor=canvas.menuCursor;
				// The first key on entering resets pickedLevel to 1 before it is handled.
				if (!pageNeedsInit) {
					pickedLevel = 1;
					pageNeedsInit = true;
				}
				switch (keyCode) {
				case KEY_SOFT_RIGHT:

					pageNeedsInit = false;
					canvas.menuCursor=0;
					state = STATE_MENU;

					break;
				case KEY_SOFT_LEFT:
				    canvas.levelLabel = String.valueOf(pickedLevel);
					canvas.menuCursor=0;
					pageNeedsInit = false;
					
					canvas.firstVisit = true;
					timeMode = true;
					// timeMode was just set, so only maxLevel decides; with no level reached the
					// key returns to the menu.
					if ((canvas.maxLevel > 0) && (timeMode)) {
				    	canvas.levelOn = true;
						canvas.currentLevel = pickedLevel;//selected level
						canvas.livesLeft = 1;
						
						canvas.level = new Stage(canvas, canvas.currentLevel);
						state = STATE_PLAY;

					} else {
						state = STATE_MENU;
					}
					break;
				case KEY_RIGHT:
					// Right wraps after the last reached level: with maxLevel 3, pickedLevel goes 1,
					// 2, 3, then back to 1.
					if (cursor==canvas.maxLevel-1){
						
						canvas.menuCursor=0;
						pickedLevel=1;
												
					}
					else{
						
						pickedLevel++;
						cursor++;
						canvas.menuCursor=cursor;
					}
					break;
				case KEY_LEFT:
					// Left from the first entry jumps to the last reached level.
					if (cursor==0){
						cursor=canvas.maxLevel-1;
						canvas.menuCursor=cursor;
						pickedLevel=canvas.maxLevel;
						
									
					}
					else{
						if (pickedLevel>1){
							pickedLevel--;
							cursor--;
									
						}
						canvas.menuCursor=cursor;
					}
					break;
				
				
				}
				}
				
				break;

            case 58:
                switch (keyCode) {
                case KEY_SOFT_RIGHT:
                case KEY_SOFT_LEFT:
                	state = STATE_MENU;
                	break;
                }
                break;

            // Only keys 1 and 2 leave this screen; both free the end-of-game images first.
            case 59:
            	
            	if (keyCode == GameCanvas.KEY_NUM1)
				{
					canvas.winScreen=null;
					canvas.winOverlay=null;
					canvas.loseOverlay=null;
					canvas.gameOverImage=null;
					System.gc();
					state = 61;
				}
				
					if (keyCode == GameCanvas.KEY_NUM2) {
						canvas.loseOverlay=null;
						canvas.gameOverImage=null;
						canvas.winScreen=null;
						canvas.winOverlay=null;
						System.gc();
						state = STATE_MENU;
					}
				
            	break;

            case 60:
            	System.gc();
            	state = STATE_MENU;
            	break;

            case 63:
				state=61;
				break;
            }
    }
}
