import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The board: the course data, one hole being loaded and played, and its 3D view (preview).
 *
 * Positions are in world units, 120 to a cell of the course grid; the shared variables keep
 * them in fine units of 1024 to a cell (x, y) and heights in fine units times 8.
 */
public final class GameState {
	/** Phases in values[4]. */
	public static final int AIM = 0, CHARGE = 1, SWING = 2, ROLL = 3, HOLED = 9, DONE = 10, OUT = 15;

	/**
	 * The variables the game and renderers share: [2], [3] board size, [4] phase, [6] swing time,
	 * [7] heading (1024 a turn), [8] power 0..1025, [15..17] ball, [23] strokes, [30] bonus,
	 * [36] course, [48] stars of the hole.
	 */
	public static int[] values = new int[64];
	/** Milliseconds of play of the current hole. */
	public static int tick;
	/**
	 * Set when the ball drops, cleared when a hole starts; a hole ended by the stroke limit leaves
	 * it false.
	 */
	public static boolean levelCompleted;
	/** sin over 1024 steps a turn, scaled to 1024. */
	public static short[] sineTable = new short[1024];
	/** Walls of the current course, {flag, x1, y1, x2, y2, move type} in half steps. */
	public static byte[][] walls;
	/** [course][0] is the course's marker count. */
	public static int[][] markerCounts;

	/**
	 * In world units; HOLE_SPEED and STOP_SPEED are speeds per roll step.
	 */
	private static final float BALL_RADIUS = 20f, HOLE_RADIUS = 30f, HOLE_SPEED = 20f;
	private static final float FRICTION = 0.975f, SLOPE_PUSH = 0.3f, STOP_SPEED = 0.3f;
	private static final int MAX_STROKES = 10;
	/** Fine units to a world unit: 1024 to a cell of 120. */
	private static final float FINE = 8.533334f;

	/** All courses of /courses.txt: [course] -> tile rows, height rows, objects, walls, zones, markers. */
	private static byte[][][] courseTiles, courseHeights, courseObjects, courseWalls, courseZones, courseMarkers;
	private static byte[][] tiles, heights, objects, zones;
	private static int[] triggerTimes;
	private static int[][] items;
	private static Image tileImage;
	/** The board whose hole is loaded, which applyEvent acts on. */
	private static GameState current;

	static {
		// Rounded to nearest: index 256, a quarter turn, gives 1024 and index 768 gives -1024.
		for (int i = 0; i < 1024; i++)
			sineTable[i] = (short) Math.floor(Math.sin(i * Math.PI / 512) * 1024 + 0.5);
	}

	public RaceRenderer preview;
	public boolean altMode;
	/** Markers of the hole, {x, y, z, taken} in fine units. */
	public int[][] markers;

	private int level, character, look;
	private int step = 11;
	private int lastFlags;
	private float ballX, ballY, speedX, speedY, restX, restY;
	private int phaseTick, powerDirection, slowSteps;
	private int holeObject;

	public GameState(int x, int y, int width, int height) {
		values[2] = width;
		values[3] = height;
		preview = new RaceRenderer(this);
	}

	// --- data ---

