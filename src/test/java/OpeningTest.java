/*
 * Holds LEFT for 200 ms during the opening and waits for the follow camera. It reads the aim in
 * values[7] and expects the same value half a second later, once AIM is reached, so the released
 * key must not turn the aim.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A hole's opening camera move, skipped by holding a key. */
public class OpeningTest {
	@Test
	public void skippingTheOpeningWithLeftLeavesTheAimStillOnceTheKeyIsUp() throws Exception {
		GameDriver.startToMenu();
		GameDriver.playFirstHole();
		GameDriver.toPlay();
		GameDriver.waitFor("the opening", () -> RaceRenderer.cameraState == -4);
		GameDriver.hold(GameDriver.LEFT, 200);
		GameDriver.waitFor("the follow camera", () -> RaceRenderer.cameraState == -2);
		int[] aim = new int[1];
		GameDriver.run(() -> aim[0] = GameState.values[7]);
		Thread.sleep(500);
		GameDriver.waitFor("the aim", () -> GameState.values[4] == GameState.AIM);
		GameDriver.run(() -> assertEquals(aim[0], GameState.values[7]));
	}
}
