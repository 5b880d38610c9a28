/*
 * Drives the running game through GameDriver with key presses and menu choices, then checks
 * screens and state. startGame reaches the start menu once for the whole class, so all tests share
 * one game: each ends by waiting for screen 3 again, and language, scores and expertMode carry
 * over from test to test. NAME_ASCENDING makes the method names set the run order, which keeps
 * zExitAsksAndEndsTheMidlet last because it ends the MIDlet. The MenuList and BitmapFont tests
 * build their objects directly instead of reaching them through screens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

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
		// Every screen these tests open is left with the right soft key.
		GameDriver.press(GameDriver.SOFT_RIGHT);
	}

	@Test
	public void languageChangeReloadsTextsAndMenus() throws Exception {
		// Item 3 on screen 3 opens screen 4 and item 2 there opens screen 6. Item 1 on screen 6
		// then switches to language index 1, whose text 115 is "de".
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
		// Item 0 on screen 6 switches back to the first language, checked by text 40, so later
		// tests read the same texts as before.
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
		// The option of item 3 is kept before anything changes, so both waits compare with it.
		// Choosing flips the option and FIRE on the same item flips it back, which leaves the
		// setting as it was found.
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
		// A nonzero score set first makes the reset show as 0 in the check.
		DCValley3D.scores[0][0] = 3;
		GameDriver.choose(3);
		GameDriver.waitForScreen(4);
		GameDriver.choose(0);
		GameDriver.waitForScreen(18);
		// On screen 18 the left soft key goes on to screen 114 and clears the score; on screen 114
		// it goes back to screen 4.
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitForScreen(114);
		assertEquals(0, DCValley3D.scores[0][0]);
		// a size change on a screen without a menu of its own
		GameDriver.run(() -> Platform.getCanvas().sizeChanged(176, 220));
		Thread.sleep(500);
		GameDriver.paint();
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitForScreen(4);
		back();
		GameDriver.waitForScreen(3);
	}

	@Test
	public void menuTakesANewSetupShortOptionListsAndOnlyDisabledItems() throws Exception {
		GameDriver.run(() -> {
			Image screen = Image.createImage(176, 220);
			String[] options = {"on", "off"};
			MenuList menu = new MenuList();
			menu.setup(0, 1, 0);
			menu.setItemWithOptions(0, "a", null, options, null, 1);
			// set up again with more items, and the second option has no icon
			menu.setup(0, 4, 0);
			menu.setItemWithOptions(3, "b", null, options, new Image[] {Image.createImage(4, 4)}, 1);
			menu.setItemSelection(3, 1);
			menu.resize(176, 220);
			menu.paint(screen.getGraphics(), 0, 0);
			assertEquals(1, menu.getItemSelection(3));
			// With all four items in state 1, relayout must leave selectedIndex at -1, and the
			// paint that follows must not fail.
			for (int i = 0; i < 4; i++)
				menu.setItemState(i, 1);
			menu.relayout();
			assertEquals(-1, menu.selectedIndex);
			menu.paint(screen.getGraphics(), 0, 0);
		});
	}

	@Test
	public void fontWithUnreadableDataMeasuresWithTheSystemFont() throws Exception {
		Font system = Font.getDefaultFont();
		// With this 8x8 image and two-byte stream, the width of "ab" must equal the width from the
		// system Font passed third.
		BitmapFont font = new BitmapFont(Image.createImage(8, 8), new DataInputStream(new ByteArrayInputStream(new byte[] {2, 65})), system);
		assertEquals(system.stringWidth("ab"), font.getStringWidth("ab"));
	}

	@Test
	public void helpPagesAndAboutOpenAndClose() throws Exception {
		// pages[i] is the screen expected after item i on screen 5. Each round leaves with two
		// backs, to screen 5 and then to screen 3.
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
		// Screen 111 is at item 4 when expertMode is set and at item 0 otherwise. The final check
		// expects the flag to be set after leaving with LEFT and FIRE.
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

	/**
	 * Reads LinkMenu's private static shownIndex by reflection, so getInt takes null. The test
	 * counts a value of -2 as the notice being shown.
	 */
	private static boolean noLinkShown() throws Exception {
		java.lang.reflect.Field shown = LinkMenu.class.getDeclaredField("shownIndex");
		shown.setAccessible(true);
		return shown.getInt(null) == -2;
	}

	@Test
	public void zExitAsksAndEndsTheMidlet() throws Exception {
		// A right soft key opens screen 21, where a second right soft key goes back to screen 3.
		// The same question is then asked again for the real exit.
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitForScreen(21);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitForScreen(3);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitForScreen(21);
		GameMidlet midlet = GameMidlet.getInstance();
		GameDriver.run(() -> Platform.getCanvas().keyPressed(GameDriver.SOFT_LEFT));
		// Waits up to 200 rounds of 10 ms, about two seconds, for MIDletBridge to drop the
		// MIDlet's context. The assertions then need quitting set and the context gone.
		for (int i = 0; i < 200 && MIDletBridge.getMIDletContext(midlet) != null; i++)
			Thread.sleep(10);
		assertTrue(midlet.quitting);
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}
}