	/**
	 * Reads /courses.txt: per course "course", then "row TYPES HEIGHTS" per grid row (a digit a
	 * cell), "obj TYPE X Y HEIGHT ROTATION", "wall X1 Y1 X2 Y2 MOVE" and "marker X Y" in half
	 * steps, "zone EYEX MINX MINY MAXX MAXY EYEY HEIGHT" in cells, and "end".
	 */
	public static void loadData() {
		// Every course must start with "course" before its other lines; a course without "end" is
		// dropped.
		String[] w = ResourceLoader.readWords("/courses.txt");
		Vector all = new Vector();
		Vector[] parts = null;
		for (int i = 0; i < w.length; i++) {
			String word = w[i];
			if (word.equals("course")) {
				parts = new Vector[] {new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector()};
			} else if (word.equals("row")) {
				// Two words per row, tile types then heights, one digit per cell.
				parts[0].addElement(digits(w[++i]));
				parts[1].addElement(digits(w[++i]));
			} else if (word.equals("obj")) {
				parts[2].addElement(numbers(w, i, 5));
				i += 5;
			} else if (word.equals("wall")) {
				byte[] wall = new byte[6];
				// wall[0], the flag, stays 0; the five numbers fill wall[1..5].
				System.arraycopy(numbers(w, i, 5), 0, wall, 1, 5);
				parts[3].addElement(wall);
				i += 5;
			} else if (word.equals("zone")) {
				parts[4].addElement(numbers(w, i, 7));
				i += 7;
			} else if (word.equals("marker")) {
				parts[5].addElement(numbers(w, i, 2));
				i += 2;
			} else if (word.equals("end")) {
				all.addElement(parts);
			}
		}
		int n = all.size();
		courseTiles = new byte[n][][];
		courseHeights = new byte[n][][];
		courseObjects = new byte[n][][];
		courseWalls = new byte[n][][];
		courseZones = new byte[n][][];
		courseMarkers = new byte[n][][];
		markerCounts = new int[n][1];
		for (int c = 0; c < n; c++) {
			Vector[] p = (Vector[]) all.elementAt(c);
			courseTiles[c] = rows(p[0]);
			courseHeights[c] = rows(p[1]);
			courseObjects[c] = rows(p[2]);
			courseWalls[c] = rows(p[3]);
			courseZones[c] = rows(p[4]);
			courseMarkers[c] = rows(p[5]);
			markerCounts[c][0] = courseMarkers[c].length;
		}
	}

	private static byte[] digits(String s) {
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (s.charAt(i) - '0');
		return b;
	}

	/** The count numbers after w[at], as bytes (values up to 255 read unsigned). */
	private static byte[] numbers(String[] w, int at, int count) {
		byte[] b = new byte[count];
		for (int i = 0; i < count; i++)
			b[i] = (byte) Integer.parseInt(w[at + 1 + i]);
		return b;
	}

	private static byte[][] rows(Vector v) {
		byte[][] r = new byte[v.size()][];
		v.copyInto(r);
		return r;
	}

	public static Image loadImage(int id, int variant) {
		// variant is not used.
		return DeviceUtil.loadImage(id);
	}

	/** The top bar's tile; loaded once. */
	public static Image getTileImage(int id, int variant) {
		// Cached after the first call, so later ids and variants are ignored.
		if (tileImage == null)
			tileImage = loadImage(id, variant);
		return tileImage;
	}

	public static byte[][] getObjects() {
		return objects;
	}

	/** When the ball last set each object off, in ms of play. */
	public static int[] getTriggerTimes() {
		return triggerTimes;
	}

	/** [object][0] is the item type while the item has not been taken, 0 after. */
	public static int[][] getObjectItems() {
		return items;
	}

	/** Tile type of a cell: 0 no floor, 1 flat, 2..5 slopes falling toward -x, -y, +y, +x. */
	public static int getTileAt(int col, int row) {
		// Off the grid, or before any hole is loaded, counts as no floor.
		if (tiles == null || row < 0 || row >= tiles.length || col < 0 || col >= tiles[row].length)
			return 0;
		return tiles[row][col];
	}

	/** Floor height at (x, y) in fine units, in fine units times 8. A slope rises 60 across its cell. */
	public static int getHeightAt(int x, int y) {
		// Example: x = 2560 is column 2 at fraction 512 / 1024 = 0.5.
		int col = x >> 10, row = y >> 10;
		int type = getTileAt(col, row);
		if (type == 0)
			return 0;
		float fx = (x & 1023) / 1024f, fy = (y & 1023) / 1024f;
		float h = heights[row][col] * 60f;
		// Slopes add 0..60 across the cell: type 2 rises with x, 3 with y, 4 and 5 fall with y and
		// x.
		switch (type) {
			case 2:
				h += 60f * fx;
				break;
			case 3:
				h += 60f * fy;
				break;
			case 4:
				h += 60f * (1 - fy);
				break;
			case 5:
				h += 60f * (1 - fx);
				break;
			default:
				break;
		}
		// Example: a flat cell at height 1 gives 60 * 8.533334 * 8 = 4096.
		return (int) (h * FINE * 8f);
	}

	/** How far the moving walls stand off their rest line now, in world units. */
	public static float wallShift() {
		// One swing every 4096 ms of play, as tick / 4 steps through 1024 entries, up to 90 units
		// either side.
		return sineTable[(tick >> 2) & 1023] * 90f / 1024f;
	}

