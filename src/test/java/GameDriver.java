import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the MIDlet in MicroEmulator's headless mode, in this JVM and class loader, and drives it
 * through its own canvas on the display thread.
 */
final class GameDriver {
	/**
	 * Key codes as Platform.keyPressed takes them; SOFT_LEFT and SOFT_RIGHT match its soft-key
	 * codes.
	 */
	static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	private static Common emulator;

	private GameDriver() {
	}

	/** Starts (or, after an exit, starts again) the MIDlet and waits for the game loop. */
	static DCValley3D start() throws Exception {
		// The instance before the start, so waitFor can tell a new MIDlet from the one that
		// exited.
		GameMidlet before = GameMidlet.getInstance();
		if (emulator == null) {
			Headless headless = new Headless();
			// Headless keeps its Common in a private field. It is taken by reflection, so the
			// driver can call initParams and initMIDlet itself.
			Field field = Headless.class.getDeclaredField("emulator");
			field.setAccessible(true);
			emulator = (Common) field.get(headless);
			List params = new ArrayList();
			// The record store lives in memory, so it starts empty in each JVM and survives
			// restarts within it. The system class loader lets the tests read the game's statics
			// directly.
			String[] args = {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", "DCValley3D.jad", "DCValley3D"};
			for (int i = 0; i < args.length; i++)
				params.add(args[i]);
			// Parameters are set once; each later start reuses them.
			emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		}
		emulator.initMIDlet(true);
		waitFor("a new MIDlet", () -> GameMidlet.getInstance() != null && GameMidlet.getInstance() != before);
		return (DCValley3D) GameMidlet.getInstance();
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition) throws Exception {
		// Up to 20 seconds, polled every 10 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!onGameThread(condition)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (screen " + DCValley3D.currentScreen + ")");
			Thread.sleep(10);
		}
	}

	static void waitForScreen(int screen) throws Exception {
		waitFor("screen " + screen, () -> DCValley3D.currentScreen == screen);
	}

	/** Runs the condition on the display thread, between two steps of the game loop. */
	static boolean onGameThread(Condition condition) throws Exception {
		final boolean[] result = new boolean[1];
		final Throwable[] failure = new Throwable[1];
		final boolean[] finished = new boolean[1];
		final Object done = new Object();
		// done is locked before callSerially. The callback cannot notify before wait, and wait
		// frees the lock for it.
		synchronized (done) {
			Display.getDisplay(GameMidlet.getInstance()).callSerially(() -> {
				try {
					result[0] = condition.holds();
				} catch (Throwable e) {
					failure[0] = e;
				}
				synchronized (done) {
					finished[0] = true;
					done.notify();
				}
			});
			// finished tells a notify from the 10 second timeout or a wakeup without notify.
			done.wait(10000);
		}
		// A failure inside the callback is thrown again on the test thread, so failed asserts
		// there fail the test.
		if (failure[0] instanceof Exception)
			throw (Exception) failure[0];
		if (failure[0] != null)
			throw (Error) failure[0];
		if (!finished[0])
			throw new AssertionError("the display thread did not run the check");
		return result[0];
	}

	static void run(Runnable action) throws Exception {
		onGameThread(() -> {
			action.run();
			return true;
		});
	}

	/** Presses key, lets the game run for ms, and releases it. */
	static void hold(int key, int ms) throws Exception {
		// Keys go straight to the canvas on the display thread, past the emulator's key handling.
		run(() -> Platform.getCanvas().keyPressed(key));
		Thread.sleep(ms);
		run(() -> Platform.getCanvas().keyReleased(key));
		// 60 ms after the release, so the game sees it before the next key.
		Thread.sleep(60);
	}

	static void press(int key) throws Exception {
		hold(key, 60);
	}

	/** Paints the canvas into an image, as the display would. */
	static Image paint() throws Exception {
		// An image of the device's size, painted in place of the screen.
		Image image = Image.createImage(DeviceUtil.getWidth(), DeviceUtil.getHeight());
		run(() -> Platform.getCanvas().paint(image.getGraphics()));
		return image;
	}

	/** The game's menu of screen i. */
	static MenuList menu(int i) throws Exception {
		Field field = DCValley3D.class.getDeclaredField("menus");
		field.setAccessible(true);
		return ((MenuList[]) field.get(GameMidlet.getInstance()))[i];
	}

