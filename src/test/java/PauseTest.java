/*
 * Covers pausing and resuming in one game session. NAME_ASCENDING makes the a-to-e method prefixes
 * the run order, and each test starts where the one before stopped. a starts play, b pauses from
 * the host, c resets the hole score, d leaves through screen 20 to screen 3, and e resizes on
 * screen 3 and again during play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu during play, by soft key and by the host, and screen size changes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
	@Test
	public void aSoftKeyPausesAndResumeGoesOnWhereItWas() throws Exception {
		GameDriver.startToMenu();
		GameDriver.playFirstHole();
		GameDriver.toPlay();
		// The right soft key must read 9 here and again after resuming, so resume restores it.
		assertEquals(9, DeviceUtil.getSoftKey(DeviceUtil.SLOT_RIGHT));
		// The tick taken before the pause must be passed after resuming, which shows that play
		// goes on.
		int tick = GameState.tick;
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitForScreen(0);
		GameDriver.paint();
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(36);
		assertEquals(9, DeviceUtil.getSoftKey(DeviceUtil.SLOT_RIGHT));
		GameDriver.waitFor("the play going on", () -> GameState.tick > tick);
	}

	@Test
	public void bHostPauseOpensThePauseMenuWhereSoundSwitches() throws Exception {
		GameMidlet midlet = GameMidlet.getInstance();
		// pauseApp goes through GameDriver.run while startApp runs on the test thread; either way,
		// screen 0 must follow.
		GameDriver.run(() -> midlet.pauseApp());
		Thread.sleep(100);
		midlet.startApp();
		GameDriver.waitForScreen(0);
		int sound = GameDriver.menu(0).getItemSelection(2);
		GameDriver.choose(2);
		GameDriver.waitFor("the sound switched", () -> GameDriver.menu(0).getItemSelection(2) != sound);
		// a pause and resume while a step of the loop runs leave the loop running
		for (int i = 0; i < 5; i++) {
			midlet.pauseApp();
			midlet.startApp();
			// lastFrameTime is read by reflection. Each round waits for a value newer than the one
			// read just after startApp.
			long frame = (Long) GameDriver.field(GameMidlet.class, "lastFrameTime", midlet);
			GameDriver.waitFor("the loop running again", () -> (Long) GameDriver.field(GameMidlet.class, "lastFrameTime", midlet) > frame);
		}
	}

	@Test
	public void cResetHoleScoreAsksAndRestartsTheHole() throws Exception {
		// Seeded with 4 so the reset shows as 0.
		DCValley3D.scores[0][0] = 4;
		GameDriver.choose(3);
		GameDriver.waitForScreen(19);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitForScreen(133);
		assertEquals(0, DCValley3D.scores[0][0]);
		Thread.sleep(500);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.toPlay();
	}

	@Test
	public void dQuitAsksAndGoesToTheStartMenu() throws Exception {
		// On screen 20 the right soft key goes back to screen 0 and the left one goes to screen 3.
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitForScreen(0);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitForScreen(20);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitForScreen(0);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitForScreen(20);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitForScreen(3);
	}

	@Test
	public void eSizeChangeRelaysMenusAndPausesPlay() throws Exception {
		GameDriver.run(() -> Platform.getCanvas().sizeChanged(176, 200));
		assertEquals(3, DCValley3D.currentScreen);
		GameDriver.paint();
		GameDriver.choose(1);
		GameDriver.waitForScreen(13);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(14);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.toPlay();
		// A resize during play must switch to screen 0 with a left soft key set, while the resize
		// on screen 3 keeps screen 3.
		GameDriver.run(() -> Platform.getCanvas().sizeChanged(176, 220));
		assertEquals(0, DCValley3D.currentScreen);
		assertNotEquals(-1, DeviceUtil.getSoftKey(DeviceUtil.SLOT_LEFT));
	}
}