	/** Event 9 finishes the hole as if the ball had dropped. */
	public static void applyEvent(int event) {
		// Ignored when no hole is loaded or it is already over.
		if (event == 9 && current != null && values[4] != HOLED && values[4] != DONE)
			current.holeOut();
	}

	// --- loading ---

	public void startLevel(int level, int character, int unused, int config, int unused2) {
		this.level = level;
		this.character = character;
		values[36] = config & 0xff;
		look = (config >> 8) & 0xff;
		// step 0 restarts loading; current makes applyEvent act on this board.
		step = 0;
		current = this;
	}

	/** One step of loading the hole, 1..10; 11 once it is loaded. */
	public int loadStep() {
		// Further calls after loading do nothing.
		if (step >= 11)
			return 11;
		step++;
		int course = values[36];
		switch (step) {
			case 1:
				preview.releaseResources();
				tiles = courseTiles[course];
				heights = courseHeights[course];
				objects = courseObjects[course];
				walls = courseWalls[course];
				zones = courseZones[course];
				triggerTimes = new int[objects.length];
				items = new int[objects.length][1];
				for (int i = 0; i < objects.length; i++) {
					// Far in the past, so objects 45 and 50 can be set off at once and 45 does not
					// start out blocking.
					triggerTimes[i] = -100000;
					int type = objects[i][0];
					// Only types 6, 42, 46 and 48 carry an item; touchObject never takes a 46.
					items[i][0] = type == 6 || type == 42 || type == 46 || type == 48 ? type : 0;
				}
				// tick restarts at 0 for every hole, which also restarts the moving walls' swing.
				tick = 0;
				break;
			case 2:
				preview.loadStage(walls, null, zones, look, character, 0);
				break;
			case 3:
				// Only stage 1 is given the floor cells.
				preview.loadStage(walls, floorPolygons(), zones, look, character, 1);
				break;
			case 4:
				preview.loadStage(walls, null, zones, look, character, 2);
				break;
			case 5:
				preview.loadStage(walls, null, zones, look, character, 3);
				break;
			case 6:
				byte[][] m = courseMarkers[course];
				markers = new int[m.length][];
				for (int i = 0; i < m.length; i++) {
					// Half steps to world units plus 60: marker (0, 0) sits at world 60, fine 512,
					// the middle of the first cell.
					int x = (int) ((m[i][0] * 60 + 60) * FINE), y = (int) ((m[i][1] * 60 + 60) * FINE);
					markers[i] = new int[] {x, y, getHeightAt(x, y), 0};
				}
				break;
			case 7:
				// altMode must be set before this step, since startHole picks the tee by it.
				startHole();
				break;
			case 10:
				// Steps 8 and 9 do nothing; step 10 updates the view once before play.
				preview.update(tick, 0);
				break;
			default:
				break;
		}
		return step;
	}

	/** Rows {column, row, type, height} of every floor cell. */
	private static byte[][] floorPolygons() {
		Vector cells = new Vector();
		for (int row = 0; row < tiles.length; row++)
			for (int col = 0; col < tiles[row].length; col++)
				if (tiles[row][col] != 0)
					cells.addElement(new byte[] {(byte) col, (byte) row, tiles[row][col], heights[row][col]});
		return rows(cells);
	}

	/** The ball on the tee (the second tee in altMode), aimed at the hole. */
	private void startHole() {
		int tee = -1;
		holeObject = -1;
		for (int i = 0; i < objects.length; i++) {
			if (objects[i][0] == 1)
				holeObject = i;
			// In altMode a type 3 tee wins and the first type 2 is the fallback; otherwise the
			// last type 2 is used. Each course needs a hole (type 1) and a type 2 tee, or
			// objectX(-1) throws.
			if (objects[i][0] == 2 && (tee == -1 || !altMode) || objects[i][0] == 3 && altMode)
				tee = i;
		}
		restX = ballX = objectX(tee);
		restY = ballY = objectY(tee);
		speedX = speedY = 0;
		values[4] = AIM;
		values[8] = 0;
		values[23] = 0;
		values[48] = 0;
		// Masked to 0..1023 so a negative heading wraps round.
		values[7] = (int) (MathUtil.angleOf(objectY(holeObject) - ballY, objectX(holeObject) - ballX) * 1024) & 1023;
		levelCompleted = false;
		lastFlags = 0;
		storeBall();
	}

