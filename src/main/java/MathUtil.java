import java.util.Random;

/**
 * Random numbers and angles for the 3D scene.
 */
public final class MathUtil {
	private static Random random = new Random();

	private MathUtil() {
	}

	public static void init() {
		// Reseeds from the clock, so every init starts a different sequence. Before init, the seed
		// chosen by new Random applies.
		random = new Random(System.currentTimeMillis());
	}

	/** A random int of either sign. */
	public static int nextInt() {
		return random.nextInt();
	}

	/**
	 * The angle of the direction (dx, dy) in turns, 0..1, measured from the y axis toward the x
	 * axis: (0, 1) is 0, (1, 0) is 0.25 and (0, -1) is 0.5. CLDC has no atan2, so the arctangent
	 * is approximated, to within about 0.001 turn.
	 */
	public static float angleOf(float dx, float dy) {
		float ax = Math.abs(dx), ay = Math.abs(dy);
		if (ax == 0 && ay == 0)
			return 0;
		// angle from the y axis in radians, 0..pi/2, for the first quadrant
		float a;
		if (ax <= ay) {
			float z = ax / ay;
			// This fits atan(z) for z in 0..1. At z = 1 it gives pi/4, an eighth of a turn; at z =
			// 0.5 it gives 0.461 rad.
			a = z * (0.7853982f + 0.273f * (1 - z));
		} else {
			float z = ay / ax;
			// Uses pi/2 - atan(y/x), so z stays within 0..1, where the fit holds.
			a = 1.5707964f - z * (0.7853982f + 0.273f * (1 - z));
		}
		float turns = a / 6.2831855f;
		if (dy < 0)
			turns = 0.5f - turns;
		if (dx < 0)
			turns = 1 - turns;
		// A tiny negative dx can give 1 - 0 = 1. Wrapping keeps the result in 0..1 with 1 left
		// out.
		return turns >= 1 ? turns - 1 : turns;
	}
}
