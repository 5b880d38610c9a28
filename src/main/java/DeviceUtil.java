import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Device layer: texts and languages, resources by id, records, sound, keys and the soft-key bar.
 * Resources are named by id: images /i/ID.png, data /d/ID, sounds /s/ID.wav, texts /t/CODE.txt.
 */
public final class DeviceUtil {
	/** Soft-key slots of setSoftKey: 0 places the command by its kind, 1 left, 3 right. */
	public static final int SLOT_LEFT = 1, SLOT_RIGHT = 3;

	private static String[][] languages;
	private static int language;
	/**
	 * Starts empty so the first getText loads the current language; a loaded table always holds
	 * 200 entries.
	 */
	private static String[] texts = new String[0];
	private static String locale = "en";

	/**
	 * Indexed by command number, so commands must be 0..39.
	 */
	private static final int[] softLabels = new int[40];
	private static final Image[] softIcons = new Image[40];
	private static final int[] softKinds = new int[40];
	/** Commands shown on the left and right soft key, -1 none. */
	private static int leftCommand = -1, rightCommand = -1;

	private static Player music;
	/**
	 * Any mode but 0 plays, so sound is on until setSoundMode(0).
	 */
	private static int soundMode = 3;
	private static int volume = 3;

	private static FrameRenderer frameRenderer;
	private static PlatformSession platformSession;

	private DeviceUtil() {
	}

	// --- texts and languages ---

	/** Each line of /t/languages.txt is a language name, a tab and its code. */
	public static String[][] getLanguages() {
		// Loaded once and kept, even when the file is missing and the table is empty. Every line
		// must contain a tab, or substring throws.
		if (languages == null) {
			Vector lines = readLines("/t/languages.txt");
			languages = new String[lines.size()][];
			for (int i = 0; i < languages.length; i++) {
				String line = (String) lines.elementAt(i);
				int tab = line.indexOf('\t');
				languages[i] = new String[] {line.substring(0, tab), line.substring(tab + 1)};
			}
		}
		return languages;
	}

	public static int getLanguage() {
		return language;
	}

	/** Loads the texts of language i; each line of /t/CODE.txt is an id, '=' and the text. */
	public static void setLanguage(int i) {
		String[][] all = getLanguages();
		// Out-of-range indexes fall back to the first language; with no languages listed at all,
		// all[0] throws.
		if (i < 0 || i >= all.length)
			i = 0;
		language = i;
		setTextProperty(0, all[i][1]);
		Vector lines = readLines("/t/" + all[i][1] + ".txt");
		// Text ids must be 0..199 and every line must contain '='; ids not in the file stay null
		// and read as "".
		String[] loaded = new String[200];
		for (int j = 0; j < lines.size(); j++) {
			String line = (String) lines.elementAt(j);
			int eq = line.indexOf('=');
			loaded[Integer.parseInt(line.substring(0, eq).trim())] = line.substring(eq + 1);
		}
		// Swapped in only after the whole file is parsed, so a parse error leaves the previous
		// texts in place.
		texts = loaded;
	}

	/** Property 0 is the locale that decides which fonts are used. */
	public static void setTextProperty(int property, String value) {
		if (property == 0)
			locale = value;
	}

	public static String getLocale() {
		return locale;
	}

	public static String getText(int id) {
		// Loads on the first call; since a loaded table has 200 entries, this runs once.
		if (texts.length == 0)
			setLanguage(language);
		// Ids past the table and ids without a line both give "".
		String text = id < texts.length ? texts[id] : null;
		return text == null ? "" : text;
	}

	/** Replaces %1, %2, ... in the text by the arguments in order. */
	public static String formatText(String text, String[] args) {
		for (int i = 0; i < args.length; i++) {
			String mark = "%" + (i + 1);
			int at;
			// Every occurrence of the mark is replaced, not only the first.
			while ((at = text.indexOf(mark)) != -1)
				text = text.substring(0, at) + args[i] + text.substring(at + mark.length());
		}
		return text;
	}