	private static float objectX(int i) {
		// Type 45 sits 60 units further on both axes than other objects.
		return objects[i][1] * 60 + 60 + (objects[i][0] == 45 ? 60 : 0);
	}

	private static float objectY(int i) {
		return objects[i][2] * 60 + 60 + (objects[i][0] == 45 ? 60 : 0);
	}

	private void storeBall() {
		values[15] = (int) (ballX * FINE);
		values[16] = (int) (ballY * FINE);
		// values[15..17] are what the renderers read.
		values[17] = getHeightAt(values[15], values[16]);
	}

	// --- play ---

	/**
	 * One step of play: ms of time with the keys held (DCValley3D's input flags). Answers 11 when
	 * the hole is over; with ms 0 only the view is kept current.
	 */
	public int update(int flags, int ms) {
		if (ms == 0) {
			// ms 0 leaves tick alone, so play stands still.
			preview.update(tick, 0);
			return values[4] == DONE ? 11 : 0;
		}
		tick += ms;
		// pressed holds keys newly down since the last update, so a held fire key acts once while
		// turning and zooming repeat.
		int pressed = flags & ~lastFlags;
		lastFlags = flags;
		// While cameraState is -4, aiming and the camera keys are ignored.
		boolean opening = RaceRenderer.cameraState == -4;
		preview.update(tick, flags);
		if (!opening)
			steerCamera(flags, pressed);
		switch (values[4]) {
			case AIM:
				if (opening)
					break;
				if ((flags & 0x40) != 0)
					values[7] = (values[7] + 4) & 1023;
				else if ((flags & 0x80) != 0)
					values[7] = (values[7] - 4) & 1023;
				preview.setAnimationMode((flags & 0xc0) != 0 ? 1 : 0);
				if ((pressed & 0x400) != 0) {
					values[4] = CHARGE;
					values[8] = 0;
					powerDirection = 1;
					preview.setAnimationMode(2);
				}
				break;
			case CHARGE:
				// Power runs 0..1025 and back at 1025 a second; e.g. ms 20 adds 20 (20 * 1025 /
				// 1000 = 20.5, truncated).
				values[8] += powerDirection * ms * 1025 / 1000;
				if (values[8] >= 1025) {
					values[8] = 1025;
					powerDirection = -1;
				} else if (values[8] <= 0) {
					values[8] = 0;
					powerDirection = 1;
				}
				if ((pressed & 0x400) != 0) {
					values[4] = SWING;
					// Swing time 200..456 ms; full power adds 1025 / 4 = 256.
					values[6] = 200 + values[8] / 4;
					phaseTick = tick;
					// The stroke counts when the shot is struck, before the ball moves.
					values[23]++;
					// Where the ball goes back to if it leaves the course.
					restX = ballX;
					restY = ballY;
					preview.setAnimationMode(3);
					preview.startPulse();
				}
				break;
			case SWING:
				// the club swings up for values[6] ms and strikes as it comes back down
				if (tick - phaseTick >= values[6] * 2) {
					// At most 41 units per roll step at full power.
					float speed = values[8] * 0.04f;
					// 1024 heading steps to a full turn, in radians.
					float angle = values[7] * 6.2831855f / 1024f;
					speedX = speed * (float) Math.cos(angle);
					speedY = speed * (float) Math.sin(angle);
					values[4] = ROLL;
					preview.setViewMode(4);
				}
				break;
			case ROLL:
				// roll runs once per update whatever ms is, so ball speed follows the update rate.
				roll();
				break;
			case HOLED:
				// Three seconds of ending before the hole reports done.
				if (tick - phaseTick > 3000)
					values[4] = DONE;
				break;
			case OUT:
				if (tick - phaseTick > 1000) {
					ballX = restX;
					ballY = restY;
					// Leaving the course costs a stroke and puts the ball back where it was hit
					// from.
					values[23]++;
					values[4] = AIM;
					preview.setViewMode(0);
				}
				break;
			default:
				break;
		}
		storeBall();
		return values[4] == DONE ? 11 : 0;
	}

	/** Key 0 cycles the cameras, 1 and 3 zoom, 7 watches from where the camera is, 9 the course views. */
	private void steerCamera(int flags, int pressed) {
		// 0x800 acts once per press; zoom repeats while 1 or 2 is held.
		if ((pressed & 0x800) != 0)
			RaceRenderer.setCameraState(-1);
		if ((flags & 1) != 0)
			preview.zoomIn();
		if ((flags & 2) != 0)
			preview.zoomOut();
		if ((pressed & 4) != 0)
			preview.setViewMode(2);
		if ((pressed & 8) != 0)
			preview.setViewMode(5);
	}

