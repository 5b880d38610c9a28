import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Playing the first hole: through DCValley3D's keys to the result, then the rules of the ball. */
public class PlayTest {
	/**
	 * One board for all tests. reloadHole restarts the hole before each, so strokes don't carry
	 * over.
	 */
	private static GameState board;

	@BeforeClass
	public static void startGame() throws Exception {
		GameDriver.startToMenu();
		GameDriver.playFirstHole();
		board = GameDriver.board();
	}

	/** The rule tests run on the hole behind its first message, where DCValley3D only redraws it. */
	@Before
	public void reloadHole() throws Exception {
		GameDriver.run(() -> {
			board.startLevel(0, 1, 0, 0, 0);
			// Runs the whole load in one step on the game thread; the loop ends once loadStep
			// answers 11 or more.
			while (board.loadStep() < 11) {
			}
			// -2 is the state the other tests wait on as the follow camera, so no opening runs.
			RaceRenderer.setCameraState(-2);
		});
	}

	@Test
	public void wallsBounceTheBallBack() throws Exception {
		GameDriver.run(() -> {
			float[] path = GameDriver.strike(board, 0, 1025);
			float far = 0;
			for (int i = 0; i < path.length; i += 2)
				far = Math.max(far, path[i]);
			// the right wall stands at x 480 and the ball is 20 across
			assertTrue(far <= 460.5f);
			// The last x lies at least 50 short of the farthest, so the ball came back off the
			// wall.
			assertTrue(path[path.length - 2] < far - 50);
		});
	}

	@Test
	public void slopePushesTheBallDownhill() throws Exception {
		GameDriver.run(() -> {
			// on the flat this stroke would stop short of the slope at y 600..720
			float[] path = GameDriver.strike(board, 256, 200);
			assertTrue(path[path.length - 1] > 760);
			assertEquals(GameState.AIM, GameState.values[4]);
		});
	}

	@Test
	public void itemIsTakenOnceAndTheStrokesCount() throws Exception {
		GameDriver.run(() -> {
			GameDriver.strike(board, 256, 300);
			// The first stroke takes the item and values[30] becomes 10. Passing the same spot
			// again must leave it at 10 while strokes count to 3.
			assertEquals(0, GameState.getObjectItems()[3][0]);
			assertEquals(10, GameState.values[30]);
			GameDriver.strike(board, 768, 300);
			GameDriver.strike(board, 256, 300);
			assertEquals(10, GameState.values[30]);
			assertEquals(3, GameState.values[23]);
		});
	}

	@Test
	public void theTenthStrokeEndsTheHoleUnfinished() throws Exception {
		GameDriver.run(() -> {
			for (int i = 0; i < 10; i++)
				GameDriver.strike(board, 768, 60);
			// After ten strokes a single update answers 11, with the hole not completed.
			assertEquals(11, board.update(0, 20));
			assertFalse(GameState.levelCompleted);
			assertEquals(10, GameState.values[23]);
		});
	}

	@Test
	public void applyEventNineFinishesTheHole() throws Exception {
		GameDriver.run(() -> {
			GameState.applyEvent(9);
			assertEquals(GameState.HOLED, GameState.values[4]);
			assertTrue(GameState.levelCompleted);
			assertEquals(3, GameState.values[48]);
			int result = 0;
			// Up to 200 updates of 20 each for the board to answer 11.
			for (int i = 0; i < 200 && result != 11; i++)
				result = board.update(0, 20);
			assertEquals(11, result);
		});
	}

	@Test
	public void zHoleIsPlayedWithTheKeysToItsResult() throws Exception {
		GameDriver.toPlay();
		// skip the opening camera move
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitFor("the follow camera", () -> RaceRenderer.cameraState == -2);
		for (int stroke = 1; stroke <= 6; stroke++) {
			GameDriver.waitFor("the aim", () -> GameState.values[4] == GameState.AIM || GameState.values[4] >= GameState.HOLED);
			if (GameState.values[4] >= GameState.HOLED)
				break;
			GameDriver.press(GameDriver.FIRE);
			// The power must pass 450 before the second press releases the stroke.
			GameDriver.waitFor("the power", () -> GameState.values[8] > 450);
			GameDriver.press(GameDriver.FIRE);
			GameDriver.waitFor("the strike", () -> GameState.values[4] != GameState.CHARGE);
			assertEquals(stroke, GameState.values[23]);
			GameDriver.paint();
		}
		GameDriver.waitForScreen(34);
		// the board answered 11 with the ball in the hole
		assertEquals(GameState.DONE, GameState.values[4]);
		assertTrue(GameState.values[48] > 0);
	}
}
