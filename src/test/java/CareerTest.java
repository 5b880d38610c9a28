/*
 * Plays one career through five tests that share the running MIDlet and its static state.
 * NAME_ASCENDING sorts the letter prefixes a to e into play order, and each test begins on the
 * screen the one before left: the intro, then the hole list, then the world list. The last test
 * restarts the MIDlet and checks that the progress made earlier is loaded back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new career: character, world and hole select, holes played, a world completed, a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
	/**
	 * Waits for play, then strikes weakStrokes shots just past power 100 and one past 450. The
	 * test run expects the strong shot to sink the ball, ending on screen 34.
	 */
	private static void skipOpeningAndHole(int weakStrokes) throws Exception {
		GameDriver.waitForScreen(36);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitFor("the follow camera", () -> RaceRenderer.cameraState == -2);
		// Runs weakStrokes + 1 times, so weakStrokes 1 gives the two strokes the replay test reads
		// back.
		for (int i = 0; i <= weakStrokes; i++) {
			int power = i < weakStrokes ? 100 : 450;
			GameDriver.waitFor("the aim", () -> GameState.values[4] == GameState.AIM);
			GameDriver.press(GameDriver.FIRE);
			// The second fire comes only once the rising power passes the threshold.
			GameDriver.waitFor("the power", () -> GameState.values[8] > power);
			GameDriver.press(GameDriver.FIRE);
			// The next stroke may only start after the strike has left the charge state.
			GameDriver.waitFor("the strike", () -> GameState.values[4] != GameState.CHARGE);
		}
		GameDriver.waitForScreen(34);
		Thread.sleep(500);
	}

	@Test
	public void aNewGameGoesThroughCharacterWorldAndHoleToTheIntro() throws Exception {
		// Item 1 of the start menu leads to character select (15) on a fresh career.
		GameDriver.startToMenu();
		GameDriver.choose(1);
		GameDriver.waitForScreen(15);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.paint();
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(13);
		assertEquals(2, DCValley3D.selectedCharacter);
		assertTrue(DCValley3D.isCharacterChosen());
		assertTrue(GameDriver.itemText(GameDriver.menu(13), 1).indexOf("5 stars") > 0);
		GameDriver.press(GameDriver.DOWN);
		// On a new career the cursor stays on the first world when down is pressed.
		assertEquals(0, GameDriver.menu(13).selectedIndex);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(14);
		assertEquals("Hole 1    0/3", GameDriver.itemText(GameDriver.menu(14), 0));
		GameDriver.press(GameDriver.DOWN);
		assertEquals(0, GameDriver.menu(14).selectedIndex);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(33);
		Thread.sleep(500);
		assertTrue(GameDriver.message().startsWith("Welcome"));
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitFor("the second intro", () -> GameDriver.message().startsWith("Aim"));
		Thread.sleep(500);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitForScreen(36);
	}

	@Test
	public void bHoleInOneIsScoredShownOnTheScoreboardAndOpensTheNextHole() throws Exception {
		skipOpeningAndHole(0);
		assertEquals("Hole in one! ", GameDriver.message());
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitForScreen(37);
		assertEquals(1, DCValley3D.scores[0][0]);
		assertEquals(1, DCValley3D.worldTotal[0]);
		// Draws the scoreboard twice before leaving it.
		GameDriver.paint();
		GameDriver.paint();
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitForScreen(14);
		assertEquals(1, GameDriver.menu(14).selectedIndex);
		assertEquals("Hole 1    1/3", GameDriver.itemText(GameDriver.menu(14), 0));
	}

	@Test
	public void cAReplayWithMoreStrokesKeepsTheLowerScore() throws Exception {
		// The cursor rests on the second hole after the hole in one, so up returns to hole 1.
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(36);
		skipOpeningAndHole(1);
		assertTrue(GameDriver.message().startsWith("Strokes: 2  Bonus: "));
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitForScreen(37);
		// The two-stroke replay keeps the earlier score of 1.
		assertEquals(1, DCValley3D.scores[0][0]);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitForScreen(14);
	}

	@Test
	public void dTheLastHoleOfAWorldEarnsItsStarsAndOpensTheNextWorld() throws Exception {
		// Fills holes 1 to 7 with two strokes each and sets the played count to 8, so only the
		// hole at index 8 is left.
		for (int i = 1; i < 8; i++)
			DCValley3D.scores[0][i] = 2;
		setTotalPlayed(8);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitForScreen(13);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(14);
		GameDriver.choose(8);
		GameDriver.waitForScreen(36);
		GameDriver.run(() -> {
			// Ends the hole directly on the display thread instead of playing it. The restart test
			// later expects 2 as this hole's score.
			GameState.values[23] = 2;
			GameState.applyEvent(9);
		});
		GameDriver.waitForScreen(34);
		Thread.sleep(500);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitForScreen(40);
		Thread.sleep(500);
		assertEquals("You have 5 stars. A new world is open! ", GameDriver.message());
		assertEquals(5, DCValley3D.starsEarned[0]);
		assertEquals(1, DCValley3D.worldsCleared);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitForScreen(37);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitForScreen(13);
		assertEquals(1, GameDriver.menu(13).selectedIndex);
		assertEquals("Sunny Meadows", GameDriver.itemText(GameDriver.menu(13), 1));
	}

	/**
	 * totalPlayed is private static, so reflection writes it with a null owner.
	 */
	private static void setTotalPlayed(int n) throws Exception {
		java.lang.reflect.Field field = DCValley3D.class.getDeclaredField("totalPlayed");
		field.setAccessible(true);
		field.setInt(null, n);
	}

	@Test
	public void eProgressComesBackAfterARestart() throws Exception {
		GameMidlet first = GameMidlet.getInstance();
		GameDriver.run(() -> first.notifyDestroyed());
		Thread.sleep(300);
		// Clearing the in-memory progress means the checks after the restart can only pass if the
		// new MIDlet loads them from the record store.
		DCValley3D.scores[0][8] = 0;
		DCValley3D.worldsCleared = 0;
		DCValley3D.starsEarned[0] = 0;
		setTotalPlayed(0);
		DCValley3D.selectedCharacter = 1;
		GameDriver.startToMenu();
		assertEquals(2, DCValley3D.scores[0][8]);
		assertEquals(1, DCValley3D.worldsCleared);
		assertEquals(5, DCValley3D.starsEarned[0]);
		assertEquals(2, DCValley3D.selectedCharacter);
		// a chosen character goes straight to the world list, its cursor on the newest world
		GameDriver.choose(1);
		GameDriver.waitForScreen(13);
		assertEquals(1, GameDriver.menu(13).selectedIndex);
	}
}
