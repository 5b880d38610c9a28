/**
 * Game tables: how each of the 45 holes is played, their par, and the stars that open each world.
 */
public final class GameData {
	/** Top bit: the hole is played from the course's second tee (type 3). */
	private static final int ALT = 0x80000000;

	/**
	 * One entry per hole, world * 9 + hole. The low byte picks the course in /courses.txt (par 3
	 * for course 0, 4 for the others) and
	 * the next byte the world's look; the top bit is altMode.
	 */
	public static final int[] levelConfig = {
		0, 1, 2, 3, ALT | 0, ALT | 1, ALT | 2, ALT | 3, 4,
		0x100 | 1, 0x100 | 2, 0x100 | 3, 0x100 | 4, ALT | 0x100 | 1, ALT | 0x100 | 2, ALT | 0x100 | 3, 0x100 | 0, ALT | 0x100 | 4,
		0x200 | 2, 0x200 | 3, 0x200 | 4, 0x200 | 0, ALT | 0x200 | 2, ALT | 0x200 | 3, ALT | 0x200 | 4, ALT | 0x200 | 0, 0x200 | 1,
		0x300 | 3, 0x300 | 4, 0x300 | 0, 0x300 | 1, ALT | 0x300 | 3, ALT | 0x300 | 4, ALT | 0x300 | 0, ALT | 0x300 | 1, 0x300 | 2,
		0x400 | 4, 0x400 | 0, 0x400 | 1, 0x400 | 2, ALT | 0x400 | 4, ALT | 0x400 | 0, ALT | 0x400 | 1, ALT | 0x400 | 2, 0x400 | 3,
	};

	/** Par of each hole, [world][hole]. */
	public static final int[][] levelTargets = {
		{3, 4, 4, 4, 3, 4, 4, 4, 4},
		{4, 4, 4, 4, 4, 4, 4, 3, 4},
		{4, 4, 4, 3, 4, 4, 4, 3, 4},
		{4, 4, 3, 4, 4, 4, 3, 4, 4},
		{4, 3, 4, 4, 4, 3, 4, 4, 4},
	};

	/** Stars needed to open world i; read at worldsCleared + 1, so the last entry follows world 4. */
	public static final int[] worldThresholds = {0, 5, 10, 15, 20, 25};

	/**
	 * Holds static tables only. levelTargets agrees with levelConfig: course 0 always has par 3,
	 * e.g. world 2, hole 3 is 0x200 | 0 with par 3.
	 */
	private GameData() {
	}
}