	/** The non-empty lines of a UTF-8 resource; none when it is missing. */
	static Vector readLines(String name) {
		Vector lines = new Vector();
		try {
			// A missing resource gives null here; the reader then throws, the catch below takes it
			// and no lines are returned.
			InputStream in = DeviceUtil.class.getResourceAsStream(name);
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			while ((c = reader.read()) != -1) {
				// Carriage returns are dropped so CRLF files read like LF files; blank lines are
				// skipped.
				if (c == '\n') {
					if (line.length() > 0)
						lines.addElement(line.toString());
					line.setLength(0);
				} else if (c != '\r')
					line.append((char) c);
			}
			// Keeps a last line that has no newline after it.
			if (line.length() > 0)
				lines.addElement(line.toString());
			reader.close();
		} catch (Exception e) {
		}
		return lines;
	}

	// --- descriptor ---

	/** Feature n is the descriptor property DC-Feature-n; null when it is not set. */
	public static String getFeature(int n) {
		String value = getAppProperty("DC-Feature-" + n);
		// An empty value counts as unset.
		return value == null || value.length() == 0 ? null : value;
	}

	public static String getAppProperty(String name) {
		return GameMidlet.getInstance().getAppProperty(name);
	}

	/** Suffix n is the descriptor property DC-Suffix-n, added to link labels; empty when unset. */
	public static String getSuffix(int n) {
		String value = getAppProperty("DC-Suffix-" + n);
		return value == null ? "" : value;
	}

	// --- screen ---

	public static int getWidth() {
		return Platform.getCanvas().getWidth();
	}

	public static int getHeight() {
		return Platform.getCanvas().getHeight();
	}

	public static int getSoftKeyHeight() {
		// Small system font height plus 4, leaving 2 pixels around the labels drawn at h - 2.
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 4;
	}

	/** Pixels covered at the bottom of the screen, which a preview keeps clear of. */
	public static int getTilt() {
		// Same as the soft-key bar height.
		return getSoftKeyHeight();
	}

	/** Paints the screen now, so each stage of a reload shows. */
	public static void flushPaint() {
		Platform.getCanvas().repaint();
		// serviceRepaints waits until the pending paint has run, so each stage is on screen before
		// loading goes on.
		Platform.getCanvas().serviceRepaints();
	}

	public static FrameRenderer getFrameRenderer() {
		if (frameRenderer == null)
			frameRenderer = new FrameRenderer();
		return frameRenderer;
	}

	public static PlatformSession getPlatformSession() {
		if (platformSession == null)
			platformSession = new PlatformSession();
		return platformSession;
	}

	// --- resources ---

	public static Image loadImage(int id) {
		// -1 means no image; a failed load also gives null, so callers must handle null.
		if (id == -1)
			return null;
		try {
			return Image.createImage("/i/" + id + ".png");
		} catch (Exception e) {
			return null;
		}
	}

	public static DataInputStream loadData(int id) {
		InputStream in = DeviceUtil.class.getResourceAsStream("/d/" + id);
		return in == null ? null : new DataInputStream(in);
	}

	// --- records ---