	/** Moves the cursor of the current menu down to item and selects it. */
	static void choose(int item) throws Exception {
		MenuList menu = menu(DCValley3D.currentScreen);
		// Moves only down, at most ten steps. An item above the cursor or past it fails.
		for (int i = 0; i < 10 && menu.selectedIndex != item; i++)
			press(DOWN);
		if (menu.selectedIndex != item)
			throw new AssertionError("item " + item + " not reached on screen " + DCValley3D.currentScreen);
		press(FIRE);
	}

	/** The text of the message box shown now. */
	static String message() throws Exception {
		MenuList box = (MenuList) field(DCValley3D.class, "messageMenu", GameMidlet.getInstance());
		// The lines of the box's first item, each followed by a space, hence the trailing space in
		// expected messages.
		String[] lines = ((String[][]) field(MenuList.class, "itemTexts", box))[0];
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.length; i++)
			text.append(lines[i]).append(' ');
		return text.toString();
	}

	/** The text of item i of a menu. */
	static String itemText(MenuList menu, int i) throws Exception {
		return ((String[][]) field(MenuList.class, "itemTexts", menu))[i][0];
	}

	static Object field(Class owner, String name, Object of) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(of);
	}

	static GameState board() throws Exception {
		Field field = DCValley3D.class.getDeclaredField("board");
		field.setAccessible(true);
		return (GameState) field.get(null);
	}

	/** From the start menu through character, world and hole select to the hole's first message. */
	static void playFirstHole() throws Exception {
		choose(1);
		waitFor("character select or the world list", () -> DCValley3D.currentScreen == 15 || DCValley3D.currentScreen == 13);
		if (DCValley3D.currentScreen == 15) {
			paint();
			press(FIRE);
		}
		waitForScreen(13);
		press(FIRE);
		waitForScreen(14);
		press(FIRE);
		waitFor("the hole", () -> DCValley3D.currentScreen == 33 || DCValley3D.currentScreen == 36);
	}

	/** Past the first hole's two intro messages, shown on the first time only, into play. */
	static void toPlay() throws Exception {
		waitFor("the hole", () -> DCValley3D.currentScreen == 33 || DCValley3D.currentScreen == 36);
		while (DCValley3D.currentScreen == 33) {
			Thread.sleep(500);
			press(SOFT_LEFT);
		}
		waitForScreen(36);
	}

	/**
	 * Strikes on the board as DCValley3D does, in 20 ms steps with its input flags: fire, the
	 * power rising to at least power, fire again; then steps until the ball rests or drops.
	 * Answers the ball's path as {x, y} pairs in world units.
	 */
	static float[] strike(GameState board, int heading, int power) {
		// The heading is set directly. 0x400 is passed as fire to each 20 ms step.
		GameState.values[7] = heading;
		board.update(0x400, 20);
		while (GameState.values[8] < power)
			board.update(0, 20);
		board.update(0x400, 20);
		float[] path = new float[2000];
		int n = 0;
		// n == 0 forces at least one step before the state is tested. 1000 steps of two floats
		// fill path exactly.
		for (int i = 0; i < 1000 && (n == 0 || GameState.values[4] == GameState.SWING || GameState.values[4] == GameState.ROLL); i++) {
			board.update(0, 20);
			path[n++] = GameState.values[15] / 8.533334f;
			path[n++] = GameState.values[16] / 8.533334f;
		}
		float[] result = new float[n];
		System.arraycopy(path, 0, result, 0, n);
		return result;
	}

	/** From a fresh start to the start menu: the loading, first language, sound on, both splashes. */
	static DCValley3D startToMenu() throws Exception {
		DCValley3D game = start();
		// The language picker may or may not show, so either screen is accepted.
		waitFor("the language picker", () -> DCValley3D.currentScreen == 1 || DCValley3D.currentScreen == 2);
		if (DCValley3D.currentScreen == 1)
			press(FIRE);
		waitForScreen(2);
		press(SOFT_LEFT);
		waitForScreen(22);
		// Held 100 ms to get past each splash.
		hold(FIRE, 100);
		waitForScreen(23);
		hold(FIRE, 100);
		waitForScreen(3);
		return game;
	}
}
