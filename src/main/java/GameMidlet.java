import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Replacement for MIDlet that supports pausing and resuming.
 */
public abstract class GameMidlet extends MIDlet implements Runnable {

    /** Time point of last frame in milliseconds. */
	private long lastFrameTime;

	/** Index of next frame slot. */
    private int frameIndex;
    
    /** Times of the last eight frames in milliseconds. */
    private int[] frameTimes;
    
    /** Sum of the last eight frame times in milliseconds. */
    private int frameTimeSum;
    
    /** Whether the app has been started. */
    private boolean started;
    
    private boolean initialized;

    public boolean quitting;
    
    private boolean unconditional;
    
    private boolean paused;
    
    /** Whether the app is resuming from pause. */
    private boolean resumePending;
    
    /** Whether a run request is queued on the display. Must be guarded by lock on this. */
    private boolean renderPending;
    
    private static GameMidlet instance;
    
    private static Thread gameThread;
    
    private static boolean suppressLagCheck;
    
    private static boolean timerReset;
    
    private boolean halted = false;

    public GameMidlet() {
        instance = this;
        Platform.setMidlet(this);
    }
    
    /**
     * Gets instance of this app. If more than one instance ever exists, this
     * method will return the last created instance.
     * 
     * @return app instance
     */
    public static GameMidlet getInstance() {
    	return instance;
    }
    
    /**
     * Runs one game iteration and queues the next one on the display.
     */
    public void run() {
		try {
			if (halted) {
				Platform.stop();
				Platform.release();
			} else {
				if (!initialized) {
					frameTimes = new int[8];
					initTiming();
					Platform.initialize();
					onStateChange(2);
					initialized = true;
				}
				
				if (resumePending) {
					onStateChange(1);
					Platform.setState(1);
					paused = false;
					resumePending = false;
					Platform.applyState();
				}
				if (!paused && !quitting) {
					int frameTime = updateFrameTime();
					checkLag();
					// After resetTimer, one frame's time is not added to the platform timer.
					if (!timerReset)
						Platform.getTimer().advance(getLastFrameTime());
					timerReset = false;
					onKeyEvent(frameTime);

					Platform.setState(2);
					Platform.applyState();
				}

				Thread.sleep(10);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (!quitting && !paused) {
				// The loop runs as repeated display-thread callbacks. When paused or quitting it
				// stops requeuing and clears renderPending, so startApp can queue it again; a resume
				// that came while this callback ran found renderPending set, so it is queued here.
				Display.getDisplay(this).callSerially(this);
			} else {
				synchronized (this) {
					renderPending = resumePending && !quitting;
					if (renderPending)
						Display.getDisplay(this).callSerially(this);
				}
			}
		}
		// Runs after the finally block. For a non-unconditional quit, this callback releases the
		// platform and calls notifyDestroyed.
		if (quitting && !unconditional) {
			Platform.stop();
			Platform.release();
			onStateChange(3);
			notifyDestroyed();
		}
	}
    
    /**
     * Exits the app. Resources are freed and, if unconditional, exit state is
     * reported and the game thread is awaited.
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        Platform.stop();
        Platform.release();
        this.unconditional = unconditional;
        quitting = true;
        
        if (unconditional) {
	        onStateChange(3);
	        try {
	        	if (gameThread != null) {
		        	gameThread.join();
		        	gameThread = null;
	        	}
	        } catch (Exception e) {
	        }
        }
    }
    
    /**
     * Sends stop event to user code. Game resources are released.
     */
    public void pauseApp() {
        if (!paused) {
            Platform.suspend();
            Platform.stop();
    
            onStateChange(0);
            Platform.setState(0);
            paused = true;
        }
    }
    
    /**
     * Schedules resuming or first start of the game loop.
     */
    public void startApp() throws MIDletStateChangeException {
        if (started && paused) {
            // reset time counter
        	lastFrameTime = System.currentTimeMillis();
            resumePending = true;
            synchronized (this) {
                // renderPending prevents a second callback from being queued while one is
                // outstanding.
                if (paused && !renderPending) {
                    renderPending = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
        } else if (!started) {
            Platform.startUp(true);
            synchronized (this) {
                if (!renderPending) {
                    renderPending = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            started = true;
        }
    }
    
    public abstract void paint(Graphics g);
    
    public abstract void onKeyEvent(int deltaTime);
    
    public abstract void onPointerEvent(int x, int y);
    
    public abstract void onStateChange(int state);
    
    public static MenuList createContext() {
        return new MenuList();
    }
    
    public final void initTiming() {
        lastFrameTime = System.currentTimeMillis();
    	// Seeds eight 40 ms frames, so the first averages report 40.
    	frameTimeSum = 40 * 8;
        frameIndex = 0;
        for (int i = 0; i < 8; i++)
            frameTimes[i] = 40;
    }

    /**
     * Updates frame counter. Must be called at beginning of game frame.
     * 
     * @return approximate time of last frame
     */
    public final int updateFrameTime() {
    	long time = System.currentTimeMillis();
    	int frameTime = (int) (time - lastFrameTime);
    	lastFrameTime = time;
    	// Each entry contributes at most 500 to the sum, so one stall shifts the average by at
    	// most 62 ms. The raw value is still stored.
    	frameTimeSum -= Math.min(frameTimes[frameIndex], 500);
    	frameTimeSum += Math.min(frameTime, 500);
        frameTimes[frameIndex] = frameTime;
        // Eight-slot ring; the mask wraps 7 back to 0.
        frameIndex = (frameIndex + 1) & 7;
        // Divides the sum by 8 to give the mean.
        return frameTimeSum >> 3;
    }
    
    /**
     * Gets last frame time in milliseconds.
     * 
     * @return frame time
     */
    public final int getLastFrameTime() {
    	// Slot just written by updateFrameTime. Index 0 wraps to 7.
    	int index = frameIndex - 1;
    	if (index < 0)
    		index = 7;
        return frameTimes[index];
    }

    public void fillBackground(Graphics g, int x, int y, int z) {
    	g.setColor(0);
    	g.fillRect(0, 0, x, y);
    }
    
    public static void setScreen(Displayable screen) {
    	Display.getDisplay(instance).setCurrent(screen);
    }
    
    public static boolean platformRequestUrl(String url) {
    	boolean ok = true;
		try {
	    	suppressLagCheck();
	    	// If the platform must close the app to handle the request, it is destroyed
	    	// non-unconditionally so run finishes shutdown.
	    	if (instance.platformRequest(url))
	    		instance.destroyApp(false);
		} catch (Exception e) {
			ok = false;
		}
		return ok;
    }
    
    /**
     * Controls next iteration not to be too slow, for example when leaving the
     * app.
     */
    public static void suppressLagCheck() {
    	suppressLagCheck = true;
    }
    
    /**
     * Checks if game has missed too many frames and restarts it.
     */
	public final void checkLag() {
		// A gap over 2000 ms triggers a full pause and resume cycle. The suppress flag covers only
		// one check and is cleared below.
		if (!suppressLagCheck && getLastFrameTime() > 2000) {
			Platform.suspend();
			Platform.stop();
			onStateChange(0);
			Platform.setState(0);
			onStateChange(1);
			Platform.setState(1);
		}
		suppressLagCheck = false;
	}
	
	public static void resetTimer() {
		timerReset = true;
	}

}