	/** 20 ms of the ball rolling: slopes, walls, objects, markers, the hole and friction. */
	private void roll() {
		int type = getTileAt((int) (ballX / 120), (int) (ballY / 120));
		// The cast truncates toward zero, so -50 reads as column 0; the sign checks catch that.
		if (ballX < 0 || ballY < 0 || type == 0) {
			values[4] = OUT;
			phaseTick = tick;
			speedX = speedY = 0;
			return;
		}
		switch (type) {
			case 2:
				speedX -= SLOPE_PUSH;
				break;
			case 3:
				speedY -= SLOPE_PUSH;
				break;
			case 4:
				speedY += SLOPE_PUSH;
				break;
			case 5:
				speedX += SLOPE_PUSH;
				break;
			default:
				break;
		}
		// in steps of at most 10 units, so a fast ball can't pass through a wall between two checks
		int steps = 1 + (int) (Math.sqrt(speedX * speedX + speedY * speedY) / 10);
		// Stops mid-move as soon as the ball drops.
		for (int step = 0; step < steps && values[4] == ROLL; step++) {
			ballX += speedX / steps;
			ballY += speedY / steps;
			for (int i = 0; i < walls.length; i++)
				bounceOffWall(walls[i]);
			for (int i = 0; i < objects.length && values[4] == ROLL; i++)
				touchObject(i);
		}
		for (int i = 0; i < markers.length; i++) {
			// Markers are checked once per roll, after all sub-steps, within 40 units.
			if (markers[i][3] == 0 && distance(markers[i][0] / FINE, markers[i][1] / FINE) < 40) {
				markers[i][3] = 1;
				values[30] += 5;
			}
		}
		if (values[4] != ROLL)
			return;
		// Speed falls by 2.5% a step, to about half in 27 steps.
		speedX *= FRICTION;
		speedY *= FRICTION;
		// a ball slow for a quarter second, on the flat or held against a wall, has stopped
		slowSteps = speedX * speedX + speedY * speedY < STOP_SPEED * STOP_SPEED ? slowSteps + 1 : 0;
		if (slowSteps >= 12) {
			slowSteps = 0;
			speedX = speedY = 0;
			// Once the 10th stroke comes to rest the hole is DONE with no stars and levelCompleted
			// false.
			if (values[23] >= MAX_STROKES) {
				// out of strokes: the hole ends unfinished
				values[4] = DONE;
				return;
			}
			values[4] = AIM;
			values[8] = 0;
			preview.setViewMode(0);
		}
	}

