import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The start menu's jobs, each from the start menu and back to it; exit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
	@BeforeClass
	public static void startGame() throws Exception {
		GameDriver.startToMenu();
	}

	private static void back() throws Exception {
		GameDriver.press(GameDriver.SOFT_RIGHT);
	}

	@Test
	public void languageChangeReloadsTextsAndMenus() throws Exception {
		GameDriver.choose(3);
		GameDriver.waitForScreen(4);
		GameDriver.choose(2);
		GameDriver.waitForScreen(6);
		GameDriver.choose(1);
		GameDriver.waitForScreen(4);
		assertEquals("de", DeviceUtil.getText(115));
		assertEquals(1, DeviceUtil.getLanguage());
		GameDriver.paint();
		GameDriver.choose(2);
		GameDriver.waitForScreen(6);
		GameDriver.choose(0);
		GameDriver.waitForScreen(4);
		assertEquals("Options", DeviceUtil.getText(40));
		back();
		GameDriver.waitForScreen(3);
	}

	@Test
	public void soundOptionSwitchesOffAndOn() throws Exception {
		GameDriver.choose(3);
		GameDriver.waitForScreen(4);
		MenuList options = GameDriver.menu(4);
		int before = options.getItemSelection(3);
		GameDriver.choose(3);
		GameDriver.waitFor("the other sound setting", () -> options.getItemSelection(3) != before);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the sound setting back", () -> options.getItemSelection(3) == before);
		back();
		GameDriver.waitForScreen(3);
	}

	@Test
	public void resetProgressAsksAndClears() throws Exception {
		DCValley3D.scores[0][0] = 3;
		GameDriver.choose(3);
		GameDriver.waitForScreen(4);
		GameDriver.choose(0);
		GameDriver.waitForScreen(18);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitForScreen(114);
		assertEquals(0, DCValley3D.scores[0][0]);
		Thread.sleep(500);
		GameDriver.paint();
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitForScreen(4);
		back();
		GameDriver.waitForScreen(3);
	}

	@Test
	public void helpPagesAndAboutOpenAndClose() throws Exception {
		int[] pages = {7, 8, 9};
		for (int i = 0; i < 3; i++) {
			GameDriver.choose(5);
			GameDriver.waitForScreen(5);
			GameDriver.choose(i);
			GameDriver.waitForScreen(pages[i]);
			GameDriver.paint();
			back();
			GameDriver.waitForScreen(5);
			back();
			GameDriver.waitForScreen(3);
		}
		GameDriver.choose(6);
		GameDriver.waitForScreen(10);
		GameDriver.paint();
		back();
		GameDriver.waitForScreen(3);
	}

	@Test
	public void linkMenuPagesNoLinkNoticeAndOpening() throws Exception {
		GameDriver.choose(DCValley3D.expertMode ? 4 : 0);
		GameDriver.waitForScreen(111);
		GameDriver.paint();
		// three links and one "nolink" entry: right twice reaches the notice
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the no-link notice", () -> noLinkShown());
		GameDriver.paint();
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the link pages again", () -> !noLinkShown());
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(3);
		assertTrue(DCValley3D.expertMode);
	}

	private static boolean noLinkShown() throws Exception {
		java.lang.reflect.Field shown = LinkMenu.class.getDeclaredField("shownIndex");
		shown.setAccessible(true);
		return shown.getInt(null) == -2;
	}

	@Test
	public void zExitAsksAndEndsTheMidlet() throws Exception {
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitForScreen(21);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitForScreen(3);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitForScreen(21);
		GameMidlet midlet = GameMidlet.getInstance();
		GameDriver.run(() -> Platform.getCanvas().keyPressed(GameDriver.SOFT_LEFT));
		for (int i = 0; i < 200 && MIDletBridge.getMIDletContext(midlet) != null; i++)
			Thread.sleep(10);
		assertTrue(midlet.quitting);
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}
}
