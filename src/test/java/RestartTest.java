/*
 * Picks the second language on screen 1, then ends the MIDlet at screen 22 and sets DeviceUtil's
 * language back to 0. After a new start, the game must skip screen 1 and reach screen 2 in
 * language 1, so the choice is restored from what the first run kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class RestartTest {
	@Test
	public void restartKeepsTheLanguageAndSkipsThePicker() throws Exception {
		GameDriver.start();
		GameDriver.waitForScreen(1);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(2);
		assertEquals("de", DeviceUtil.getText(115));
		// no sound
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitForScreen(22);
		GameMidlet first = GameMidlet.getInstance();
		GameDriver.run(() -> first.notifyDestroyed());
		// Polls up to 100 times 10 ms for MIDletBridge to drop the first MIDlet.
		for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(first) != null; i++)
			Thread.sleep(10);
		DeviceUtil.setLanguage(0);

		GameDriver.start();
		// Accepting screen 1 too lets a wrong screen fail on the assertion instead of timing out.
		GameDriver.waitFor("the sound prompt", () -> DCValley3D.currentScreen == 2 || DCValley3D.currentScreen == 1);
		assertEquals(2, DCValley3D.currentScreen);
		assertEquals(1, DeviceUtil.getLanguage());
		assertTrue(DeviceUtil.getText(39).equals("Spielen"));
	}
}