	private float distance(float x, float y) {
		float dx = ballX - x, dy = ballY - y;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/** Bounces off a wall; a moving wall (type 2) stands wallShift() off its line. */
	private void bounceOffWall(byte[] wall) {
		float x1 = wall[1] * 60, y1 = wall[2] * 60, x2 = wall[3] * 60, y2 = wall[4] * 60;
		float dx = x2 - x1, dy = y2 - y1;
		float length = (float) Math.sqrt(dx * dx + dy * dy);
		// Type 2 walls move along their normal. Every wall needs two distinct ends, since length
		// divides here.
		if (wall[5] == 2) {
			float shift = wallShift();
			x1 += dy / length * shift;
			x2 += dy / length * shift;
			y1 -= dx / length * shift;
			y2 -= dx / length * shift;
		}
		// t is clamped so the wall's ends act as round posts.
		float t = ((ballX - x1) * dx + (ballY - y1) * dy) / (length * length);
		t = Math.max(0, Math.min(1, t));
		bounceOff(x1 + t * dx, y1 + t * dy, 0);
	}

	/** Bounces off the point (x, y) if the ball is within radius of it; answers whether it did. */
	private boolean bounceOff(float x, float y, float radius) {
		float d = distance(x, y);
		float reach = BALL_RADIUS + radius;
		// At d 0 there is no direction to push out along.
		if (d >= reach || d == 0)
			return false;
		float nx = (ballX - x) / d, ny = (ballY - y) / d;
		float along = speedX * nx + speedY * ny;
		// Only a ball moving toward the point bounces; 1.8 keeps 80% of the speed along the
		// normal, e.g. -10 becomes 8.
		if (along < 0) {
			speedX -= 1.8f * along * nx;
			speedY -= 1.8f * along * ny;
		}
		// Pushed out to exactly touching so the next check does not catch it again.
		ballX = x + nx * reach;
		ballY = y + ny * reach;
		return true;
	}

	/**
	 * The hole (1) takes a slow ball; items (6, 42, 48) are taken once for bonus; bumpers (46)
	 * and solid objects (43, 44, 49, 66..95, and 45 while it stands up) bounce the ball; 45 and 50
	 * are set off as the ball passes.
	 */
	private void touchObject(int i) {
		int type = objects[i][0];
		float x = objectX(i), y = objectY(i);
		float d = distance(x, y);
		switch (type) {
			case 1:
				// Within 30 units and slower than 20 units a step; a faster ball rolls over.
				if (d < HOLE_RADIUS && speedX * speedX + speedY * speedY < HOLE_SPEED * HOLE_SPEED)
					holeOut();
				break;
			case 6:
			case 42:
			case 48:
				// items[i][0] equals type only while untaken, so each item scores once.
				if (items[i][0] == type && d < 40) {
					items[i][0] = 0;
					triggerTimes[i] = tick;
					// 6 gives 10, 48 gives 20, 42 gives 50.
					values[30] += type == 6 ? 10 : type == 48 ? 20 : 50;
					preview.emitTrailAt(i);
				}
				break;
			case 46:
				if (bounceOff(x, y, 40)) {
					triggerTimes[i] = tick;
					preview.emitSparksAt(i);
				}
				break;
			case 45:
			case 50:
				// Set off at most once every 1024 ms; type 45 then blocks the ball for 900 ms.
				if (d < 60 && tick - triggerTimes[i] > 1024) {
					triggerTimes[i] = tick;
					preview.emitSparksAt(i);
				} else if (type == 45 && tick - triggerTimes[i] < 900)
					bounceOff(x, y, 40);
				break;
			default:
				if (type == 43 || type == 44 || type == 49 || type >= 66 && type <= 95)
					bounceOff(x, y, 40);
				break;
		}
	}

	/** The ball drops: stars by par, the flag pulses and the character's ending plays. */
	private void holeOut() {
		// level is world * 9 + hole, 0..44.
		int par = GameData.levelTargets[level / 9][level % 9];
		values[4] = HOLED;
		// Example with par 4: 3 strokes give 3 stars, 4 give 2, 5 or more give 1.
		values[48] = values[23] < par ? 3 : values[23] == par ? 2 : 1;
		levelCompleted = true;
		phaseTick = tick;
		speedX = speedY = 0;
		if (holeObject >= 0)
			triggerTimes[holeObject] = tick;
		preview.emitTrailAtBall();
		// Animation 4 at or under par, 5 over.
		preview.setAnimationMode(values[23] <= par ? 4 : 5);
		preview.setViewMode(10);
	}

	/** The 3D view, and a top bar with the hole, par, strokes and, while charging, the power. */
	public void paint(Graphics g) {
		preview.render(g);
		// Loaded once and reused for every paint.
		Image bar = getTileImage(196614, 0);
		int width = values[2];
		for (int x = 0; x < width; x += bar.getWidth())
			g.drawImage(bar, x, 0, Graphics.TOP | Graphics.LEFT);
		int par = GameData.levelTargets[level / 9][level % 9];
		// Text 69 + hole names the hole, holes 0..8 using texts 69..77.
		String text = DeviceUtil.getText(69 + level % 9) + "  " + DeviceUtil.getText(156) + " " + par + "  "
			+ DeviceUtil.getText(157) + " " + values[23];
		g.setColor(0xffffff);
		DCValley3D.mainFont.drawString(g, text, 2, 2, Graphics.TOP | Graphics.LEFT);
		if (values[4] == CHARGE) {
			int barWidth = width / 3, y = bar.getHeight() + 4;
			g.setColor(0);
			g.drawRect(width - barWidth - 5, y, barWidth, 6);
			g.setColor(0xff4000);
			// The fill scales with power inside the 1-pixel frame: barWidth 60 at full power fills
			// 59.
			g.fillRect(width - barWidth - 4, y + 1, (barWidth - 1) * values[8] / 1025, 5);
		}
	}
}
