import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Ties the MIDlet to the display: a full-screen canvas that hands paint, keys, soft keys and size
 * changes to the GameMidlet, and the platform state and timer that the game loop drives.
 */
public final class Platform extends Canvas {
	/** Counts the milliseconds the game loop hands on while the platform runs. */
	public static final class Timer {
		public long millis;
		private boolean running = true;

		public void advance(int ms) {
			// Time handed on while stopped is dropped and never made up later.
			if (running)
				millis += ms;
		}
	}

	private static GameMidlet midlet;
	private static Platform canvas;
	private static final Timer timer = new Timer();
	private static boolean initialized;
	/** 0 paused, 1 resumed, 2 running; applyState acts on it. */
	private static int state;

	private Platform() {
		// Full screen leaves the whole display to paint, soft-key labels included.
		setFullScreenMode(true);
	}

	public static void setMidlet(GameMidlet m) {
		midlet = m;
	}

	public static Platform getCanvas() {
		// Made on first use; the app has only this one canvas.
		if (canvas == null)
			canvas = new Platform();
		return canvas;
	}

	/** Shows the canvas; on the first start the texts of the first language are loaded too. */
	public static void startUp(boolean firstStart) {
		if (firstStart)
			DeviceUtil.setLanguage(0);
		showCanvas();
	}

	public static void showCanvas() {
		Display.getDisplay(midlet).setCurrent(getCanvas());
	}

	/** First run of the game loop: from now on size changes reach the game. */
	public static void initialize() {
		initialized = true;
	}

	public static void setState(int s) {
		state = s;
	}

	public static void applyState() {
		switch (state) {
			case 1:
				timer.running = true;
				showCanvas();
				break;
			case 2:
				timer.running = true;
				getCanvas().repaint();
				break;
			// State 0 leaves the timer and display as they are. Only stop() halts the timer.
			default:
				break;
		}
	}

	public static Timer getTimer() {
		return timer;
	}

	/** The app goes to the background: the music stops. */
	public static void suspend() {
		DeviceUtil.stopMusic();
	}

	/** The timer stops counting until the platform resumes. */
	public static void stop() {
		timer.running = false;
	}

	/** Frees the sound. */
	public static void release() {
		DeviceUtil.stopMusic();
	}

	protected void paint(Graphics g) {
		// Before initialize the game loop has not run, so nothing is painted.
		if (midlet == null || !initialized)
			return;
		midlet.paint(g);
		DeviceUtil.paintSoftKeys(g);
	}

	protected void keyPressed(int keyCode) {
		if (midlet == null)
			return;
		// -6 and -7 are the left and right soft keys. Each becomes the command in its slot and
		// goes to the game as type 3; -1 means an empty slot, and that key is dropped.
		if (keyCode == -6 || keyCode == -7) {
			int command = DeviceUtil.getSoftKey(keyCode == -6 ? DeviceUtil.SLOT_LEFT : DeviceUtil.SLOT_RIGHT);
			if (command != -1)
				midlet.onPointerEvent(command, 3);
			return;
		}
		// A raw key press goes as type 0. A release goes as type 1, soft keys included.
		midlet.onPointerEvent(keyCode, 0);
	}

	protected void keyReleased(int keyCode) {
		if (midlet != null)
			midlet.onPointerEvent(keyCode, 1);
	}

	protected void sizeChanged(int w, int h) {
		// A size change reaches the game as state 4, but only after initialize.
		if (midlet != null && initialized)
			midlet.onStateChange(4);
	}
}