	public static byte[] loadRecord(String name) {
		try {
			// false: a missing store is not created, and the catch turns that into null. Only
			// record 1, the first record id, is read.
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				return store.getNumRecords() > 0 ? store.getRecord(1) : null;
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** Writes data as record id of the store, creating both when they are missing. */
	public static void saveRecord(String name, byte[] data, int id) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				// Record ids start at 1. With fewer than id records the data is appended under the
				// next free id, which equals id only when exactly id - 1 records exist; otherwise
				// record id is overwritten. Failures are ignored.
				if (store.getNumRecords() < id)
					store.addRecord(data, 0, data.length);
				else
					store.setRecord(id, data, 0, data.length);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	public static SaveData loadSaveData(String name) {
		byte[] data = loadRecord(name);
		return data == null ? null : new SaveData(data);
	}

	public static void saveSaveData(String name, SaveData data, int id) {
		saveRecord(name, data.toByteArray(), id);
	}

	// --- sound ---

	/** Plays sound id, loops times or forever for -1; without sound or audio it stays quiet. */
	public static void playSound(int id, int loops) {
		if (soundMode == 0)
			return;
		// One player at a time: any playing sound is closed first, even when the new one turns out
		// missing.
		stopMusic();
		try {
			InputStream in = DeviceUtil.class.getResourceAsStream("/s/" + id + ".wav");
			if (in == null)
				return;
			Player player = Manager.createPlayer(in, "audio/x-wav");
			player.realize();
			// -1 loops forever; MMAPI rejects 0, and the Throwable catch then leaves the game
			// quiet.
			player.setLoopCount(loops);
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null)
				control.setLevel(volume * 33);
			player.start();
			music = player;
		} catch (Throwable e) {
			music = null;
		}
	}

	public static void stopMusic() {
		if (music != null) {
			try {
				music.stop();
				music.close();
			} catch (Throwable e) {
			}
			// Cleared even when stop or close fails, so that player is not touched again.
			music = null;
		}
	}

	/** Mode 0 is silent; any other mode plays. */
	public static void setSoundMode(int mode) {
		soundMode = mode;
		if (mode == 0)
			stopMusic();
	}

	/** Volume 0..3. */
	public static void setVolume(int level) {
		// Not clamped, and only applied by the next playSound.
		volume = level;
	}

	/** Before the link menu opens: it is silent, and a link may hand over to the browser. */
	public static void prepareLinkMenu() {
		stopMusic();
	}

	/** After the link menu: the canvas takes the display back and is painted whole. */
	public static void refreshState() {
		Platform.showCanvas();
		Platform.getCanvas().repaint();
	}

	// --- keys ---

	/** Digits and '#' map to themselves; arrows and fire to the digits 2, 8, 4, 6 and 5. */
	public static int getGameAction(int key) {
		// 48..57 are '0'..'9' and 35 is '#'.
		if ((key >= 48 && key <= 57) || key == 35)
			return key;
		int action = 0;
		try {
			// Only negative key codes are asked of the canvas; getGameAction throws for codes it
			// does not know, which leaves action 0.
			if (key < 0)
				action = Platform.getCanvas().getGameAction(key);
		} catch (Exception e) {
		}
		switch (action) {
			case Canvas.UP:
				// Arrows come out as number keys: 50 is '2', 56 '8', 52 '4', 54 '6' and 53 '5'.
				return 50;
			case Canvas.DOWN:
				return 56;
			case Canvas.LEFT:
				return 52;
			case Canvas.RIGHT:
				return 54;
			case Canvas.FIRE:
				return 53;
			default:
				return 0;
		}
	}

	/** Registers soft-key command: its label text, icon and kind (2 and 3 go right). */
	public static void registerSprite(int command, int labelText, Image icon, int kind) {
		softLabels[command] = labelText;
		softIcons[command] = icon;
		softKinds[command] = kind;
	}

	public static void setSoftKey(int command, int slot) {
		if (slot == 0)
			slot = softKinds[command] == 2 || softKinds[command] == 3 ? SLOT_RIGHT : SLOT_LEFT;
		// Slots other than 1 and 3 change nothing.
		if (slot == SLOT_LEFT)
			leftCommand = command;
		else if (slot == SLOT_RIGHT)
			rightCommand = command;
	}

	public static void clearSoftkeys() {
		leftCommand = -1;
		rightCommand = -1;
	}

	/** Clears the soft keys. */
	public static void resetKeys() {
		clearSoftkeys();
	}

	/** The command on the soft key of slot 1 or 3, -1 when none. */
	public static int getSoftKey(int slot) {
		// Any slot but 1 gives the right command.
		return slot == SLOT_LEFT ? leftCommand : rightCommand;
	}

	/** Draws the soft-key bar with the current labels at the bottom of the screen. */
	public static void paintSoftKeys(Graphics g) {
		// With no commands even the bar is left undrawn.
		if (leftCommand == -1 && rightCommand == -1)
			return;
		int w = getWidth(), h = getHeight(), barHeight = getSoftKeyHeight();
		g.setClip(0, h - barHeight, w, barHeight);
		// Moves the origin to the bar's top so fillBackground paints from 0, 0; the next translate
		// undoes it.
		g.translate(0, h - barHeight);
		GameMidlet.getInstance().fillBackground(g, w, barHeight, 0);
		g.translate(0, barHeight - h);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(0xffffff);
		paintSoftKey(g, leftCommand, 2, h - 2, Graphics.LEFT | Graphics.BOTTOM);
		paintSoftKey(g, rightCommand, w - 2, h - 2, Graphics.RIGHT | Graphics.BOTTOM);
		// The clip is reset to the whole screen, not to what it was before.
		g.setClip(0, 0, w, h);
	}

	private static void paintSoftKey(Graphics g, int command, int x, int y, int anchor) {
		if (command == -1)
			return;
		// A registered icon is drawn instead of the label.
		if (softIcons[command] != null)
			g.drawImage(softIcons[command], x, y, anchor);
		else
			g.drawString(getText(softLabels[command]), x, y, anchor);
	}
}
