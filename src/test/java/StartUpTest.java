/*
 * Starts the game and goes from screen 1 through screens 2, 22 and 23 to screen 3. It checks two
 * languages, the locale following the picker's cursor, English texts after picking the first
 * entry, and soft keys 0 and 6 on the start menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartUpTest {
	@Test
	public void startsThroughLoadingAndPickerToTheStartMenu() throws Exception {
		GameDriver.start();
		GameDriver.waitForScreen(1);
		assertEquals(2, DeviceUtil.getLanguages().length);
		assertNotNull(DCValley3D.screenImages[43]);
		GameDriver.paint();
		// moving over the picker switches the locale at once
		GameDriver.press(GameDriver.DOWN);
		GameDriver.waitFor("the German locale", () -> "de".equals(DeviceUtil.getLocale()));
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(2);
		assertEquals("Enable sound?", DeviceUtil.getText(38));
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitForScreen(22);
		GameDriver.hold(GameDriver.FIRE, 100);
		GameDriver.waitForScreen(23);
		GameDriver.hold(GameDriver.FIRE, 100);
		GameDriver.waitForScreen(3);
		assertEquals(0, DeviceUtil.getSoftKey(DeviceUtil.SLOT_LEFT));
		assertEquals(6, DeviceUtil.getSoftKey(DeviceUtil.SLOT_RIGHT));
		assertTrue(GameDriver.paint() != null);
	}
}
